/*
 * Robolectric tests for the file_share channel's shareFile method, called through AppRun as the
 * Dart side would call it. The first test checks the chooser the app starts, the component it
 * excludes, and the content URI that serves the shared copy. The second test checks the error
 * codes for a blank path, a missing file and an unknown method, and that none of these calls
 * starts an activity.
 */
package com.example.sg_signature

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileShareTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly launched app.
     */
    private val run = AppRun().launch()

    @Test
    fun shareFileOpensAChooserForACopyServedByTheFileProvider() {
        val source = File(run.application.filesDir, "doc.pdf").apply { writeText("%PDF doc") }
        run.installSharingApp("com.other.reader")

        // The file name is passed with spaces around it, and the expected stream URI ends in
        // Signed.pdf, so the trimmed name is the one that is served.
        val answer = run.call(AppRun.FILE_SHARE, "shareFile", mapOf("path" to source.path, "title" to "Send", "fileName" to " Signed.pdf "))!!

        assertEquals(null, answer.code)
        val chooser = run.startedActivities().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.toList()
        // Only the app's own MainActivity is excluded, so the chooser cannot send the file back to
        // this app.
        assertEquals(listOf(ComponentName(run.application, MainActivity::class.java)), excluded)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.sg_signature.fileprovider/share_export/Signed.pdf", stream.toString())
        assertEquals("%PDF doc", run.application.contentResolver.openInputStream(stream)!!.use { it.reader().readText() })
    }

    @Test
    fun shareFileRejectsABlankPathReportsFailuresAndNoOtherMethod() {
        assertEquals("INVALID_ARGUMENT", run.call(AppRun.FILE_SHARE, "shareFile", mapOf("path" to " "))!!.code)
        assertEquals("SHARE_FAILED", run.call(AppRun.FILE_SHARE, "shareFile", mapOf("path" to "/no/such.pdf"))!!.code)
        assertEquals("notImplemented", run.call(AppRun.FILE_SHARE, "shareText", mapOf("path" to "/a.pdf"))!!.code)
        assertEquals(emptyList<Intent>(), run.startedActivities())
    }
}
