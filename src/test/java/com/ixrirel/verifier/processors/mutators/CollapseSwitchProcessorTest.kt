/*
 * Checks that switches of one class, each carrying a single phase between the same two nodes
 * beside a three-phase terminal, are merged into one switch. The merged switch keeps the first
 * switch's name and states, and records the others as extra names. It also checks what the
 * processor leaves alone, in both terminal orders.
 */
package com.ixrirel.verifier.processors.mutators

import com.ixrirel.evolve.cim.iec61970.base.core.PhaseCode
import com.ixrirel.evolve.cim.iec61970.base.wires.AcLineSegment
import com.ixrirel.evolve.cim.iec61970.base.wires.Breaker
import com.ixrirel.evolve.cim.iec61970.base.wires.Fuse
import com.ixrirel.evolve.cim.iec61970.base.wires.SinglePhaseKind
import com.ixrirel.evolve.cim.iec61970.base.wires.Switch
import com.ixrirel.verifier.example.NetworkBuilder
import kotlin.test.Test
import kotlin.test.assertEquals

class CollapseSwitchProcessorTest {

    @Test
    fun `merges three single-phase fuses beside a three-phase terminal into one fuse`() {
        assertCollapsed(mirrored = false)
    }

    @Test
    fun `merges fuses whose second terminals face the three-phase terminal`() {
        assertCollapsed(mirrored = true)
    }

    @Test
    fun `leaves alone switches with different phases at their ends, and does not merge different classes`() {
        val differentEnds = NetworkBuilder()
        differentEnds.add(AcLineSegment("line"), "n0", "n1")
        // The fuse's terminals carry A and B, so its ends differ, and it must survive untouched.
        val fuse = differentEnds.add(Fuse("fuse"), "n1", "n2", phases = PhaseCode.A).apply { terminals[1].phases = PhaseCode.B }
        CollapseSwitchProcessor(differentEnds.networkService).process()
        assertEquals(listOf<Switch>(fuse), differentEnds.networkService.listOf<Switch>())

        val mixed = NetworkBuilder()
        mixed.add(AcLineSegment("line"), "n0", "n1")
        mixed.add(Fuse("fuse"), "n1", "n2", phases = PhaseCode.A)
        // A fuse and a breaker on the same nodes are different classes, so both stay with their
        // own single phases.
        mixed.add(Breaker("breaker"), "n1", "n2", phases = PhaseCode.B)
        CollapseSwitchProcessor(mixed.networkService).process()
        assertEquals(
            setOf(PhaseCode.A, PhaseCode.B),
            mixed.networkService.listOf<Switch>().flatMap { switch -> switch.terminals.map { it.phases } }.toSet()
        )
    }

    private fun assertCollapsed(mirrored: Boolean) {
        val builder = NetworkBuilder()
        // The line gives n1 a three-phase terminal, which the fuses must stand beside to be
        // merged.
        builder.add(AcLineSegment("line"), "n0", "n1")
        val fuses = listOf(PhaseCode.A, PhaseCode.B, PhaseCode.C).map { phase ->
            val nodes = listOf("n1", "n2").let { if (mirrored) it.reversed() else it }
            // Only fuse A is open and only fuse B is normally open, so the merged switch has to
            // keep each state on its own phase.
            builder.add(Fuse("fuse-$phase").apply { name = "Fuse $phase"; setOpen(phase == PhaseCode.A); setNormallyOpen(phase == PhaseCode.B) }, *nodes.toTypedArray(), phases = phase)
        }

        CollapseSwitchProcessor(builder.networkService).process()

        val collapsed = builder.networkService.listOf<Switch>().single()
        assertEquals(Fuse::class, collapsed::class)
        assertEquals(listOf(PhaseCode.ABC, PhaseCode.ABC), collapsed.terminals.map { it.phases })
        // The merged terminals run n1 then n2 even when mirrored, so the node order is not copied
        // from the first fuse.
        assertEquals(listOf("n1", "n2"), collapsed.terminals.map { it.connectivityNode?.mRID })
        // Each node keeps only the merged switch's terminal, so the single-phase fuses' terminals
        // have been taken off it.
        collapsed.terminals.forEach { assertEquals(listOf(it), it.connectivityNode!!.terminals.filter { t -> t.conductingEquipment is Switch }) }
        assertEquals("Fuse A", collapsed.name)
        assertEquals(listOf("Fuse B", "Fuse C"), collapsed.names.filter { it.type.name == "extra" }.map { it.name })
        // All three original mRIDs are recorded, the kept one included, in phase order.
        assertEquals(fuses.map { it.mRID }, collapsed.names.filter { it.type.name == "collapsedMRIDs" }.map { it.name })
        // Fuse A is open and fuse B normally open, each on its own phase only.
        assertEquals(
            listOf(true to false, false to true, false to false),
            listOf(SinglePhaseKind.A, SinglePhaseKind.B, SinglePhaseKind.C).map { collapsed.isOpen(it) to collapsed.isNormallyOpen(it) }
        )
    }

}
