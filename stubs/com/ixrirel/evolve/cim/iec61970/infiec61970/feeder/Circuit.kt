// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.cim.iec61970.infiec61970.feeder

import com.ixrirel.evolve.cim.iec61970.base.core.EquipmentContainer
import com.ixrirel.evolve.cim.iec61970.base.core.IdentifiedObject
import com.ixrirel.evolve.cim.iec61970.base.core.Substation
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal

class Circuit(mRID: String = "") : EquipmentContainer(mRID) {

    private val _endTerminals = mutableListOf<Terminal>()
    val endTerminals: List<Terminal> get() = _endTerminals

    private val _endSubstations = mutableListOf<Substation>()
    val endSubstations: List<Substation> get() = _endSubstations

    var loop: Loop? = null

    fun addEndTerminal(terminal: Terminal) = _endTerminals.add(terminal)
    fun removeEndTerminal(terminal: Terminal) = _endTerminals.remove(terminal)
    fun addEndSubstation(substation: Substation) = _endSubstations.add(substation)

}

class Loop(mRID: String = "") : IdentifiedObject(mRID) {

    private val _circuits = mutableListOf<Circuit>()
    val circuits: List<Circuit> get() = _circuits

    private val _substations = mutableListOf<Substation>()
    val substations: List<Substation> get() = _substations

    private val _energizingSubstations = mutableListOf<Substation>()
    val energizingSubstations: List<Substation> get() = _energizingSubstations

    fun addCircuit(circuit: Circuit) = _circuits.add(circuit)
    fun removeCircuit(circuit: Circuit) = _circuits.remove(circuit)
    fun numCircuits(): Int = _circuits.size
    fun addSubstation(substation: Substation) = _substations.add(substation)
    fun addEnergizingSubstation(substation: Substation) = _energizingSubstations.add(substation)

}
