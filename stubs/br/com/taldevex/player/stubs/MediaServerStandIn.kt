/*
 * Stand-in for the media server, on the test class path only: an HTTPS file server on 127.0.0.1
 * over one folder, honouring "Range: bytes=N-". Its certificate is made at start with the JDK's
 * keytool, and trustThisServer() makes HttpsURLConnection trust it for the run.
 */
package br.com.taldevex.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Reads the whole file for each request, then answers 200 with all bytes when the Range header is
 * absent or not exactly bytes=N-, 416 when N is at or past the length, or else 206 from N to the
 * end. Requests that fail the file check get 404 before their Range is recorded. trustThisServer
 * replaces the process-wide default socket factory, so call it before clients connect.
 */
class MediaServerStandIn(private val folder: File) : AutoCloseable {
    private val password = "media-stand-in".toCharArray()
    private val keyStore = makeKeyStore()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The Range header of each request, null where there was none. */
    val requestedRanges: MutableList<String?> = CopyOnWriteArrayList()
    val baseUrl get() = "https://127.0.0.1:${server.address.port}"

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use(::serve) }
        server.start()
    }

    fun trustThisServer() {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory,
        )
    }

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val file = File(folder, exchange.requestURI.path.removePrefix("/"))
        if (!file.isFile || !file.startsWith(folder)) return exchange.sendResponseHeaders(404, -1)
        val range = exchange.requestHeaders.getFirst("Range")
        requestedRanges += range
        val bytes = file.readBytes()
        val start = range?.let { Regex("bytes=(\\d+)-").matchEntire(it) }?.groupValues?.get(1)?.toInt()
        if (start == null) {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } else if (start >= bytes.size) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            exchange.sendResponseHeaders(416, -1)
        } else {
            exchange.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
            exchange.sendResponseHeaders(206, (bytes.size - start).toLong())
            exchange.responseBody.write(bytes, start, bytes.size - start)
        }
    }

    private fun makeKeyStore(): KeyStore {
        val file = File.createTempFile("media-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "media", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password),
        ).redirectErrorStream(true).start()
        val output = keytool.inputStream.reader().readText()
        check(keytool.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }
}
