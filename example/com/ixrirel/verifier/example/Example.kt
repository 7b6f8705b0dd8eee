/*
 * Builds a small two-substation network, runs the verifier's processors over it in a fixed order,
 * and prints what each stage leaves behind. Every stage shares the network service, the diagram
 * service and the voltageLevels map, so the order matters. Voltages go to the levels that the
 * grouping step made, and the hierarchy is built on those voltages. Removal and switch collapsing
 * then edit the same model that the printouts read.
 */
package com.ixrirel.verifier.example

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.PhaseCode
import com.ixrirel.evolve.cim.iec61970.base.core.Substation
import com.ixrirel.evolve.cim.iec61970.base.wires.AcLineSegment
import com.ixrirel.evolve.cim.iec61970.base.wires.Breaker
import com.ixrirel.evolve.cim.iec61970.base.wires.BusbarSection
import com.ixrirel.evolve.cim.iec61970.base.wires.Fuse
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformer
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Circuit
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Loop
import com.ixrirel.evolve.services.diagram.DiagramObject
import com.ixrirel.evolve.services.diagram.DiagramService
import com.ixrirel.verifier.processors.VoltageLevel
import com.ixrirel.verifier.processors.assigners.EhvHierarchyAssigner
import com.ixrirel.verifier.processors.assigners.VoltageLevelAssigner
import com.ixrirel.verifier.processors.assigners.VoltageLevelVoltageAssigner
import com.ixrirel.verifier.processors.mutators.CollapseSwitchProcessor
import com.ixrirel.verifier.processors.removers.VoltageRemover

/**
 * Two substations joined by a 33 kV line: Alpha steps 132 kV down to 33 kV, Beta steps 33 kV down to 415 V, and a
 * 33 kV spur from Beta ends in three single-phase fuses.
 */
fun main() {
    // The builder makes a node the first time its mRID is named, so every later add that names
    // "n5" joins that same node. Beta's breaker, bus and transformer and the spur line all meet
    // there.
    val builder = NetworkBuilder()
    val networkService = builder.networkService
    val diagramService = DiagramService()
    // Substations are not conducting equipment, so they are added to the service directly. Passing
    // one as container then links the equipment and the substation both ways.
    val alpha = Substation("alpha").apply { name = "Alpha" }.also { networkService.add(it) }
    val beta = Substation("beta").apply { name = "Beta" }.also { networkService.add(it) }

    builder.apply {
        add(BusbarSection("alpha-132kv-bus"), "n1", container = alpha)
        // The ends get ratedU 132000 and then 33000, in list order, but no terminal. The voltage
        // step is expected to pair each end with a transformer terminal, as its test asserts.
        transformer("alpha-tx", listOf(132000, 33000), "n1", "n2", container = alpha)
        add(BusbarSection("alpha-33kv-bus"), "n2", container = alpha)
        add(Breaker("alpha-cb"), "n2", "n3", container = alpha)
        // The line has no container, so it sits in no substation. In the matching test fixture
        // this shape yields one circuit, running from alpha-cb through the line to beta-cb.
        add(AcLineSegment("alpha-beta-line"), "n3", "n4")
        add(Breaker("beta-cb"), "n4", "n5", container = beta)
        add(BusbarSection("beta-33kv-bus"), "n5", container = beta)
        transformer("beta-tx", listOf(33000, 415), "n5", "n8", container = beta)
        add(BusbarSection("beta-lv-bus"), "n8", container = beta)
        add(AcLineSegment("lv-line"), "n8", "n9")
        add(AcLineSegment("spur-line"), "n5", "n6")
        // Each fuse gets both of its terminals, on n6 and n7, with only its own phase, and an mRID
        // such as "fuse-A" built from the enum name.
        listOf(PhaseCode.A, PhaseCode.B, PhaseCode.C).forEach { phase ->
            add(Fuse("fuse-$phase").apply { name = "Fuse $phase" }, "n6", "n7", phases = phase)
        }
    }
    listOf("alpha-132kv-bus", "alpha-33kv-bus", "beta-33kv-bus", "beta-lv-bus", "alpha-beta-line", "lv-line", "spur-line")
        .forEach { diagramService.add(DiagramObject(it)) }

    val voltageLevels = mutableMapOf<String, VoltageLevel>()
    VoltageLevelAssigner().assign(voltageLevels, networkService)
    // The lambda picks a line's voltage by mRID: "lv-line" gives 415, while "alpha-beta-line" and
    // "spur-line" give 33000. Keeping containers leaves the levels on their equipment, so the
    // listing below can still read vl.equipment.
    VoltageLevelVoltageAssigner { line -> if (line.mRID.startsWith("lv")) 415 else 33000 }
        .assign(networkService, diagramService, voltageLevels.values, clearContainers = false)

    println("Voltage levels:")
    voltageLevels.values.forEach { vl -> println("  ${vl.baseVoltage?.nominalVoltage} V: ${vl.equipment.map { it.mRID }}") }
    println("Diagram styles:")
    // distinct keeps equipment that sits in two levels, as a transformer does, from being looked
    // up twice.
    voltageLevels.values.flatMap { it.equipment }.distinct()
        .flatMap { diagramService.getDiagramObjects(it.mRID) }
        .forEach { println("  ${it.identifiedObjectMRID}: ${it.style}") }
    println("Transformer end terminals:")
    networkService.forEach<PowerTransformer> { pt -> pt.ends.forEach { println("  ${pt.mRID} ${it.ratedU} V: ${it.terminal?.mRID}") } }

    // Runs before removal, which is expected to drop any circuit or loop it empties.
    EhvHierarchyAssigner().assign(networkService)
    println("Circuits:")
    networkService.forEach<Circuit> { circuit -> println("  ${circuit.endSubstations.map { it.name }}: ${circuit.equipment.map { it.mRID }}") }
    println("Loops:")
    networkService.forEach<Loop> { loop -> println("  ${loop.name}: energised by ${loop.energizingSubstations.map { it.name }}, through ${loop.substations.map { it.name }}") }

    val before = networkService.listOf<ConductingEquipment>()
    // The band includes 0 and excludes 1000, so the 415 V bus and line go. beta-tx is judged by
    // its ends, and its 33 kV end keeps it, just as hv-tx is kept in the remover's test.
    VoltageRemover(0, 1000).remove(networkService, diagramService, voltageLevels.values)
    println("Removed below 1000 V: ${(before - networkService.listOf<ConductingEquipment>().toSet()).map { it.mRID }}")

    // The spur line's three-phase terminal on n6 sits beside the three fuses. The collapse test
    // expects this case to merge into one ABC fuse named "Fuse A".
    CollapseSwitchProcessor(networkService).process()
    println("Fuses after collapsing:")
    networkService.forEach<Fuse> { fuse ->
        println("  ${fuse.mRID} ${fuse.terminals.map { "${it.phases} on ${it.connectivityNode?.mRID}" }}, named ${fuse.name}, ${fuse.names.map { "${it.type.name}: ${it.name}" }}")
    }
}
