/*
 * Stand-in for the app's update feed, a server that can't be had here: the JDK's own HTTP server
 * on this machine (127.0.0.1, a free port) serving the files of one folder, by default stubs/feed
 * (update.json, the feed, and the APK file that it names).
 */
package app.melberix.companion.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateFeed(private val folder: File = File("stubs/feed")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.removePrefix("/"))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    /** The address under which a file of the folder is served. */
    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    override fun close() = server.stop(0)
}
