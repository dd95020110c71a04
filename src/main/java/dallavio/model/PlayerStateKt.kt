/*
 * Forwards PlayerState(rawValue) to PlayerState.init, so an unknown value gives null rather than
 * an exception.
 */
@file:JvmName("PlayerStateKt")
package dallavio.model

fun PlayerState(rawValue: Int): PlayerState? {
    return PlayerState.init(rawValue)
}
