/*
 * Ensures a local node server from streams.stubs listens on the port named in streams.server
 * before tests talk to it. The server is started at most once per JVM, and this object also gives
 * tests its control routes.
 */
package ru.alsator.streams

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/** Starts the stand-in server (stubs/) once for the test run, on the port that streams.server names. */
object StandIn {
    val base: String = System.getProperty("streams.server")
    /**
     * The digits after the last colon of the base.
     */
    private val port = base.substringAfterLast(':').toInt()

    fun start() {
        // A server already listening, whether from an earlier test or from outside, is reused.
        if (answers()) return
        val dir = File(System.getProperty("streams.stubs"))
        if (!File(dir, "node_modules").isDirectory) {
            ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor()
        }
        val process = ProcessBuilder("node", "server.js", port.toString()).directory(dir)
            .redirectErrorStream(true).redirectOutput(File(dir, "../app/target/stand-in.log"))
            .apply { environment()["QUIET"] = "1" }.start()
        // The server is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls up to 100 times at 100 ms, about 10 s in all.
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("the stand-in server did not start")
    }

    /**
     * Listening means a TCP connect succeeds.
     */
    private fun answers() = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /** The stand-in's own control calls: emit {event, data}, disconnect, reset. */
    fun control(path: String, body: String = "{}"): Int {
        val connection = URL("$base/_control/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode sends the request, and the status is returned for the test to
        // check.
        return connection.responseCode.also { connection.disconnect() }
    }
}

/** FileProvider caches its roots per process; each Robolectric test has its own data dir, so the cache goes first. */
fun clearFileProviderCache() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
