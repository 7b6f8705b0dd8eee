// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.cim.iec61970.base.core

import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Circuit
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Loop

abstract class Equipment(mRID: String = "") : IdentifiedObject(mRID) {

    private val _containers = mutableListOf<EquipmentContainer>()
    val containers: List<EquipmentContainer> get() = _containers
    val substations: List<Substation> get() = _containers.filterIsInstance<Substation>()
    val normalFeeders: List<Feeder> get() = _containers.filterIsInstance<Feeder>()

    private val _currentFeeders = mutableListOf<Feeder>()
    val currentFeeders: List<Feeder> get() = _currentFeeders

    private val _usagePoints = mutableListOf<UsagePoint>()
    val usagePoints: List<UsagePoint> get() = _usagePoints

    private val _operationalRestrictions = mutableListOf<OperationalRestriction>()
    val operationalRestrictions: List<OperationalRestriction> get() = _operationalRestrictions

    var inService: Boolean = true
    var normallyInService: Boolean = true
    var location: Location? = null

    fun addContainer(container: EquipmentContainer) = _containers.add(container)
    fun removeContainer(container: EquipmentContainer) = _containers.remove(container)
    fun addCurrentFeeder(feeder: Feeder) = _currentFeeders.add(feeder)
    fun addUsagePoint(usagePoint: UsagePoint) = _usagePoints.add(usagePoint)
    fun addOperationalRestriction(operationalRestriction: OperationalRestriction) = _operationalRestrictions.add(operationalRestriction)

}

abstract class ConductingEquipment(mRID: String = "") : Equipment(mRID) {

    private val _terminals = mutableListOf<Terminal>()
    val terminals: List<Terminal> get() = _terminals

    var baseVoltage: BaseVoltage? = null

    /**
     * The nominal voltage of [baseVoltage], 0 without one.
     */
    val baseVoltageValue: Int get() = baseVoltage?.nominalVoltage ?: 0

    fun addTerminal(terminal: Terminal) = _terminals.add(terminal)
    fun numTerminals(): Int = _terminals.size
    fun getTerminal(sequenceNumber: Int): Terminal? = _terminals.firstOrNull { it.sequenceNumber == sequenceNumber }

}

open class EquipmentContainer(mRID: String = "") : IdentifiedObject(mRID) {

    private val _equipment = mutableListOf<Equipment>()
    val equipment: List<Equipment> get() = _equipment

    fun addEquipment(equipment: Equipment) = _equipment.add(equipment)
    fun removeEquipment(equipment: Equipment) = _equipment.remove(equipment)
    fun clearEquipment() = _equipment.clear()
    fun numEquipment(): Int = _equipment.size

}

class Feeder(mRID: String = "") : EquipmentContainer(mRID)

class Substation(mRID: String = "") : EquipmentContainer(mRID) {

    private val _circuits = mutableListOf<Circuit>()
    val circuits: List<Circuit> get() = _circuits

    private val _loops = mutableListOf<Loop>()
    val loops: List<Loop> get() = _loops

    private val _energizedLoops = mutableListOf<Loop>()
    val energizedLoops: List<Loop> get() = _energizedLoops

    fun addCircuit(circuit: Circuit) = _circuits.add(circuit)
    fun removeCircuit(circuit: Circuit) = _circuits.remove(circuit)
    fun addLoop(loop: Loop) = _loops.add(loop)
    fun removeLoop(loop: Loop) = _loops.remove(loop)
    fun addEnergizedLoop(loop: Loop) = _energizedLoops.add(loop)
    fun removeEnergizedLoop(loop: Loop) = _energizedLoops.remove(loop)

}

class Location(mRID: String = "") : IdentifiedObject(mRID)

class UsagePoint(mRID: String = "") : IdentifiedObject(mRID) {

    private val _equipment = mutableListOf<Equipment>()
    val equipment: List<Equipment> get() = _equipment

    fun addEquipment(equipment: Equipment) = _equipment.add(equipment)
    fun removeEquipment(equipment: Equipment) = _equipment.remove(equipment)

}

class OperationalRestriction(mRID: String = "") : IdentifiedObject(mRID) {

    private val _equipment = mutableListOf<Equipment>()

    fun addEquipment(equipment: Equipment) = _equipment.add(equipment)
    fun removeEquipment(equipment: Equipment) = _equipment.remove(equipment)
    fun numEquipment(): Int = _equipment.size

}
