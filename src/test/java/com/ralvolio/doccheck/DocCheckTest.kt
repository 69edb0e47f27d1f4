/*
 * Runs the symbol processors found on the test classpath through KSP over small in-memory Kotlin
 * sources and checks the warnings and errors they log. Each test calls run, which clears the
 * shared log, writes the sources to a fresh temporary directory, builds a JVM configuration and
 * executes processing with a logger that records messages. Assertions then read the log directly
 * or through errors, so they must follow the run they check.
 */
package com.ralvolio.doccheck

import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.impl.KotlinSymbolProcessing.ExitCode
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSNode
import java.io.File
import java.util.Locale
import java.util.ServiceLoader
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocCheckTest {
    /**
     * Holds every warning and error as text prefixed "w " or "e ". It is shared by all runs of one
     * test instance and emptied at the start of each run.
     */
    private val log = mutableListOf<String>()
    /**
     * Keeps only the error messages, without their prefix, sorted so that tests do not depend on
     * the order of reports. A message reported twice appears twice.
     */
    private val errors get() = log.filter { it.startsWith("e ") }.map { it.drop(2) }.sorted()

    /**
     * Returns KSP's exit code. Options become processor options.
     */
    private fun run(vararg sources: String, options: Map<String, String> = mapOf()): ExitCode {
        log.clear()
        val dir = createTempDirectory().toFile()
        // Each source goes to src/F<index>.kt, so the first source is F0.kt, as tracesWalk
        // expects.
        sources.forEachIndexed { i, s -> File(dir, "src/F$i.kt").apply { parentFile.mkdirs() }.writeText(s) }
        val config = KSPJvmConfig.Builder().apply {
            moduleName = "t"
            sourceRoots = listOf(File(dir, "src"))
            processorOptions = options
            jdkHome = File(System.getProperty("java.home"))
            projectBaseDir = dir
            outputBaseDir = dir; cachesDir = dir; classOutputDir = dir
            kotlinOutputDir = dir; resourceOutputDir = dir; javaOutputDir = dir
            jvmTarget = "17"; languageVersion = "2.3"; apiVersion = "2.3"
        }.build()
        val logger = object : KSPLogger {
            override fun logging(message: String, symbol: KSNode?) {}
            override fun info(message: String, symbol: KSNode?) {}
            override fun warn(message: String, symbol: KSNode?) { log += "w $message" }
            override fun error(message: String, symbol: KSNode?) { log += "e $message" }
            // Rethrows instead of logging, so a processor crash fails the test rather than passing
            // silently.
            override fun exception(e: Throwable) = throw e
        }
        // Collects every SymbolProcessorProvider registered through the standard service files
        // visible to this class loader.
        val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
        return KotlinSymbolProcessing(config, providers, logger).execute()
    }

    private val plain = "package a\nclass A(val size: Int) {\n    fun f(x: Int): Int = x\n}\n"

    @Test
    fun reportsUndocumentedAndPassesDocumented() {
        // Logging any error makes processing end with PROCESSING_ERROR rather than OK.
        assertEquals(ExitCode.PROCESSING_ERROR, run(plain))
        // The run's first log entry is a warning, logged before any error.
        assertEquals("w Checking the KDoc of classes, functions and properties", log[0])
        assertEquals(listOf("class needs a doc comment", "function needs a doc comment",
            "function needs an @return doc", "parameter x needs an @param doc",
            "property size needs a doc comment"), errors)
        val documented = """
            package a
            /** A class. */
            class A(/** Its size. */ val size: Int) {
                /**
                 * Echoes.
                 * @param x value returned
                 * @return given value
                 */
                fun f(x: Int): Int = x
            }
        """.trimIndent()
        assertEquals(ExitCode.OK, run(documented))
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun choosesKinds() {
        // docInclude limits the checks to the listed kinds, and docExclude removes kinds from
        // them.
        run(plain, options = mapOf("docInclude" to "class"))
        assertEquals(listOf("class needs a doc comment"), errors)
        run(plain, options = mapOf("docExclude" to "function"))
        assertEquals(listOf("class needs a doc comment", "property size needs a doc comment"), errors)
        // Setting both options yields only this configuration error, with no per-member errors.
        run(plain, options = mapOf("docInclude" to "class", "docExclude" to "function"))
        assertEquals(listOf("docInclude and docExclude cannot be set together"), errors)
    }

    @Test
    fun excludesPackageButNotSubpackage() {
        // The semicolon-separated list excludes package a exactly, so class B in a.b is still
        // reported. Package x does not exist, so listing it has no effect.
        run("package a\nclass A", "package a.b\nclass B", options = mapOf("docExcludePkg" to "x;a"))
        assertEquals(listOf("class needs a doc comment"), errors)
    }

    @Test
    fun tracesWalk() {
        // With docDebug on, the walk is traced as warnings that mark entering and leaving each
        // class.
        run(plain, options = mapOf("docDebug" to "true"))
        val trace = log.filter { it.startsWith("w check doc") }
        assertEquals(listOf("w check doc file F0.kt", "w check doc class ----> a.A start ",
            "w check doc class <---- a.A end "), trace)
    }

    @Test
    fun speaksChinese() {
        val saved = Locale.getDefault()
        // The default locale is restored in finally, so later tests see it even if run throws.
        Locale.setDefault(Locale.CHINA)
        try {
            run("package a\nclass A")
        } finally {
            Locale.setDefault(saved)
        }
        // Compares the whole log, so the localized start warning is checked along with the error.
        assertEquals(listOf("w 正在检查类、函数和属性的 KDoc 注释", "e 类需要文档注释"), log)
    }

    @Test
    fun appliesRules() {
        run("""
            package r
            /** A shape. */
            interface Shape {
                /** Draws it. */
                fun draw()
            }
            /** A circle. */
            class Circle() : Shape, Runnable {
                constructor(x: Int) : this()
                override fun draw() {}
                override fun run() {}
                companion object {
                    val zero = 0
                }
                class Inner
                /** ab */
                fun tiny() {}
                var free = 1
                /**
                 * Sizes.
                 * @param scale ab
                 * @return ok
                 */
                fun size(scale: Int): Int = scale
                /**
                 * Adds one.
                 * @param n a number
                 * @return the next one
                 */
                fun next(n: Int): Int = n + 1
            }
        """.trimIndent())
        // Only these five errors are expected for the many members above. Because errors is
        // sorted, this asserts the set of messages and how many times each occurs, not which
        // member caused each one.
        assertEquals(listOf("class needs a doc comment", "function needs a doc comment",
            "function needs an @return doc", "parameter scale needs an @param doc",
            "property zero needs a doc comment"), errors)
    }
}
