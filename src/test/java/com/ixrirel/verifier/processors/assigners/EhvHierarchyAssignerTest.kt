/*
 * Checks the circuits and loops that the hierarchy step builds on the two-substation fixture after
 * levels and voltages. It checks both the objects and their links back from the substations, and
 * that the loop's name follows voltage, not the order in which the service lists substations.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Circuit
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Loop
import com.ixrirel.verifier.TwoSubstations
import kotlin.test.Test
import kotlin.test.assertEquals

class EhvHierarchyAssignerTest {

    @Test
    fun `makes the circuit between two substations and a loop named after them`() {
        val network = TwoSubstations().assignVoltageLevels().assignVoltages().assignHierarchy()

        val circuit = network.networkService.listOf<Circuit>().single()
        assertEquals(listOf(network.alpha, network.beta), circuit.endSubstations)
        // Each breaker's terminal that faces the line: alpha-cb's second terminal on n3 and
        // beta-cb's first on n4. So the circuit ends at the breakers and takes in both breakers
        // and the line.
        assertEquals(listOf(network.alphaBreaker.terminals[1], network.betaBreaker.terminals[0]), circuit.endTerminals)
        assertEquals(setOf(network.alphaBreaker, network.line, network.betaBreaker), circuit.equipment.toSet())
        assertEquals(listOf(circuit), network.alpha.circuits)
        assertEquals(listOf(circuit), network.beta.circuits)

        val loop = network.networkService.listOf<Loop>().single()
        assertEquals("Alpha-Beta", loop.name)
        // Alpha holds the 132 kV side, so it energises the loop, and Beta is only a member.
        assertEquals(listOf(network.alpha), loop.energizingSubstations)
        assertEquals(listOf(network.beta), loop.substations)
        assertEquals(listOf(circuit), loop.circuits)
        assertEquals(loop, circuit.loop)
        assertEquals(listOf(loop), network.alpha.energizedLoops)
        assertEquals(listOf(loop), network.beta.loops)
    }

    @Test
    fun `starts the loop from the higher substation when the lower one is listed first`() {
        val network = TwoSubstations().assignVoltageLevels().assignVoltages()
        // Taking Alpha out and adding it again lists it after Beta.
        network.networkService.run { remove(network.alpha); add(network.alpha) }
        // The reorder above relies on the service listing objects in insertion order, so here Beta
        // is met first.
        network.assignHierarchy()

        assertEquals("Alpha-Beta", network.networkService.listOf<Loop>().single().name)
    }

}
