// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.cim.iec61970.base.core

import com.ixrirel.evolve.cim.iec61970.base.wires.SinglePhaseKind

class Terminal(mRID: String = "") : IdentifiedObject(mRID) {

    var conductingEquipment: ConductingEquipment? = null
    var connectivityNode: ConnectivityNode? = null
    var phases: PhaseCode = PhaseCode.ABC
    var sequenceNumber: Int = 0
    val tracedPhases = TracedPhases()

}

/**
 * The phase that tracing found on each nominal phase, in the normal and in the current state.
 */
class TracedPhases {

    val normal = mutableMapOf<SinglePhaseKind, SinglePhaseKind?>()
    val current = mutableMapOf<SinglePhaseKind, SinglePhaseKind?>()

}

class ConnectivityNode(mRID: String = "") : IdentifiedObject(mRID) {

    private val _terminals = mutableListOf<Terminal>()
    val terminals: List<Terminal> get() = _terminals

    fun numTerminals(): Int = _terminals.size
    fun addTerminal(terminal: Terminal) = _terminals.add(terminal)
    fun removeTerminal(terminal: Terminal) = _terminals.remove(terminal)

}
