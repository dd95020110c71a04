// Stand-in for Skip's skip.lib package (no registry serves it): only the members that DallaVio's
// files call, written from those callers.
package skip.lib

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A Swift struct in Kotlin: copied by value, and a holder hears of its writes through supdate. */
interface MutableStruct {
    var supdate: ((Any) -> Unit)?
    var smutatingcount: Int
    fun scopy(): MutableStruct

    fun willmutate() {
        smutatingcount += 1
    }

    /** Ends a mutation; when the outermost one ends, the new value goes to the holder. */
    fun didmutate() {
        smutatingcount -= 1
        if (smutatingcount == 0) supdate?.invoke(this)
    }
}

/** Hands out a struct as a copy, whose writes come back through onupdate; other values as they are. */
@Suppress("UNCHECKED_CAST")
fun <T> T.sref(onupdate: ((T) -> Unit)? = null): T {
    if (this !is MutableStruct) return this
    val copy = scopy()
    if (onupdate != null) copy.supdate = { onupdate(it as T) }
    return copy as T
}

class Array<Element>(internal val storage: List<Element>) {
    val count: Int get() = storage.size
    val endIndex: Int get() = storage.size
    val first: Element? get() = storage.firstOrNull()
    operator fun get(position: Int): Element = storage[position]
}

fun <Element> arrayOf(vararg elements: Element): Array<Element> = Array(elements.toList())

fun <Element, Result> Array<Element>.compactMap(transform: (Element) -> Result?): Array<Result> = Array(storage.mapNotNull(transform))

fun <Element> Array<Element>.dropFirst(): Array<Element> = Array(storage.drop(1))

fun Array<String>.joined(separator: String = ""): String = storage.joinToString(separator)

class Dictionary<Key, Value>(internal val storage: Map<Key, Value>) {
    operator fun get(key: Key): Value? = storage[key]
}

object Hasher {
    fun combine(result: Int, value: Any?): Int = 31 * result + (value?.hashCode() ?: 0)
}

interface Identifiable<ID> {
    val id: ID
}

interface RawRepresentable<RawValue> {
    val rawValue: RawValue
}

/** Thrown where Swift's failable initializer would give nil. */
class NullReturnException : Exception()

/** Runs operation as a coroutine, on the main thread when isMainActor. */
class Task(isMainActor: Boolean = false, operation: suspend () -> Unit) {
    /**
     * Nothing keeps the launched job, so this task cannot be cancelled, unlike Swift's Task, which
     * has cancel().
     */
    init {
        CoroutineScope(if (isMainActor) Dispatchers.Main else Dispatchers.Default).launch { operation() }
    }
}

fun Throwable.aserror(): Throwable = this

fun Double(value: Int): Double = value.toDouble()

fun String.hasSuffix(suffix: String): Boolean = endsWith(suffix)
