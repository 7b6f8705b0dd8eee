/*
 * Checks the voltage remover, whose band includes its bottom and excludes its top. Equipment
 * inside it is removed along with its terminals, diagram objects, level membership and links to
 * usage points and restrictions. A node is dropped whole or partly depending on how many terminals
 * it joins, and circuits and loops left empty are deleted and unlinked from substations.
 */
package com.ixrirel.verifier.processors.removers

import com.ixrirel.evolve.cim.iec61970.base.core.BaseVoltage
import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.ConnectivityNode
import com.ixrirel.evolve.cim.iec61970.base.core.OperationalRestriction
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal
import com.ixrirel.evolve.cim.iec61970.base.core.UsagePoint
import com.ixrirel.evolve.cim.iec61970.base.wires.AcLineSegment
import com.ixrirel.evolve.cim.iec61970.base.wires.BusbarSection
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Circuit
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Loop
import com.ixrirel.evolve.services.diagram.DiagramService
import com.ixrirel.verifier.TwoSubstations
import com.ixrirel.verifier.example.NetworkBuilder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VoltageRemoverTest {

    @Test
    fun `removes equipment in the band, then the circuits and loops it empties`() {
        val network = TwoSubstations().assignVoltageLevels().assignVoltages().assignHierarchy()
        val line = network.line
        // The usage point is only linked both ways, not added to the service, so the test reads
        // its equipment list directly.
        val usagePoint = UsagePoint().also { it.addEquipment(line); line.addUsagePoint(it) }
        val restriction = OperationalRestriction().also { it.addEquipment(line); line.addOperationalRestriction(it); network.networkService.add(it) }

        // The band of 30000 to 40000 catches the whole 33 kV level. tx stays because its 132 kV
        // end lies outside the band.
        VoltageRemover(30000, 40000).remove(network.networkService, network.diagramService, network.voltageLevels.values)

        val services = network.networkService
        assertEquals(setOf("bus132", "tx"), services.listOf<ConductingEquipment>().map { it.mRID }.toSet())
        assertEquals(setOf("bus132-t1", "tx-t1", "tx-t2"), services.listOf<Terminal>().map { it.mRID }.toSet())
        assertTrue(network.diagramService.getDiagramObjects(line.mRID).isEmpty())
        // Diagram objects of kept equipment are left in place.
        assertEquals(1, network.diagramService.getDiagramObjects("bus132").size)
        assertTrue(usagePoint.equipment.isEmpty())
        assertFalse(restriction in services.listOf<OperationalRestriction>())
        assertTrue(network.voltageLevels.values.all { vl -> vl.equipment.none { it.mRID == "bus33" } })
        assertTrue(services.listOf<Circuit>().isEmpty())
        assertTrue(services.listOf<Loop>().isEmpty())
        assertTrue(network.alpha.circuits.isEmpty() && network.alpha.energizedLoops.isEmpty() && network.alpha.loops.isEmpty())
        // The emptied circuit and loop are gone from the service and from every substation list.
        assertTrue(network.beta.circuits.isEmpty() && network.beta.loops.isEmpty())
    }

    @Test
    fun `keeps a voltage equal to the band's top and removes one equal to its bottom`() {
        val network = TwoSubstations().assignVoltageLevels().assignVoltages()

        // 33000 equals the bottom and is removed; 132000 equals the top and is kept, along with tx
        // through its 132 kV end.
        VoltageRemover(33000, 132000).remove(network.networkService, network.diagramService, network.voltageLevels.values)

        assertEquals(setOf("bus132", "tx"), network.networkService.listOf<ConductingEquipment>().map { it.mRID }.toSet())
    }

    @Test
    fun `judges a transformer by its ends alone, and removes equipment without a base voltage`() {
        val builder = NetworkBuilder()
        // lv-tx carries a 33 kV base voltage, yet its ends of 415 and 240 put it inside the band.
        builder.transformer("lv-tx", listOf(415, 240), "n1", "n2").baseVoltage = voltage(33000)
        val neighbour = builder.add(BusbarSection("neighbour"), "n2").apply { baseVoltage = voltage(33000) }
        // hv-tx has no base voltage, but its 33000 end keeps it.
        builder.transformer("hv-tx", listOf(33000, 415), "n3", "n4")
        builder.add(BusbarSection("kept"), "n3").baseVoltage = voltage(33000)
        // With no base voltage this line counts as 0, below the 100 bottom, and the assertion
        // below still expects it removed.
        builder.add(AcLineSegment("no-voltage"), "n5", "n6")

        VoltageRemover(100, 1000).remove(builder.networkService, DiagramService(), emptyList())

        // neighbour also drops out of the service, and its terminal loses its node.
        assertEquals(setOf("hv-tx", "kept"), builder.networkService.listOf<ConductingEquipment>().map { it.mRID }.toSet())
        assertNull(neighbour.terminals.single().connectivityNode)
    }

    @Test
    fun `disconnects a node joining two terminals whole, and only the removed terminal from a larger one`() {
        val builder = NetworkBuilder()
        val pair = builder.add(BusbarSection("pair"), "n1").apply { baseVoltage = voltage(33000) }
        builder.add(AcLineSegment("removed"), "n1", "n2")
        val others = listOf("a", "b").map { builder.add(BusbarSection(it), "n2").apply { baseVoltage = voltage(33000) } }

        VoltageRemover(0, 1000).remove(builder.networkService, DiagramService(), emptyList())

        // n1 joins only pair and the removed line, so the whole node goes and pair's terminal is
        // left with none.
        assertNull(pair.terminals.single().connectivityNode)
        val nodes = builder.networkService.listOf<ConnectivityNode>()
        assertEquals(listOf("n2"), nodes.map { it.mRID })
        // n2 joins three terminals, so it stays and loses only the removed line's terminal.
        assertEquals(others.map { it.terminals.single() }, nodes.single().terminals)
    }

    /**
     * These BaseVoltage objects are never added to the service; the remover only reads them
     * through the equipment.
     */
    private fun voltage(nominalVoltage: Int) = BaseVoltage().apply { this.nominalVoltage = nominalVoltage }

}
