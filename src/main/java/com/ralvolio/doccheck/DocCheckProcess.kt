/*
 * Runs one documentation-check pass per processing round: a fresh visitor walks every file the
 * resolver returns.
 */
package com.ralvolio.doccheck

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated

class DocCheckProcess(val environment: SymbolProcessorEnvironment) : SymbolProcessor {

    override fun process(resolver: Resolver): List<KSAnnotated> {
        val docVisitor = DocCheckVisitor(environment)
        resolver.getAllFiles().forEach { it.accept(docVisitor, Unit) }
        // No symbols are deferred, so later rounds get nothing carried over.
        return listOf()
    }
}
