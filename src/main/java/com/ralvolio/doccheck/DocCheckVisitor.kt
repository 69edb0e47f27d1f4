/*
 * Walks each source file's declarations and logs errors through the KSP logger for classes,
 * functions and properties whose KDoc is shorter than five characters, and for functions whose
 * KDoc lacks matching @param and @return tags. The constructor reads the processor options once:
 * which member kinds to check, which packages to skip, and a debug flag. Setting both the include
 * and exclude options marks the visitor as failed, and every file visit then does nothing. Class
 * visits recurse into declared functions, properties and nested classes, so members found through
 * a class get the same checks.
 */
package com.ralvolio.doccheck

import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFile
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSVisitorVoid
import com.google.devtools.ksp.symbol.Modifier
import java.util.Locale
import java.util.ResourceBundle

class DocCheckVisitor(val environment: SymbolProcessorEnvironment) : KSVisitorVoid() {
    val docCheck = "check doc"
    /**
     * Member kinds to check. The docExclude option removes names from this list, and docInclude
     * replaces the whole list.
     */
    val allMember = mutableListOf("class", "function", "property")
    val excludePkg = mutableListOf<String>()
    val inKey = "docInclude"
    val exKey = "docExclude"
    val exPkg = "docExcludePkg"
    private val docMinLen = 5
    private var error = false
    private var debug = false
    private var bundle: ResourceBundle? = null

    init {
        val locale = Locale.getDefault()
        bundle = if (Locale.CHINESE.language == locale.language) {
            ResourceBundle.getBundle("message/hint", locale)
        } else {
            ResourceBundle.getBundle("message/hint", Locale.ENGLISH)
        }
        // Include and exclude conflict; the error flag makes visitFile return at once for every
        // file.
        if (environment.options.containsKey(inKey) && environment.options.contains(exKey)) {
            environment.logger.error(bundle?.getString("paramCheck") ?: "param error")
            error = true
        }
        debug = environment.options["docDebug"] == "true"
        // Exclusion runs before inclusion, so docInclude overrides any exclusions; for example,
        // docExclude=property alone leaves class and function.
        environment.options[exKey]?.split(";")?.forEach { allMember.remove(it) }
        environment.options[inKey]?.let {
            allMember.clear()
            it.split(";").forEach { include ->
                allMember.add(include)
            }
        }
        // Names must equal a file's package exactly, so subpackages of an excluded package are
        // still checked.
        environment.options[exPkg]?.split(";")?.forEach {
            excludePkg.add(it)
        }
    }

    override fun visitFile(file: KSFile, data: Unit) {
        if (error) return
        if (excludePkg.contains(file.packageName.asString())) {
            if (debug) environment.logger.warn("$docCheck excludeFile ${file.fileName}")
            return
        }
        if (debug) environment.logger.warn("$docCheck file ${file.fileName}")
        file.declarations.forEach { declaration ->
            declaration.accept(this, data)
        }
    }

    override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
        if (debug) environment.logger.warn("$docCheck class ----> ${classDeclaration.qualifiedName?.asString()} start ")
        // Members are checked before the class itself, so their errors are logged first.
        classDeclaration.getDeclaredFunctions().forEach { funDeclaration ->
            funDeclaration.accept(this, data)
        }
        classDeclaration.getDeclaredProperties().forEach { property ->
            property.accept(this, data)
        }
        // Companion objects are exempt; any other class needs a docString of at least docMinLen
        // (5) characters.
        if (allMember.contains("class") && (!classDeclaration.isCompanionObject)
            && (classDeclaration.docString?.length ?: 0) < docMinLen
        ) {
            environment.logger.error(
                bundle?.getString("classHint") ?: "class need comment",
                classDeclaration
            )
        }
        // Only nested classes are visited here, because functions and properties were already
        // handled above.
        classDeclaration.declarations.filter { it is KSClassDeclaration }.forEach { declaration ->
            declaration.accept(this, data)
        }
        if (debug) environment.logger.warn("$docCheck class <---- ${classDeclaration.qualifiedName?.asString()} end ")
    }

    override fun visitPropertyDeclaration(property: KSPropertyDeclaration, data: Unit) {
        if (!allMember.contains("property")) return
        // Only final or read-only properties are checked; a var without an explicit FINAL modifier
        // is skipped.
        if (property.modifiers.contains(Modifier.FINAL) || !property.isMutable) {
            val docLen = property.docString?.length ?: 0
            if (docLen < docMinLen) {
                environment.logger.error(
                    String.format(
                        bundle?.getString("propertyHint") ?: "final property %s need comment",
                        property.simpleName.asString()
                    ), property
                )
            }
        }
    }

    override fun visitFunctionDeclaration(function: KSFunctionDeclaration, data: Unit) {
        if (!allMember.contains("function")) return
        val funName = function.simpleName.asString()
        // Nameless functions, constructors and functions that override another declaration are not
        // checked.
        if (funName.isEmpty()) return
        if (funName == "<init>") return
        if (null != function.findOverridee()) return

        val docLen = function.docString?.length ?: 0
        // Logging does not stop the checks, so one function can report several errors.
        if (docLen < docMinLen) environment.logger.error(
            bundle?.getString("funHint") ?: "fun need comment",
            function
        )
        // An unresolved return type gives null, which is not kotlin.Unit, so such a function still
        // needs @return.
        val returnType = function.returnType?.resolve()?.declaration?.qualifiedName?.asString()
        if (returnType != Unit::class.qualifiedName) {
            val returnDoc = function.docString
            // The regex may match anywhere in the doc; a null doc fails.
            if (returnDoc?.contains(returnMatch) != true) {
                environment.logger.error(
                    bundle?.getString("returnHint") ?: "return need comment",
                    function
                )
            }
        }

        for (param in function.parameters) {
            // An unnamed parameter is matched against an empty name.
            val name = param.name?.asString() ?: ""
            val paramDoc = function.docString
            val contains = paramDoc?.contains(paramMatch(name)) ?: false
            if (!contains) {
                environment.logger.error(
                    String.format(bundle?.getString("paramHint") ?: "%s need comment", name),
                    function
                )
            }
        }
    }

    fun paramMatch(name: String) = "@param\\s+${name}\\s+\\S.{4,}\\n?".toRegex()
    val returnMatch = "@return\\s+\\S.{4,}\\n?".toRegex()
}
