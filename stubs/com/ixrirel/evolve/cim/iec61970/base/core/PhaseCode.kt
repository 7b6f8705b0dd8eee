// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.cim.iec61970.base.core

import com.ixrirel.evolve.cim.iec61970.base.wires.SinglePhaseKind

/**
 * Each code but [NONE] holds the single phases that its name spells.
 */
enum class PhaseCode {

    NONE,
    A, B, C, N, X, Y,
    AB, AC, BC, XY,
    AN, BN, CN, XN, YN,
    ABC, ABN, ACN, BCN, XYN,
    ABCN;

    val singlePhases: List<SinglePhaseKind> = if (name == "NONE") emptyList() else name.map { SinglePhaseKind.valueOf(it.toString()) }

    fun numPhases(): Int = singlePhases.size

    fun withoutNeutral(): PhaseCode = fromSinglePhases(singlePhases - SinglePhaseKind.N)

    companion object {

        /**
         * The code that holds exactly [phases], or [NONE] where no code does.
         */
        fun fromSinglePhases(phases: Collection<SinglePhaseKind>): PhaseCode =
            entries.firstOrNull { it.singlePhases.toSet() == phases.toSet() } ?: NONE

    }

}
