/*
 * Checks the voltage assigner that runs after level grouping. It sets base voltages on levels and
 * equipment, styles diagram objects, and pairs transformer ends with terminals. It also checks the
 * case where ends already have terminals, the case where nothing can be assigned, which is logged,
 * and the option that clears levels from their equipment.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.wires.BusbarSection
import com.ixrirel.evolve.services.diagram.DiagramService
import com.ixrirel.evolve.services.network.NetworkService
import com.ixrirel.verifier.TwoSubstations
import com.ixrirel.verifier.example.NetworkBuilder
import com.ixrirel.verifier.processors.VoltageLevel
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VoltageLevelVoltageAssignerTest {

    @Test
    fun `gives each level a base voltage, styles its lines and busbars and gives transformer ends terminals`() {
        // The 33 kV level can only be assigned from its line, and the 132 kV level then only from the transformer's
        // remaining end.
        val network = TwoSubstations().assignVoltageLevels().assignVoltages()

        assertEquals(setOf(132000, 33000), network.voltageLevels.values.map { it.baseVoltage?.nominalVoltage }.toSet())
        assertEquals(132000, network.bus132.baseVoltageValue)
        listOf(network.bus33, network.alphaBreaker, network.line, network.betaBreaker, network.betaBus).forEach { assertEquals(33000, it.baseVoltageValue) }
        // The expected style is "CONDUCTOR_" followed by the nominal voltage, for buses and lines
        // alike.
        assertEquals(
            listOf("CONDUCTOR_132000", "CONDUCTOR_33000", "CONDUCTOR_33000", "CONDUCTOR_33000"),
            listOf(network.bus132, network.bus33, network.betaBus, network.line).map { network.diagramService.getDiagramObjects(it.mRID).single().style }
        )
        // The ends and terminals are paired in order: the 132 kV end gets the terminal on n1 and
        // the 33 kV end the one on n2.
        assertEquals(network.tx.terminals, network.tx.ends.map { it.terminal })
    }

    @Test
    fun `assigns a level from a transformer end attached to it`() {
        val builder = NetworkBuilder()
        builder.add(BusbarSection("bus132"), "n1")
        val tx = builder.transformer("tx", listOf(132000, 33000), "n1", "n2")
        builder.add(BusbarSection("bus33"), "n2")
        // With the ends already holding terminals and no line in the network, the transformer ends
        // are the only source of voltages here.
        tx.ends.zip(tx.terminals).forEach { (end, terminal) -> end.terminal = terminal }

        val voltageLevels = assignVoltages(builder.networkService)

        assertEquals(setOf(132000, 33000), voltageLevels.map { it.baseVoltage?.nominalVoltage }.toSet())
    }

    @Test
    fun `keeps no voltage for a level that no strategy can assign, and logs it`() {
        val builder = NetworkBuilder()
        builder.add(BusbarSection("bus"), "n1")
        val warnings = mutableListOf<String>()
        // The proxy answers every Logger call by recording its first argument as a string. The
        // assertions below expect a count line first, then one line per failed level listing its
        // equipment mRIDs.
        val logger = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Logger::class.java)) { _, _, args -> warnings.add(args[0] as String); null } as Logger

        val voltageLevels = assignVoltages(builder.networkService, logger)

        // A lone bus has no line and no transformer, so its level keeps a null base voltage.
        assertNull(voltageLevels.single().baseVoltage)
        assertTrue(warnings.first().startsWith("Failed to assign voltages for 1 voltage levels"))
        assertEquals("    [bus]", warnings[1])
    }

    @Test
    fun `takes the levels off their equipment when clearing containers`() {
        val network = TwoSubstations().assignVoltageLevels().assignVoltages(clearContainers = true)

        // Clearing works on both sides: the levels end up empty, and no bus lists a level among
        // its containers.
        network.voltageLevels.values.forEach { assertEquals(0, it.numEquipment()) }
        network.networkService.listOf<BusbarSection>().forEach { assertTrue(it.containers.none { c -> c is VoltageLevel }) }
    }

    private fun assignVoltages(networkService: NetworkService, logger: Logger = LoggerFactory.getLogger(javaClass)): Collection<VoltageLevel> {
        val voltageLevels = mutableMapOf<String, VoltageLevel>()
        VoltageLevelAssigner().assign(voltageLevels, networkService)
        // These networks have no lines, so the lambda's 0 is never expected to reach a level.
        VoltageLevelVoltageAssigner(logger = logger) { 0 }.assign(networkService, DiagramService(), voltageLevels.values, clearContainers = false)
        return voltageLevels.values
    }

}
