/*
 * Fixture that builds one fresh network for each test instance, using property initialisers that
 * run in declaration order. The step methods return the fixture through apply, so tests chain them
 * in pipeline order: levels, then voltages, then hierarchy. Each step reads what the earlier one
 * left in voltageLevels and in the shared services.
 */
package com.ixrirel.verifier

import com.ixrirel.evolve.cim.iec61970.base.core.Substation
import com.ixrirel.evolve.cim.iec61970.base.wires.AcLineSegment
import com.ixrirel.evolve.cim.iec61970.base.wires.Breaker
import com.ixrirel.evolve.cim.iec61970.base.wires.BusbarSection
import com.ixrirel.evolve.services.diagram.DiagramObject
import com.ixrirel.evolve.services.diagram.DiagramService
import com.ixrirel.verifier.example.NetworkBuilder
import com.ixrirel.verifier.processors.VoltageLevel
import com.ixrirel.verifier.processors.assigners.EhvHierarchyAssigner
import com.ixrirel.verifier.processors.assigners.VoltageLevelAssigner
import com.ixrirel.verifier.processors.assigners.VoltageLevelVoltageAssigner

/**
 * Alpha (a 132 kV bus, a 132/33 kV transformer, a 33 kV bus and a breaker) joined by a 33 kV line to Beta (a breaker
 * and a bus). The buses and the line have diagram objects.
 */
class TwoSubstations {

    val builder = NetworkBuilder()
    val networkService = builder.networkService
    val diagramService = DiagramService()
    /**
     * Filled by assignVoltageLevels and read by assignVoltages, so it is still empty if a test
     * skips the first step.
     */
    val voltageLevels = mutableMapOf<String, VoltageLevel>()

    val alpha = Substation("alpha").apply { name = "Alpha" }.also { networkService.add(it) }
    val beta = Substation("beta").apply { name = "Beta" }.also { networkService.add(it) }
    val bus132 = builder.add(BusbarSection("bus132"), "n1", container = alpha)
    /**
     * The transformer's second terminal shares n2 with bus33 and alpha-cb, which puts all three on
     * its 33 kV side.
     */
    val tx = builder.transformer("tx", listOf(132000, 33000), "n1", "n2", container = alpha)
    val bus33 = builder.add(BusbarSection("bus33"), "n2", container = alpha)
    val alphaBreaker = builder.add(Breaker("alpha-cb"), "n2", "n3", container = alpha)
    val line = builder.add(AcLineSegment("line"), "n3", "n4")
    val betaBreaker = builder.add(Breaker("beta-cb"), "n4", "n5", container = beta)
    val betaBus = builder.add(BusbarSection("beta-bus"), "n5", container = beta)

    init {
        // Kotlin runs init blocks and initialisers in textual order, so this block has to stay
        // below the equipment properties it reads.
        listOf(bus132, bus33, betaBus, line).forEach { diagramService.add(DiagramObject(it.mRID)) }
    }

    fun assignVoltageLevels() = apply { VoltageLevelAssigner().assign(voltageLevels, networkService) }

    fun assignVoltages(clearContainers: Boolean = false) =
        apply { VoltageLevelVoltageAssigner { 33000 }.assign(networkService, diagramService, voltageLevels.values, clearContainers) }

    fun assignHierarchy() = apply { EhvHierarchyAssigner().assign(networkService) }

}
