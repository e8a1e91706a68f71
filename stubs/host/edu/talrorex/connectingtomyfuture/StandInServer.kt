/*
 * Server stand-in for the school's sign-in server, its file server and the app store page, which
 * can't be had here: one HTTPS server on 127.0.0.1:443. The hosts file stubs/host/hosts maps the
 * app's host names to it and target/stand-in-trust.jks trusts its certificate (surefire's argLine).
 *  - api.school.example: the sign-in form (appKey, action=verify, email, password), checked against
 *    stubs/host/accounts; answers {"code":200} or a non-200 code with a "message". With the system
 *    property stand-in.sign-in.page set, it answers that text instead, as a page put up for
 *    maintenance does.
 *  - school.example: /book/ serves src/main/assets, /videos/ serves target/stand-in-videos. With
 *    the system property stand-in.no-length set, files are sent in chunks without a Content-Length.
 *  - play.google.com: the store page, showing the version of the system property
 *    stand-in.store.version (default 1.0) next to "Current Version".
 */
package edu.talrorex.connectingtomyfuture

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    val videoFolder = File("target/stand-in-videos")
    private val bookFolder = File("src/main/assets")
    private const val STARTED = "stand-in.started"
    private var server: HttpsServer? = null

    /** Starts the server once per JVM; later calls, from any class loader, do nothing. */
    fun start() {
        if (System.getProperty(STARTED) != null) return
        val keyStore = KeyStore.getInstance("JKS")
        FileInputStream("target/stand-in.jks").use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            exchange.use {
                when (it.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                    "api.school.example" -> signIn(it)
                    "school.example" -> serveFile(it)
                    "play.google.com" -> storePage(it)
                    else -> send(it, 404, "")
                }
            }
        }
        server.start()
        this.server = server
        videoFolder.mkdirs()
        System.setProperty(STARTED, "true")
    }

    /** Takes the server down, as when it can't be reached; start() brings it back. */
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(STARTED)
    }

    private fun signIn(exchange: HttpExchange) {
        System.getProperty("stand-in.sign-in.page")?.let { send(exchange, 200, it); return }
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
            .filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val reply = JSONObject()
        if (exchange.requestMethod != "POST" || form["appKey"] != "CONNECTING_TO_MY_FUTURE" || form["action"] != "verify") {
            reply.put("code", 400).put("message", "Unknown request.")
        } else if (accounts()[form["email"]] == form["password"]) {
            reply.put("code", 200)
        } else {
            reply.put("code", 401).put("message", "The email or password is incorrect.")
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, 200, reply.toString())
    }

    private fun accounts(): Map<String, String> =
        File("stubs/host/accounts").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .associate { it.substringBefore(' ') to it.substringAfter(' ').trim() }

    private fun serveFile(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = when {
            path.startsWith("/book/") -> File(bookFolder, path.removePrefix("/book/"))
            path.startsWith("/videos/") -> File(videoFolder, path.removePrefix("/videos/"))
            else -> null
        }
        if (file == null || !file.isFile) {
            send(exchange, 404, "")
            return
        }
        exchange.sendResponseHeaders(200, if (System.getProperty("stand-in.no-length") != null) 0 else file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun storePage(exchange: HttpExchange) {
        val version = System.getProperty("stand-in.store.version", "1.0")
        send(exchange, 200, "<html><body><div><div>Current Version</div><span><div><span>$version</span></div></span></div></body></html>")
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
