/*
 * Command-line runner that plays a script of Dart-side calls and Android events against the app.
 * main stores the script path in the calls system property and runs Start.play as a Robolectric
 * JUnit test, exiting with 1 on any failure. play reads the file line by line, replaces the folder
 * placeholders and dispatches each line. After each line, once the app is launched, report prints
 * the answers, the messages sent to Dart and the activities started.
 */
package com.example.sg_signature

import android.content.Intent
import android.net.Uri
import android.os.Environment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: mvn -q test-compile exec:exec@start -Dcalls=FILE
 *
 * Launches MainActivity under Robolectric and plays the Dart side from FILE, one line each:
 *   CHANNEL METHOD [JSON arguments]   a method call; a string under the key "bytes" is sent as its bytes
 *   launch [VIEW|SEND URI [write]]    launches the app, plainly or with another app's intent
 *   intent VIEW|SEND URI [write]      another app hands the running app an intent
 *   pick URI | pick cancel            answers the document picker
 *   app PACKAGE                       installs another app that accepts shared PDFs
 *   file PATH TEXT                    puts a file on the device
 * ${files}, ${cache} and ${storage} stand for the app's files and cache folders and the device's storage.
 */
fun main(args: Array<String>) {
    // single() requires exactly one argument; otherwise main throws before anything runs.
    System.setProperty("calls", args.single())
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private val run = AppRun()
    private var launched = false
    private var unanswered = 0

    @Test
    fun play() {
        for (raw in File(System.getProperty("calls")).readLines()) {
            val line = raw.trim()
                .replace("\${files}", run.application.filesDir.path)
                .replace("\${cache}", run.application.cacheDir.path)
                .replace("\${storage}", Environment.getExternalStorageDirectory().path)
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // A limit of 3 keeps JSON arguments, or a file's text, as one third word even when it
            // contains spaces; for example, "file /a b c" writes "b c".
            val words = line.split(" ", limit = 3)
            // launch, app and file run without launching the app; any other command first does a
            // plain launch if the app has not been launched yet.
            when (words[0]) {
                "launch" -> {
                    run.launch(if (words.size > 1) intentOf(line.substringAfter(" ")) else null)
                    launched = true
                }
                "app" -> run.installSharingApp(words[1])
                "file" -> File(words[1]).apply { parentFile?.mkdirs() }.writeText(words.getOrElse(2) { "" })
                else -> {
                    if (!launched) {
                        run.launch()
                        launched = true
                    }
                    when (words[0]) {
                        "intent" -> run.deliver(intentOf(line.substringAfter(" ")))
                        "pick" -> run.answerPicker(words[1].takeIf { it != "cancel" }?.let(Uri::parse))
                        else -> call(words[0], words[1], words.getOrNull(2)?.let { fromJson(JSONObject(it)) })
                    }
                }
            }
            if (launched) report()
        }
    }

    /**
     * Flag of the latest call made on the current line; report resets it to null, so a line
     * without a call never prints "no answer yet".
     */
    private var lineCallAnswered: BooleanArray? = null
    private var reportedToDart = 0

    private fun call(channel: String, method: String, arguments: Any?) {
        val answered = booleanArrayOf(false)
        lineCallAnswered = answered
        // unanswered counts every open call, including calls from earlier lines such as a pick
        // still waiting for its picker.
        unanswered++
        run.send(channel, method, arguments) {
            answered[0] = true
            unanswered--
            println("  $method -> $it")
        }
    }

    /** Lets the app finish what the line started, then prints what it sent to Dart and started. */
    private fun report() {
        // Waits up to 2000 ms for all open calls, so each line that follows an unanswered pick
        // waits the full 2000 ms.
        run.idleUntil(2000) { unanswered == 0 }
        if (lineCallAnswered?.get(0) == false) println("  no answer yet")
        lineCallAnswered = null
        val sent = run.sentToDart()
        for ((channel, call) in sent.drop(reportedToDart)) println("  to Dart: $channel ${call.method}(${AppRun.show(call.arguments)})")
        // Remembers how many messages were already printed, so each message is printed once.
        reportedToDart = sent.size
        for (intent in run.startedActivities()) println("  started: ${AppRun.show(intent)}")
    }

    private fun intentOf(words: String): Intent {
        // The destructuring takes the first two words; a trailing write is read by endsWith, and a
        // line without a URI throws here.
        val (action, uri) = words.split(" ")
        val intent = if (action == "VIEW") {
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "application/pdf")
        } else {
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
        }
        val write = if (words.endsWith(" write")) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or write)
    }

    /**
     * key is passed only for object members, so {"bytes":"%PDF"} gives a 4-byte array, while a
     * string inside an array stays a string.
     */
    private fun fromJson(value: Any?, key: String? = null): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it), it) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (key == "bytes") value.toByteArray() else value
        else -> value
    }
}
