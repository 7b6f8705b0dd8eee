// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.services.network

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.ConnectivityNode
import com.ixrirel.evolve.cim.iec61970.base.core.IdentifiedObject
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal
import kotlin.reflect.KClass

/**
 * Holds the objects of a network by mRID, in the order they were added.
 */
class NetworkService {

    private val objects = linkedMapOf<String, IdentifiedObject>()

    /**
     * @return false when the mRID is already taken.
     */
    fun add(identifiedObject: IdentifiedObject): Boolean = objects.putIfAbsent(identifiedObject.mRID, identifiedObject) == null

    fun remove(identifiedObject: IdentifiedObject): Boolean = objects.remove(identifiedObject.mRID, identifiedObject)

    fun tryAdd(identifiedObject: IdentifiedObject): Boolean = add(identifiedObject)

    fun tryRemove(identifiedObject: IdentifiedObject): Boolean = remove(identifiedObject)

    fun <T : IdentifiedObject> sequenceOf(type: KClass<T>): Sequence<T> = objects.values.asSequence().filterIsInstance(type.java)

    inline fun <reified T : IdentifiedObject> sequenceOf(): Sequence<T> = sequenceOf(T::class)

    inline fun <reified T : IdentifiedObject> listOf(): List<T> = sequenceOf<T>().toList()

    inline fun <reified T : IdentifiedObject> forEach(action: (T) -> Unit) = sequenceOf<T>().forEach(action)

    /**
     * Takes every terminal off the connectivity node with [connectivityNodeMRID] and removes the node.
     */
    fun disconnect(connectivityNodeMRID: String) {
        val node = objects[connectivityNodeMRID] as? ConnectivityNode ?: return
        node.terminals.toList().forEach { disconnect(it) }
        remove(node)
    }

    /**
     * Takes [terminal] off its connectivity node, and removes the node once it is empty.
     */
    fun disconnect(terminal: Terminal) {
        val node = terminal.connectivityNode ?: return
        node.removeTerminal(terminal)
        terminal.connectivityNode = null
        if (node.numTerminals() == 0)
            remove(node)
    }

    companion object {

        /**
         * One result for each other terminal on the connectivity node of [terminal].
         */
        fun connectedTerminals(terminal: Terminal): List<ConnectivityResult> =
            terminal.connectivityNode?.terminals.orEmpty().filter { it != terminal }.map { ConnectivityResult(it.conductingEquipment) }

        fun connectedEquipment(conductingEquipment: ConductingEquipment): List<ConnectivityResult> =
            conductingEquipment.terminals.flatMap { connectedTerminals(it) }

    }

}

/**
 * One terminal reached from another: [to] is the equipment it belongs to.
 */
class ConnectivityResult(val to: ConductingEquipment?)
