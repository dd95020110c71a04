// Stand-in for the iTunes search service, an outside server that can't be reached here. It listens
// on loopback and answers search?term=...&media=music&limit=N with {"results": [...]}: the entries
// of catalogue.tsv beside this file (artist, title, artwork name) that hold every word of the term.
package search

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class SearchServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val catalogue = File("stubs/search/catalogue.tsv").readLines().filter { it.isNotBlank() }.map { it.split('\t') }

    /** The search's address, to be set as the app's search URL. */
    val searchURL: String get() = "http://127.0.0.1:${server.address.port}/search"

    init {
        server.createContext("/search") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val term = words(query["term"].orEmpty())
            val results = JSONArray()
            catalogue.filter { (artist, title) -> term.isNotEmpty() && words("$artist $title").containsAll(term) }
                .take(query["limit"]?.toIntOrNull() ?: 50)
                .forEach { (artist, title, artwork) ->
                    results.put(JSONObject().put("artistName", artist).put("trackName", title).put("artworkUrl100", "http://127.0.0.1:${server.address.port}/artwork/$artwork/100x100bb.jpg"))
                }
            // The body holds only results, without the resultCount field that the iTunes service
            // also sends.
            val body = JSONObject().put("results", results).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    override fun close() {
        server.stop(0)
    }
}
