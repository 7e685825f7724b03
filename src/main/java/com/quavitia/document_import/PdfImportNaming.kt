/*
 * Turns a raw incoming name into a PDF file name with reserved characters replaced, then finds a
 * variant absent from a target directory by inserting a counter.
 */
package com.quavitia.document_import

import java.io.File
import java.util.regex.Pattern

object PdfImportNaming {
    private val INVALID_CHARS = Pattern.compile("[\\\\/:*?\"<>|]")

    fun sanitizeFileName(rawName: String): String {
        // Drops everything up to the last forward slash or backslash.
        val stripped = rawName.substringAfterLast('/').substringAfterLast('\\')
        val cleaned = stripped.replace(INVALID_CHARS.toRegex(), "_").trim()
        val base = if (cleaned.isBlank()) "document.pdf" else cleaned
        return if (base.endsWith(".pdf", ignoreCase = true)) base else "$base.pdf"
    }

    fun resolveUniqueFileName(baseName: String, targetDir: File): String {
        if (!File(targetDir, baseName).exists()) return baseName
        val extension = if (baseName.endsWith(".pdf", ignoreCase = true)) ".pdf" else ""
        val stem = if (extension.isNotEmpty()) baseName.dropLast(extension.length) else baseName
        var i = 1
        while (true) {
            // If report.PDF exists, candidates are report(1).pdf, report(2).pdf and so on; the
            // extension is rewritten lowercase.
            val candidate = "$stem($i)$extension"
            if (!File(targetDir, candidate).exists()) return candidate
            i++
        }
    }
}
