// Stand-in for the stations' stream servers, which are outside servers that can't be reached here.
// It listens on loopback and, for any path, serves an endless MP3 stream (a short tone made once
// with sox, tone.mp3 beside this file) with ICY metadata whose StreamTitle changes as it goes; for
// a path ending in .m3u8 it serves an HLS multivariant playlist, its live media playlist of MP3
// segments, and the segments.
package radio

import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class RadioServer(private val titles: List<String>, port: Int = 0) : AutoCloseable {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val tone = File("stubs/radio/tone.mp3").readBytes()
    private val started = System.currentTimeMillis()

    /** The server's address, such as http://127.0.0.1:8000. */
    val address: String get() = "http://127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (error: java.io.IOException) { break }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    private fun serve(client: Socket) {
        val reader = client.getInputStream().bufferedReader()
        val path = reader.readLine()?.split(" ")?.getOrNull(1)?.substringBefore('?') ?: return
        while (!reader.readLine().isNullOrEmpty()) { }
        val out = client.getOutputStream().buffered()
        try {
            when {
                path.endsWith("-media.m3u8") -> send(out, PLAYLIST, mediaPlaylist(path.substringAfterLast('/').removeSuffix("-media.m3u8")).toByteArray())
                path.endsWith(".m3u8") -> send(out, PLAYLIST, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=32000,CODECS=\"mp4a.40.34\"\n${path.substringAfterLast('/').removeSuffix(".m3u8")}-media.m3u8\n".toByteArray())
                path.endsWith(".mp3") -> send(out, "audio/mpeg", tone)
                else -> stream(out)
            }
        } catch (error: java.io.IOException) {
            // The listener hung up.
        }
    }

    private fun send(out: OutputStream, type: String, body: ByteArray) {
        out.write("HTTP/1.0 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    /** A sliding window of three two-second segments, numbered by the time since the start. */
    private fun mediaPlaylist(name: String): String {
        val first = (System.currentTimeMillis() - started) / 2000
        val segments = (first until first + 3).joinToString("") { "#EXTINF:2.0,\n$name-$it.mp3\n" }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n$segments"
    }

    /** The tone over and over, each 8192 bytes followed by an ICY block; the title changes every eight blocks. */
    private fun stream(out: OutputStream) {
        // Metadata blocks go out whether or not the request asked for them with Icy-MetaData: 1,
        // unlike Icecast, which inserts them only for a client that sends that header.
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: $METAINT\r\nicy-name: Stand-in radio\r\n\r\n".toByteArray())
        var offset = 0
        var block = 0
        while (true) {
            repeat(METAINT) {
                out.write(tone[offset].toInt())
                offset = (offset + 1) % tone.size
            }
            val text = "StreamTitle='${titles[block / 8 % titles.size]}';".toByteArray()
            val length = (text.size + 15) / 16
            out.write(length)
            out.write(text.copyOf(length * 16))
            out.flush()
            block++
            // A burst to fill the player's buffer, then about the stream's own rate.
            if (block > 4) Thread.sleep(2000)
        }
    }

    override fun close() {
        socket.close()
    }

    companion object {
        const val METAINT = 8192
        const val PLAYLIST = "application/vnd.apple.mpegurl"
    }
}
