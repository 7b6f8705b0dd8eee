// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.services.network.tracing.traversals

/**
 * Takes items from [queue] until it is empty, each item once. Every step action gets the item and whether a stop
 * condition holds for it; the items [next] gives for it are queued only when none does.
 */
class BasicTraversal<T>(private val next: (T) -> Iterable<T>) {

    val queue = ArrayDeque<T>()

    private val visited = mutableSetOf<T>()
    private val stopConditions = mutableListOf<(T) -> Boolean>()
    private val stepActions = mutableListOf<(T, Boolean) -> Unit>()

    fun addStopCondition(condition: (T) -> Boolean): BasicTraversal<T> = apply { stopConditions.add(condition) }

    fun addStepAction(action: (T, Boolean) -> Unit): BasicTraversal<T> = apply { stepActions.add(action) }

    fun run(start: T) {
        queue.add(start)
        run()
    }

    fun run() {
        while (queue.isNotEmpty()) {
            val item = queue.removeFirst()
            if (!visited.add(item))
                continue

            val isStopping = stopConditions.any { it(item) }
            stepActions.forEach { it(item, isStopping) }
            if (!isStopping)
                next(item).filterNot { it in visited }.forEach { queue.add(it) }
        }
    }

}
