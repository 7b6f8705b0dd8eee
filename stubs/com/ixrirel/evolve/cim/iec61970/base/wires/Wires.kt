// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.cim.iec61970.base.wires

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.IdentifiedObject
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal

enum class SinglePhaseKind { A, B, C, N, X, Y }

class AcLineSegment(mRID: String = "") : ConductingEquipment(mRID)

class BusbarSection(mRID: String = "") : ConductingEquipment(mRID)

class PowerTransformer(mRID: String = "") : ConductingEquipment(mRID) {

    private val _ends = mutableListOf<PowerTransformerEnd>()
    val ends: List<PowerTransformerEnd> get() = _ends

    fun addEnd(end: PowerTransformerEnd) = _ends.add(end)
    fun numEnds(): Int = _ends.size

}

class PowerTransformerEnd(mRID: String = "") : IdentifiedObject(mRID) {

    var terminal: Terminal? = null
    var ratedU: Int? = null

}

/**
 * The open states are kept for the switch as a whole: the setters set every phase at once, so the phase asked for gives
 * the switch's state.
 */
abstract class Switch(mRID: String = "") : ConductingEquipment(mRID) {

    private var normallyOpen = false
    private var currentlyOpen = false

    fun isNormallyOpen(phase: SinglePhaseKind? = null): Boolean = normallyOpen
    fun isOpen(phase: SinglePhaseKind? = null): Boolean = currentlyOpen

    fun setNormallyOpen(isOpen: Boolean) {
        normallyOpen = isOpen
    }

    fun setOpen(isOpen: Boolean) {
        currentlyOpen = isOpen
    }

}

class Breaker(mRID: String = "") : Switch(mRID)
class Disconnector(mRID: String = "") : Switch(mRID)
class Fuse(mRID: String = "") : Switch(mRID)
class Jumper(mRID: String = "") : Switch(mRID)
class LoadBreakSwitch(mRID: String = "") : Switch(mRID)
class Recloser(mRID: String = "") : Switch(mRID)
