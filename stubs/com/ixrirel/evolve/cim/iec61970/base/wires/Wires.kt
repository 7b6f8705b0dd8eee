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
 * The open states are kept phase by phase. A setter given no phase sets every phase, and a getter given no phase tells
 * whether any phase is open.
 */
abstract class Switch(mRID: String = "") : ConductingEquipment(mRID) {

    private val normallyOpenPhases = mutableSetOf<SinglePhaseKind>()
    private val openPhases = mutableSetOf<SinglePhaseKind>()

    fun isNormallyOpen(phase: SinglePhaseKind? = null): Boolean = normallyOpenPhases.isOpen(phase)
    fun isOpen(phase: SinglePhaseKind? = null): Boolean = openPhases.isOpen(phase)

    fun setNormallyOpen(isOpen: Boolean, phase: SinglePhaseKind? = null) = normallyOpenPhases.set(isOpen, phase)
    fun setOpen(isOpen: Boolean, phase: SinglePhaseKind? = null) = openPhases.set(isOpen, phase)

    private fun Set<SinglePhaseKind>.isOpen(phase: SinglePhaseKind?): Boolean = if (phase == null) isNotEmpty() else phase in this

    private fun MutableSet<SinglePhaseKind>.set(isOpen: Boolean, phase: SinglePhaseKind?) {
        val phases = phase?.let(::setOf) ?: SinglePhaseKind.entries.toSet()
        if (isOpen) addAll(phases) else removeAll(phases)
    }

}

class Breaker(mRID: String = "") : Switch(mRID)
class Disconnector(mRID: String = "") : Switch(mRID)
class Fuse(mRID: String = "") : Switch(mRID)
class Jumper(mRID: String = "") : Switch(mRID)
class LoadBreakSwitch(mRID: String = "") : Switch(mRID)
class Recloser(mRID: String = "") : Switch(mRID)
