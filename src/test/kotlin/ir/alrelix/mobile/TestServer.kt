package ir.alrelix.mobile

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * stubs/server on the port the build names (BuildConfig.SERVER_ORIGIN), one per test class.
 * Mail it would send is written to a file the tests read.
 */
class TestServer(vararg env: Pair<String, String>) {
    private val port = System.getProperty("server.port").toInt()
    val origin = "http://127.0.0.1:$port"
    val mailLog: File = File.createTempFile("mail", ".log")
    private val process: Process

    init {
        check(BuildConfig.SERVER_ORIGIN == origin)
        TestKeyStore.install()
        process = start(env)
    }

    /**
     * Starts the server and waits until it says it listens. While another run holds the port, the
     * server exits at once; it is started again until the port is free.
     */
    private fun start(env: Array<out Pair<String, String>>): Process {
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            val log = File.createTempFile("server", ".log")
            val started = ProcessBuilder("node", System.getProperty("server.script"), port.toString())
                .redirectErrorStream(true)
                .redirectOutput(log)
                .apply { environment()["MAIL_LOG"] = mailLog.path; env.forEach { (k, v) -> environment()[k] = v } }
                .start()
            while (started.isAlive && !log.readText().contains("listening on")) Thread.sleep(50)
            if (started.isAlive) return started
            check(System.currentTimeMillis() < deadline) { "stubs/server did not start: ${log.readText()}" }
            Thread.sleep(1_000)
        }
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** The newest mail sent to an address. */
    fun mailTo(address: String): JSONObject? =
        mailLog.readLines().filter { it.isNotBlank() }.map(::JSONObject).lastOrNull { it.optString("to") == address }

    fun mailsTo(address: String) = mailLog.readLines().filter { it.isNotBlank() }.map(::JSONObject).count { it.optString("to") == address }

    /** A plain HTTP call, for setting up what a test does not itself exercise. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url(origin + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("x-session-token", token) }
            .build()
        OkHttpClient().newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            return response.code to (runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
        }
    }
}
