/*
 * Robolectric tests for the document_import channel; each test launches MainActivity through
 * AppRun and calls methods as the Dart side would. Helpers put PDFs where other apps would leave
 * them: document makes a file in external storage served by the documents provider, download makes
 * a MediaStore Downloads row, and appFile makes a file in the app's private folder. Tests check
 * answers, error codes and the files written. For renames they also check which branch the plugin
 * reports under the answer's debug map. Most calls wait for their answer, but pickLocalDevicePdf
 * uses send, so the test can answer the picker before the result comes back.
 */
package com.quavitia.document_import

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.android.externalstorage.ExternalStorageProvider
import com.example.sg_signature.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentImportPluginTest {
    /**
     * The app is not launched here, because each test launches it itself, some with an intent.
     */
    private val run = AppRun()
    private val resolver get() = run.application.contentResolver

    /**
     * The !! fails the test when no answer arrives within AppRun.call's default of 5000 ms.
     */
    private fun call(method: String, arguments: Any? = null) = run.call(AppRun.DOCUMENT_IMPORT, method, arguments)!!

    private fun success(method: String, arguments: Any? = null): Any? {
        val answer = call(method, arguments)
        // When the call answered an error or notImplemented, the failure message shows it through
        // Answer.toString.
        assertNull("$method answered $answer", answer.code)
        return answer.value
    }

    /**
     * The cast fails with ClassCastException when a successful answer is not a map.
     */
    private fun map(method: String, arguments: Any?) = success(method, arguments) as Map<*, *>

    /**
     * The document id primary:Documents/NAME names the same file that storageFile returns, so both
     * helpers point at one document.
     */
    private fun documentUri(name: String) = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents/$name")

    private fun storageFile(name: String) = File(Environment.getExternalStorageDirectory(), "Documents/$name")

    /** A PDF in the device's storage, served by the documents provider. */
    private fun document(name: String, text: String = "%PDF $name"): Uri {
        // The Documents folder is created first, so writeText does not fail on a fresh storage
        // directory.
        storageFile(name).apply { parentFile!!.mkdirs() }.writeText(text)
        return documentUri(name)
    }

    /** A PDF that another app saved in Downloads. */
    private fun download(name: String, text: String = "%PDF $name"): Uri {
        // RELATIVE_PATH Download/ puts the row under Download, and the MIME type marks it as a
        // PDF.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/")
        }
        // The insert returns the row's URI, and the text is then written through that URI, so
        // later reads return it.
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!.also { uri ->
            resolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
        }
    }

    private fun appFile(name: String, text: String = "%PDF $name") = File(run.application.filesDir, name).apply { writeText(text) }

    private fun read(uri: Uri) = resolver.openInputStream(uri)!!.use { it.reader().readText() }

    /**
     * Reads DISPLAY_NAME from the first row; the rename tests use it to see whether a MediaStore
     * row changed.
     */
    private fun displayName(uri: Uri) =
        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }

    /**
     * identity may be null; the plugin then picks a branch from the URI, which it reports as
     * fallback-mediaStore or fallback-documentsContract.
     */
    private fun rename(uri: Uri, fileName: String, identity: String?) =
        call("renameContentUri", mapOf("uri" to uri.toString(), "fileName" to fileName, "identity" to identity))

    /**
     * Reads value["debug"]["branch"]; an error answer has a null value, so this throws instead of
     * returning null.
     */
    private fun debugBranch(answer: AppRun.Answer) = ((answer.value as Map<*, *>)["debug"] as Map<*, *>)["branch"]

    /**
     * A view intent grants read permission on its data URI.
     */
    private fun viewIntent(uri: Uri) = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * The URI travels as EXTRA_STREAM, with no grant flag, unlike viewIntent.
     */
    private fun sendIntent(uri: Uri) = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)

    @Test
    fun aPdfIntentAtLaunchIsQueuedQuietlyAndOneWhileRunningIsAnnounced() {
        // An intent given at launch is only queued; the test asserts that nothing is sent to Dart
        // for it.
        run.launch(viewIntent(download("launch.pdf")))
        assertEquals(true, success("hasPendingImport"))
        assertEquals(emptyList<Any>(), run.sentToDart())

        // An intent delivered to the already running activity produces exactly one onPendingImport
        // message on the document_import channel.
        run.deliver(sendIntent(document("sent.pdf")))
        assertEquals(listOf(AppRun.DOCUMENT_IMPORT to "onPendingImport"), run.sentToDart().map { it.first to it.second.method })
    }

    @Test
    fun hasPendingImportIsFalseWithNothingQueued() {
        run.launch()
        assertEquals(false, success("hasPendingImport"))
    }

    @Test
    fun neitherAFileInsideTheAppNorAConfiguredDeepLinkSchemeWhateverItsCaseIsImported() {
        run.launch()
        run.deliver(viewIntent(Uri.fromFile(appFile("private.pdf"))))
        run.deliver(sendIntent(Uri.fromFile(appFile("sent.pdf"))))
        assertEquals(false, success("hasPendingImport"))
        document("link.pdf")
        success("configure", mapOf("deepLinkSchemes" to listOf("FILE")))
        run.deliver(viewIntent(Uri.fromFile(storageFile("link.pdf"))))
        assertEquals(false, success("hasPendingImport"))
        assertEquals(emptyList<Any>(), run.sentToDart())
    }

    @Test
    fun normalizeOpenIntentDeliversTheQueuedImportOnceAndEchoesOtherCalls() {
        val sent = document("shared.pdf", "%PDF shared")
        // The launch intent also grants write permission; the answer below then reports
        // persistable as true.
        run.launch(sendIntent(sent).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

        val imported = map("normalizeOpenIntent", mapOf("channel" to "systemOpenWith"))
        assertEquals("shared.pdf", imported["fileName"])
        assertEquals(sent.toString(), imported["uri"])
        assertEquals(true, imported["persistable"])
        assertEquals("%PDF shared", File(imported["path"] as String).readText())
        // The first call empties the queue, so a second call answers NO_PENDING.
        assertEquals("NO_PENDING", call("normalizeOpenIntent", mapOf("channel" to "systemOpenWith")).code)
        // A call that carries a path and no channel is echoed back with channel set to
        // inAppPicker.
        assertEquals(mapOf("channel" to "inAppPicker", "path" to "/a.pdf"), success("normalizeOpenIntent", mapOf("path" to "/a.pdf")))
    }

    @Test
    fun materializeContentUriCopiesIntoTheCacheUnderAFreeName() {
        run.launch()
        val uri = document("scan.pdf", "%PDF scan")
        // The same URI is copied twice: on disk the copies are scan.pdf and scan(1).pdf, while
        // fileName still reports the source name scan.pdf.
        val first = map("materializeContentUri", mapOf("uri" to uri.toString()))
        val second = map("materializeContentUri", mapOf("uri" to uri.toString()))
        assertEquals("scan.pdf", second["fileName"])
        assertEquals(listOf("scan.pdf", "scan(1).pdf"), listOf(first, second).map { File(it["path"] as String).name })
        assertEquals("%PDF scan", File(second["path"] as String).readText())
        // A missing uri argument gives INVALID_ARGS; a document with no file behind it gives
        // IMPORT_FAILED.
        assertEquals("INVALID_ARGS", call("materializeContentUri", emptyMap<String, Any>()).code)
        assertEquals("IMPORT_FAILED", call("materializeContentUri", mapOf("uri" to documentUri("gone.pdf").toString())).code)
    }

    @Test
    fun pickLocalDevicePdfOpensThePickerOnceAndAnswersWithThePersistedDocument() {
        run.launch()
        val uri = document("picked.pdf", "%PDF picked")
        var answer: AppRun.Answer? = null
        // send is used here, not call, because the answer only comes after the picker returns.
        run.send(AppRun.DOCUMENT_IMPORT, "pickLocalDevicePdf", null) { answer = it }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, run.startedActivities().single().action)
        // A second pick while the first picker is still open is refused.
        assertEquals("PICK_IN_PROGRESS", call("pickLocalDevicePdf").code)

        // answerPicker returns the URI with read and write grant flags; afterwards the
        // persisted-permission list holds exactly this URI.
        run.answerPicker(uri)
        // The copy runs off the main thread, so the looper keeps running until the answer arrives
        // or 5000 ms pass.
        run.idleUntil(5000) { answer != null }
        val picked = answer!!.value as Map<*, *>
        assertEquals(true, picked["uriPersisted"])
        assertEquals("%PDF picked", File(picked["path"] as String).readText())
        assertEquals(listOf(uri), resolver.persistedUriPermissions.map { it.uri })
    }

    @Test
    fun aCancelledPickAnswersNull() {
        run.launch()
        var answer: AppRun.Answer? = null
        run.send(AppRun.DOCUMENT_IMPORT, "pickLocalDevicePdf", null) { answer = it }
        run.answerPicker(null)
        // Cancelling answers a success with a null value, not an error.
        assertEquals(listOf(null, null), listOf(answer!!.code, answer!!.value))
    }

    @Test
    fun renameContentUriRenamesADocumentThroughDocumentsContract() {
        run.launch()
        // The new name has no extension; the answer shows that .pdf was appended and that the URI
        // was rebuilt from the new document id.
        val answer = map("renameContentUri", mapOf("uri" to document("old.pdf").toString(), "fileName" to "new", "identity" to "safDocument"))
        assertEquals("new.pdf", answer["fileName"])
        assertEquals(documentUri("new.pdf").toString(), answer["uri"])
        assertTrue(storageFile("new.pdf").exists())
    }

    @Test
    fun renameContentUriRenamesADownloadThroughMediaStoreAndFallsBackByUri() {
        run.launch()
        val row = download("old.pdf")
        // A MediaStore row with the matching identity takes that branch; with a null identity the
        // row is still renamed, through the fallback chosen from the URI.
        assertEquals("mediaStoreDownloads", debugBranch(rename(row, "new.pdf", "mediaStoreDownloads")))
        assertEquals("new.pdf", displayName(row))
        assertEquals("fallback-mediaStore", debugBranch(rename(row, "newer.pdf", null)))
        assertEquals("newer.pdf", displayName(row))
        // An identity the plugin does not recognise falls back by URI to DocumentsContract for a
        // documents-provider URI.
        assertEquals("fallback-documentsContract", debugBranch(rename(document("doc.pdf"), "moved.pdf", "other")))
    }

    @Test
    fun renameContentUriReportsEachFailure() {
        run.launch()
        val row = download("row.pdf")
        val doc = document("doc.pdf")
        document("taken.pdf")
        // A wrong identity for the URI's kind fails instead of falling back, and a name that is
        // already taken fails with or without an identity.
        assertEquals("RENAME_FAILED", rename(row, "a.pdf", "safDocument").code)
        assertEquals("RENAME_FAILED", rename(doc, "a.pdf", "mediaStoreDownloads").code)
        assertEquals("RENAME_FAILED", rename(doc, "taken.pdf", "safDocument").code)
        assertEquals("RENAME_FAILED", rename(doc, "taken.pdf", null).code)
        // A URI that names no existing row answers FILE_NOT_FOUND, not RENAME_FAILED.
        assertEquals("FILE_NOT_FOUND", rename(Uri.parse("$row-9"), "a.pdf", null).code)
        // A missing fileName gives INVALID_ARGS; the final check shows that none of the failed
        // calls renamed the row.
        assertEquals("INVALID_ARGS", call("renameContentUri", mapOf("uri" to row.toString())).code)
        assertEquals("row.pdf", displayName(row))
    }

    @Test
    fun renamingToTheCurrentNameMakesNoProviderCall() {
        run.launch()
        // safDocument on a Downloads row would fail if the provider were called.
        val answer = rename(download("same.pdf"), "same", "safDocument")
        // After .pdf is appended, "same" equals the current name same.pdf, so the plugin answers
        // noop before calling any provider.
        assertEquals("noop", debugBranch(answer))
    }

    @Test
    fun resolveSourceAppIdAnswersNull() {
        run.launch()
        val answer = call("resolveSourceAppId")
        // The answer is a success with a null value, not an error.
        assertEquals(listOf(null, null), listOf(answer.code, answer.value))
    }

    @Test
    fun bindAuthoritativeIsWritableOnlyInPlace() {
        run.launch()
        val path = appFile("bound.pdf").path
        // A path inside the app is bound as an authoritative sandboxPath that can be written in
        // place.
        val bound = map("bindAuthoritative", mapOf("raw" to mapOf("path" to path), "policy" to emptyMap<String, Any>()))
        assertEquals(listOf("bound.pdf", "authoritative", "sandboxPath", path, true), listOf("displayName", "tier", "kind", "localPath", "isWritable").map(bound::get))
        // A Downloads row under writeBackMode copy is bound as a contentUri that is not writable.
        val readOnly = map("bindAuthoritative", mapOf("raw" to mapOf("uri" to download("d.pdf").toString()), "policy" to mapOf("writeBackMode" to "copy")))
        assertEquals(listOf("contentUri", false), listOf(readOnly["kind"], readOnly["isWritable"]))
        // A raw map with neither a path nor a uri is rejected with DOCUMENT_IMPORT_ERROR.
        assertEquals("DOCUMENT_IMPORT_ERROR", call("bindAuthoritative", mapOf("raw" to emptyMap<String, Any>())).code)
    }

    @Test
    fun createDeviceMirrorCopiesIntoTheAppFolderUnderFreeNames() {
        run.launch()
        val source = appFile("doc.pdf", "%PDF mirror").path
        // The mirrorFolder extra names a folder under filesDir, here filesDir/Mirrors.
        val arguments = mapOf("raw" to mapOf("path" to source), "storage" to emptyMap<String, Any>(), "policy" to mapOf("extras" to mapOf("mirrorFolder" to "Mirrors")))
        map("createDeviceMirror", arguments)
        val second = map("createDeviceMirror", arguments)
        // The first mirror took doc.pdf, so the second mirror gets doc(1).pdf.
        assertEquals("doc(1).pdf", second["displayName"])
        assertEquals(File(run.application.filesDir, "Mirrors/doc(1).pdf").path, second["localPath"])
        assertEquals("%PDF mirror", File(second["localPath"] as String).readText())
    }

    @Test
    fun aUserVisibleMirrorIsADownloadsEntryThatDownloadsFileNameExistsFinds() {
        run.launch()
        val source = appFile("visible.pdf", "%PDF visible").path
        val policy = mapOf("mirrorStorageTarget" to "userVisible")
        // The fileName Visible has no extension and becomes Visible.pdf; a userVisible target
        // gives a contentUri mirror, not a local path.
        val mirror = map("createDeviceMirror", mapOf("raw" to mapOf("path" to source, "fileName" to "Visible"), "storage" to emptyMap<String, Any>(), "policy" to policy))
        val uri = Uri.parse(mirror["contentUri"] as String)
        assertEquals(listOf("Visible.pdf", "contentUri"), listOf(mirror["displayName"], mirror["kind"]))
        assertEquals("%PDF visible", read(uri))
        // downloadsFileNameExists also appends .pdf, and excludeUri skips the mirror's own row, so
        // the lookup then answers false.
        assertEquals(true, success("downloadsFileNameExists", mapOf("fileName" to "Visible")))
        assertEquals(false, success("downloadsFileNameExists", mapOf("fileName" to "Visible.pdf", "excludeUri" to uri.toString())))
        assertEquals(false, success("downloadsFileNameExists", mapOf("fileName" to "Other.pdf")))
        assertEquals("INVALID_ARGS", call("downloadsFileNameExists", emptyMap<String, Any>()).code)
    }

    @Test
    fun createAppWorkingCopyCopiesIntoTheWorkingFolder() {
        run.launch()
        val source = appFile("work.pdf", "%PDF work").path
        // The displayName Contract becomes Working/Contract.pdf under filesDir.
        val copy = map("createAppWorkingCopy", mapOf("source" to mapOf("localPath" to source, "displayName" to "Contract"), "storage" to emptyMap<String, Any>()))
        assertEquals(File(run.application.filesDir, "Working/Contract.pdf").path, copy["localPath"])
        assertEquals("%PDF work", File(copy["localPath"] as String).readText())
    }

    @Test
    fun writeBackReplacesTheContentOfAUriOrAPath() {
        run.launch()
        val uri = document("signed.pdf", "%PDF old and longer")
        // The old content is longer than the new; bytesWritten is 8, the length of "%PDF new", and
        // reading back exactly that text shows the old tail was removed.
        val written = map("writeBack", mapOf("ref" to mapOf("contentUri" to uri.toString()), "bytes" to "%PDF new".toByteArray()))
        assertEquals(listOf(true, 8), listOf(written["success"], written["bytesWritten"]))
        assertEquals("%PDF new", read(uri))

        val local = appFile("local.pdf")
        map("writeBack", mapOf("ref" to mapOf("localPath" to local.path), "bytes" to "%PDF local".toByteArray()))
        assertEquals("%PDF local", local.readText())
    }

    @Test
    fun writeBackAnswersNotWritableOrWriteFailedWhenItCannotWrite() {
        run.launch()
        val outside = File(Environment.getExternalStorageDirectory(), "missing.pdf").path
        // A storage path that does not exist answers success with NOT_WRITABLE rather than an
        // error code.
        assertEquals(mapOf("success" to false, "errorCode" to "NOT_WRITABLE"), success("writeBack", mapOf("ref" to mapOf("localPath" to outside), "bytes" to byteArrayOf(1))))
        // A document with no file behind it answers WRITE_FAILED inside a successful map.
        assertEquals("WRITE_FAILED", map("writeBack", mapOf("ref" to mapOf("contentUri" to documentUri("gone.pdf").toString()), "bytes" to byteArrayOf(1)))["errorCode"])
    }

    @Test
    fun canWriteBackProbesAUriAndChecksAPathWithTheCallersFlag() {
        run.launch()
        val uri = document("probe.pdf")
        // For a URI the plugin probes the document and ignores the caller's false flag, so an
        // existing document answers true.
        assertEquals(true, success("canWriteBack", mapOf("contentUri" to uri.toString(), "isWritable" to false)))
        assertEquals(false, success("canWriteBack", mapOf("contentUri" to documentUri("gone.pdf").toString())))
        val path = appFile("path.pdf").path
        // For a path, the answer follows the caller's isWritable flag.
        assertEquals(true, success("canWriteBack", mapOf("localPath" to path, "isWritable" to true)))
        assertEquals(false, success("canWriteBack", mapOf("localPath" to path, "isWritable" to false)))
        // The probe left the document's content intact.
        assertFalse(read(uri).isEmpty())
    }
}
