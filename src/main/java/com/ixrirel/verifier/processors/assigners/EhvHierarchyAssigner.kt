/*
 * Builds circuits and then loops over the network in two passes. In the first pass, each head
 * terminal seeds a trace that walks connected equipment until it reaches equipment inside a
 * substation. Everything stepped on goes into a new Circuit, and the substations at its ends are
 * recorded. In the second pass, a circuit whose highest voltage differs from an end substation's
 * highest voltage starts a Loop. The loop is traced recursively through substations at that
 * voltage until it meets substations at another voltage, which become its energising substations.
 * A shared processed set keeps each circuit in at most one loop.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.EquipmentContainer
import com.ixrirel.evolve.cim.iec61970.base.core.Substation
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Circuit
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Loop
import com.ixrirel.evolve.services.network.NetworkService
import com.ixrirel.evolve.services.network.tracing.Tracing
import com.ixrirel.evolve.services.network.tracing.traversals.BasicTraversal
import com.ixrirel.verifier.extensions.takeUntilEmpty
import com.ixrirel.verifier.processors.VoltageLevel

class EhvHierarchyAssigner {

    /**
     * Order matters, because createLoops reads substation.circuits and circuit.endSubstations,
     * which createCircuits fills.
     */
    fun assign(networkService: NetworkService) {
        createCircuits(networkService)
        createLoops(networkService)
    }

    private fun createCircuits(networkService: NetworkService) {
        networkService.apply {
            // Each terminal handed out starts a new circuit, and toProcess is the same set from
            // which the trace removes terminals it reaches as further ends.
            findCircuitHeadTerminals(networkService).takeUntilEmpty { toProcess, terminal ->
                val circuit = Circuit().also { add(it) }

                addCircuitEnd(circuit, terminal)

                // The trace is seeded with the equipment across from the head terminal rather than
                // the head equipment itself, which sits in a substation and would stop the trace
                // at once.
                createCircuitTraversal(circuit, toProcess).apply {
                    NetworkService.connectedTerminals(terminal)
                        .mapNotNull { it.to }
                        .forEach { queue.add(it) }
                }.run()
            }
        }
    }

    // Terminals of substation equipment outside any feeder that don't connect to other substation or feeder equipment.
    private fun findCircuitHeadTerminals(networkService: NetworkService): MutableSet<Terminal> {
        return networkService.listOf<Substation>()
            .flatMap { it.equipment }
            .filterIsInstance<ConductingEquipment>()
            .filter { it.normalFeeders.isEmpty() }
            .flatMap { it.terminals }
            .filter { terminal -> NetworkService.connectedTerminals(terminal).none { it.to?.run { substations.isNotEmpty() || normalFeeders.isNotEmpty() } ?: false } }
            .toMutableSet()
    }

    private fun addCircuitEnd(circuit: Circuit, terminal: Terminal) {
        circuit.addEndTerminal(terminal)
        // Equipment in several substations records each as an end, while equipment in none records
        // only the terminal.
        terminal.conductingEquipment?.substations?.forEach { substation ->
            circuit.addEndSubstation(substation)
            substation.addCircuit(circuit)
        }
    }

    /**
     * The stop condition halts at any equipment in a substation, but the step action still runs on
     * it, so the far-end substation equipment also joins the circuit.
     */
    private fun createCircuitTraversal(
        circuit: Circuit,
        toProcess: MutableSet<Terminal>
    ): BasicTraversal<ConductingEquipment> = Tracing.normalConnectedEquipmentTrace()
        .addStopCondition { it.substations.isNotEmpty() }
        .addStepAction { equipment, isStopping: Boolean ->

            circuit.addEquipment(equipment)
            equipment.addContainer(circuit)

            // Any of this equipment's terminals still in toProcess become extra ends of this
            // circuit, and removing them stops them being taken as heads later.
            if (isStopping) {
                equipment.terminals.forEach { terminal ->
                    if (toProcess.remove(terminal)) {
                        addCircuitEnd(circuit, terminal)
                    }
                }
            }
        }

    private fun createLoops(networkService: NetworkService) {
        // Each substation's highest voltage is computed once here and reused as the lookup in
        // traceCircuit.
        val highestVoltages = networkService.sequenceOf<Substation>()
            .map { substation -> substation to findHighestVoltage(substation) }
            .toMap()

        val processed = mutableSetOf<Circuit>()
        highestVoltages.forEach { (substation, highestVoltage) ->
            substation.circuits.forEach { circuit ->
                if (circuit !in processed) {
                    val circuitVoltage = findHighestVoltage(circuit)
                    // Only circuits below the substation's highest voltage start a loop, and the
                    // match is exact. Only then is the circuit processed, so a lower end substation
                    // met first leaves it to the higher one.
                    if (circuitVoltage != highestVoltage) {
                        processed.add(circuit)
                        createLoop(networkService, highestVoltages, substation, circuit, circuitVoltage, processed)
                    }
                }
            }
        }
    }

    /**
     * Voltage comes from the VoltageLevel containers of the container's equipment, so a substation
     * holding 132 kV and 33 kV levels yields 132000 if nominal voltages are in volts. A missing
     * base voltage counts as 0, and no voltage levels at all gives 0.
     */
    private fun findHighestVoltage(container: EquipmentContainer): Int =
        container.equipment.flatMap { it.containers }.filterIsInstance<VoltageLevel>().maxOfOrNull { it.baseVoltage?.nominalVoltage ?: 0 } ?: 0

    private fun createLoop(
        networkService: NetworkService,
        highestVoltages: Map<Substation, Int>,
        energisingSubstation: Substation,
        startCircuit: Circuit,
        traceVoltage: Int,
        processed: MutableSet<Circuit>
    ) {
        // The name starts with the substation that began the loop, and traced substations are
        // appended in visit order.
        val nameParts = mutableListOf(energisingSubstation.name)
        val energisingSubstations = mutableListOf(energisingSubstation)
        val substations = mutableListOf<Substation>()
        val circuits = mutableListOf<Circuit>()
        traceCircuit(highestVoltages, energisingSubstation, startCircuit, traceVoltage, processed, nameParts, energisingSubstations, substations, circuits)

        val loop = Loop().also {
            it.name = nameParts.joinToString("-")

            energisingSubstations.forEach { substation ->
                it.addEnergizingSubstation(substation)
                substation.addEnergizedLoop(it)
            }

            substations.forEach { substation ->
                it.addSubstation(substation)
                substation.addLoop(it)
            }

            circuits.forEach { circuit ->
                it.addCircuit(circuit)
                circuit.loop = it
            }
        }

        networkService.add(loop)
    }

    private fun traceCircuit(
        highestVoltages: Map<Substation, Int>,
        fromSubstation: Substation?,
        circuit: Circuit,
        traceVoltage: Int,
        processed: MutableSet<Circuit>,
        name: MutableList<String>,
        energisingSubstations: MutableList<Substation>,
        substations: MutableList<Substation>,
        circuits: MutableList<Circuit>
    ) {
        circuits.add(circuit)

        // For example, a 33 kV circuit from A (highest 132) to B (highest 33) passes through B,
        // while an end at C (highest 132) makes C energising and ends the path, giving the name
        // A-B-C. A substation missing from the map also counts as energising.
        circuit.endSubstations.filter { it != fromSubstation }.forEach { substation ->
            if (highestVoltages[substation] != traceVoltage) {
                name.add(substation.name)
                energisingSubstations.add(substation)
            } else {
                traceSubstation(highestVoltages, substation, traceVoltage, processed, name, energisingSubstations, substations, circuits)
            }
        }
    }

    private fun traceSubstation(
        highestVoltages: Map<Substation, Int>,
        substation: Substation,
        traceVoltage: Int,
        processed: MutableSet<Circuit>,
        name: MutableList<String>,
        energisingSubstations: MutableList<Substation>,
        substations: MutableList<Substation>,
        circuits: MutableList<Circuit>
    ) {
        substations.add(substation)
        name.add(substation.name)

        substation.circuits.forEach { circuit ->
            if ((findHighestVoltage(circuit) == traceVoltage) && processed.add(circuit)) {
                traceCircuit(highestVoltages, substation, circuit, traceVoltage, processed, name, energisingSubstations, substations, circuits)
            }
        }
    }

}
