/*
 * Checks how the level assigner splits the two-substation fixture: the transformer divides it into
 * two levels.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.verifier.TwoSubstations
import com.ixrirel.verifier.processors.VoltageLevel
import kotlin.test.Test
import kotlin.test.assertEquals

class VoltageLevelAssignerTest {

    @Test
    fun `groups equipment on each side of a transformer into its own level`() {
        val network = TwoSubstations().assignVoltageLevels()

        // tx appears in both sets, and every other item appears in exactly one.
        assertEquals(
            setOf(setOf("bus132", "tx"), setOf("tx", "bus33", "alpha-cb", "line", "beta-cb", "beta-bus")),
            network.voltageLevels.values.map { vl -> vl.equipment.map { it.mRID }.toSet() }.toSet()
        )
        assertEquals(2, network.voltageLevels.size)
        // Each non-transformer item is also expected to carry exactly one VoltageLevel among its
        // containers.
        listOf(network.bus132, network.bus33, network.line, network.betaBus).forEach {
            assertEquals(1, it.containers.filterIsInstance<VoltageLevel>().size)
        }
    }

}
