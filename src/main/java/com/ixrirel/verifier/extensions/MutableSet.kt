package com.ixrirel.verifier.extensions

/**
 * Take from a set until it is empty.
 *
 * The [process] block is allowed to add new values to this set.
 */
fun <T> MutableSet<T>.takeUntilEmpty(process: (MutableSet<T>, T) -> Any) {
    // The set is re-checked on each pass, so values added by process are taken too.
    while (isNotEmpty()) {
        removeFirst()?.let { process(this, it) }
    }
}

/**
 * Remove the first item from the set and return it.
 */
fun <T> MutableSet<T>.removeFirst(): T? {
    return iterator().run {
        next().also {
            remove()
        }
    }
}
