/*
 * Checks that assigning a voltage to a transformer fills only the end with that rated voltage,
 * using the terminal whose node has equipment at that voltage.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.core.BaseVoltage
import com.ixrirel.evolve.cim.iec61970.base.wires.BusbarSection
import com.ixrirel.verifier.example.NetworkBuilder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EndTerminalAssignerTest {

    @Test
    fun `gives the end of that voltage the free terminal facing equipment at it`() {
        val lv = BaseVoltage().apply { nominalVoltage = 11000 }
        val hv = BaseVoltage().apply { nominalVoltage = 33000 }
        val builder = NetworkBuilder()
        builder.add(BusbarSection("hv"), "n1").baseVoltage = hv
        val tx = builder.transformer("tx", listOf(33000, 11000), "n1", "n2")
        builder.add(BusbarSection("lv"), "n2").baseVoltage = lv

        // The 11 kV end is ends[1], and the 11 kV bus sits on n2, which terminals[1] reaches. The
        // 33 kV end is left without a terminal.
        EndTerminalAssigner().assign(lv, tx)

        assertEquals(tx.terminals[1], tx.ends[1].terminal)
        assertNull(tx.ends[0].terminal)
    }

}
