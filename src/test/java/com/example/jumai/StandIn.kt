package com.example.jumai

import java.io.File
import java.nio.file.Files
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the server's stand-in (stubs/server.py) once per test JVM on a free port of 127.0.0.1 and
 * points the app at it through ApiConfig's setting, jumai.api.base. A base given on the command line
 * is used as it is. Surefire starts it through [Listener] before the first test, so the Application
 * that Robolectric creates for each test already talks to it.
 */
object StandIn {
    val base: String by lazy {
        // The lock and the property both live on System, which is one per JVM. Every copy of
        // StandIn loaded by another class loader therefore finds the running server instead of
        // launching another.
        System.getProperty("jumai.api.base") ?: synchronized(System::class.java) {
            System.getProperty("jumai.api.base") ?: launch()
        }
    }

    private fun launch(): String {
        val root = File(System.getProperty("app.root", ".."))
        val state = Files.createTempDirectory("stand-in").toFile()
        // Port 0 lets the server choose a free port, which it reports on its first line of output.
        val process = ProcessBuilder("python3", File(root, "stubs/server.py").path, "--port", "0", "--state", state.path)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        // The first line must read "listening on <port>". Any other line, or no output at all,
        // stops the start.
        val port = output.readLine()?.substringAfter("listening on ")?.trim()?.toIntOrNull()
            ?: error("the stand-in did not start")
        // Keeps draining the output, with stderr merged in, so a full pipe never blocks the
        // server.
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.setProperty("jumai.standin.state", state.path)
        // Set as a system property so that later reads, and the app's setting, find the same base.
        return "http://127.0.0.1:$port".also { System.setProperty("jumai.api.base", it) }
    }

    /** Publishes a version file on the stand-in (null takes the one in stubs/data back). */
    fun publishVersion(json: String?) {
        // This works only when launch ran in this JVM. A base given on the command line sets no
        // state folder.
        val file = File(System.getProperty("jumai.standin.state") ?: error("the stand-in was started elsewhere"), "v.json")
        if (json == null) file.delete() else file.writeText(json)
    }

    class Listener : RunListener() {
        override fun testRunStarted(description: Description?) {
            base
        }
    }
}
