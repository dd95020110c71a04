// Stand-in for Skip's skip.model package (no registry serves it): only the members that DallaVio's
// files call, written from those callers.
package skip.model

import androidx.compose.runtime.mutableStateOf

interface ObservableObject {
    val objectWillChange: ObservableObjectPublisher
}

/** Announces a change; nothing in the app subscribes, since Published's Compose state drives the screen. */
class ObservableObjectPublisher {
    fun send() {
    }
}

/** A published property, kept in Compose state so that the views that read it recompose when it changes. */
class Published<Value>(initialValue: Value) {
    private val state = mutableStateOf(initialValue)

    var wrappedValue: Value
        get() = state.value
        set(newValue) {
            state.value = newValue
        }
}
