/*
 * Creates the documentation-check processor, after logging a localized welcome message as a
 * warning.
 */
package com.ralvolio.doccheck

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import java.util.Locale
import java.util.ResourceBundle

class DocCheckProcessProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        val locale = Locale.getDefault()
        // Only a default locale whose language is Chinese gets its own bundle; any other locale
        // reads the English one.
        val welcome = if (Locale.CHINESE.language == locale.language) {
            ResourceBundle.getBundle("message/hint", locale).getString("welcome")
        } else {
            ResourceBundle.getBundle("message/hint", Locale.ENGLISH).getString("welcome")
        }
        environment.logger.warn(welcome)
        return DocCheckProcess(environment)
    }
}
