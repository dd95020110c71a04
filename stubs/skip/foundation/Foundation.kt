// Stand-in for Skip's skip.foundation package (no registry serves it): only the members that
// DallaVio's files call, written from those callers.
package skip.foundation

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import skip.lib.Array
import skip.lib.Dictionary
import skip.lib.NullReturnException

class Data(val platformValue: ByteArray)

data class URL private constructor(val platformValue: java.net.URI) {
    /** Throws NullReturnException for a string that is no URL. */
    constructor(string: String) : this(try { java.net.URI(string) } catch (error: java.net.URISyntaxException) { throw NullReturnException() })

    val absoluteString: String get() = platformValue.toString()
}

data class UUID(val platformValue: java.util.UUID = java.util.UUID.randomUUID())

class ProcessInfo {
    lateinit var androidContext: Context

    companion object {
        val processInfo = ProcessInfo()

        fun launch(context: Context) {
            processInfo.androidContext = context
        }
    }
}

class SkipLogger(subsystem: String, private val category: String) {
    fun info(message: String) {
        Log.i(category, message)
    }
}

fun String.components(separatedBy: String): Array<String> = Array(split(separatedBy))

fun String.replacingOccurrences(of: String, with: String): String = replace(of, with)

class CharacterSet(internal val contains: (Char) -> Boolean) {
    companion object {
        val urlQueryAllowed = CharacterSet { (it in 'a'..'z') || (it in 'A'..'Z') || (it in '0'..'9') || it in "-._~!$&'()*+,;=:@/?" }
    }
}

/** Percent-encodes the UTF-8 bytes of every character that the set doesn't allow. */
fun String.addingPercentEncoding(withAllowedCharacters: CharacterSet): String? {
    val encoded = StringBuilder()
    for (byte in toByteArray(Charsets.UTF_8)) {
        val code = byte.toInt() and 0xff
        if (code < 0x80 && withAllowedCharacters.contains(code.toChar())) encoded.append(code.toChar()) else encoded.append("%%%02X".format(code))
    }
    return encoded.toString()
}

/** Parses JSON, objects becoming Dictionary and arrays Array. */
object JSONSerialization {
    fun jsonObject(with: Data): Any = value(JSONTokener(String(with.platformValue, Charsets.UTF_8)).nextValue())

    private fun value(json: Any): Any = when (json) {
        is JSONObject -> Dictionary(json.keys().asSequence().associateWith { value(json.get(it)) })
        is JSONArray -> Array((0 until json.length()).map { value(json.get(it)) })
        else -> json
    }
}

class URLSession {
    /** A real HTTP GET: the body, with the connection that fetched it. */
    suspend fun data(from: URL): Pair<Data, java.net.URLConnection> = withContext(Dispatchers.IO) {
        val connection = from.platformValue.toURL().openConnection()
        // An HTTP error status throws here, as HttpURLConnection does, whereas URLSession returns
        // the body and response for any status.
        Pair(Data(connection.getInputStream().use { it.readBytes() }), connection)
    }

    companion object {
        val shared = URLSession()
    }
}
