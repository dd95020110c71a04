/*
 * Describes one selectable station as a mutable value type. Its name, detail, URL and image name
 * are fixed at construction, and only the id can be set later. equals and hashCode use the same
 * five fields in the same order, so equal stations hash alike.
 */
package dallavio.model

import skip.foundation.URL
import skip.foundation.UUID
import skip.lib.Hasher
import skip.lib.Identifiable
import skip.lib.MutableStruct
import skip.lib.sref

class Station: Identifiable<UUID>, MutableStruct {
    /**
     * Each new station gets a fresh UUID, so two stations built from identical arguments are still
     * unequal. The copy constructor is the one path that carries an id over.
     */
    override var id: UUID = UUID()
        set(newValue) {
            willmutate()
            field = newValue
            didmutate()
        }
    val name: String
    val detail: String
    val url: URL
    val imageName: String?

    constructor(name: String, detail: String, url: URL, imageName: String? = null) {
        this.name = name
        this.detail = detail
        this.url = url.sref()
        this.imageName = imageName
    }

    private constructor(copy: MutableStruct) {
        @Suppress("NAME_SHADOWING", "UNCHECKED_CAST") val copy = copy as Station
        this.id = copy.id
        this.name = copy.name
        this.detail = copy.detail
        this.url = copy.url
        this.imageName = copy.imageName
    }

    override var supdate: ((Any) -> Unit)? = null
    override var smutatingcount = 0
    override fun scopy(): MutableStruct = Station(this as MutableStruct)

    override fun equals(other: Any?): Boolean {
        if (other !is Station) return false
        // A copy made by scopy() equals its source because the copy keeps the id.
        return id == other.id && name == other.name && detail == other.detail && url == other.url && imageName == other.imageName
    }

    override fun hashCode(): Int {
        var result = 1
        result = Hasher.combine(result, id)
        result = Hasher.combine(result, name)
        result = Hasher.combine(result, detail)
        result = Hasher.combine(result, url)
        result = Hasher.combine(result, imageName)
        return result
    }

    companion object {
    }
}
