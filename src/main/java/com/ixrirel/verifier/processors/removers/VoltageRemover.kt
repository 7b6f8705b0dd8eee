/*
 * Removes equipment in a voltage band, plus equipment with no base voltage, from a network and its
 * diagrams. remove first collects the whole set, then detaches and deletes each item, then deletes
 * circuits and loops left empty. The container cleanup per item must run first, since
 * cleanupHierarchy counts what each circuit still holds.
 */
package com.ixrirel.verifier.processors.removers

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformer
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Circuit
import com.ixrirel.evolve.cim.iec61970.infiec61970.feeder.Loop
import com.ixrirel.evolve.services.diagram.DiagramService
import com.ixrirel.evolve.services.network.NetworkService
import com.ixrirel.verifier.processors.DisconnectHelper
import com.ixrirel.verifier.processors.VoltageLevel

class VoltageRemover(
    val minVoltage: Int,
    val maxVoltage: Int,
    private val disconnectHelper: DisconnectHelper = DisconnectHelper()
) {
    fun remove(networkService: NetworkService, diagramService: DiagramService, voltageLevels: Iterable<VoltageLevel>) {
        findRemovable(networkService).forEach { remove(networkService, diagramService, it) }
        cleanupHierarchy(networkService)
        // Each listed voltage level is dropped from the container list of its own equipment,
        // whether or not that equipment was removed.
        voltageLevels.forEach { voltageLevel -> voltageLevel.equipment.forEach { it.removeContainer(voltageLevel) } }
    }

    private fun findRemovable(networkService: NetworkService): Set<ConductingEquipment> {
        val toRemove = mutableSetOf<ConductingEquipment>()

        networkService.sequenceOf<ConductingEquipment>().forEach { eq ->
            when {
                // A transformer with ends is judged only by its ends' rated voltages; one with no
                // ends falls through to the base voltage test.
                eq is PowerTransformer && eq.numEnds() > 0 -> {
                    // Elvis binds tighter than in, so a missing ratedU counts as 0, and the range
                    // excludes maxVoltage: with 1000 until 22000, 11000 matches but 22000 does
                    // not.
                    if (eq.ends.all { it.ratedU ?: 0 in minVoltage until maxVoltage }) {
                        toRemove.add(eq)
                        // Neighbours go too, whatever their own voltage; connections with no far
                        // end are skipped.
                        toRemove.addAll(NetworkService.connectedEquipment(eq).mapNotNull { it.to })
                    }
                }
                // Equipment without a known base voltage is removed as well.
                eq.baseVoltageValue in minVoltage until maxVoltage || eq.baseVoltageValue <= 0 -> toRemove.add(eq)
            }
        }

        return toRemove
    }

    private fun remove(networkService: NetworkService, diagramService: DiagramService, equipment: ConductingEquipment) {
        disconnectHelper.disconnect(networkService, equipment)
        networkService.tryRemove(equipment)
        equipment.terminals.forEach { networkService.tryRemove(it) }

        equipment.usagePoints.forEach { it.removeEquipment(equipment) }

        equipment.operationalRestrictions.forEach {
            it.removeEquipment(equipment)
            // A restriction is deleted only once it has no equipment left.
            if (it.numEquipment() == 0)
                networkService.tryRemove(it)
        }

        equipment.containers.forEach {
            it.removeEquipment(equipment)
            // Circuits also hold the equipment's terminals as end terminals, so those are dropped
            // as well.
            if (it is Circuit) equipment.terminals.forEach(it::removeEndTerminal)
        }

        if (equipment is PowerTransformer) equipment.ends.forEach { networkService.tryRemove(it) }

        diagramService.getDiagramObjects(equipment.mRID).forEach { diagramService.remove(it) }
    }

    private fun cleanupHierarchy(networkService: NetworkService) {
        // toList snapshots the matches before anything is removed from the service.
        networkService.sequenceOf<Circuit>().filter { it.numEquipment() == 0 }.toList().forEach {
            it.loop?.removeCircuit(it)
            it.endSubstations.forEach { sub -> sub.removeCircuit(it) }
            networkService.remove(it)
        }

        // Runs after circuit removal so loops emptied by it are caught.
        networkService.sequenceOf<Loop>().filter { it.numCircuits() == 0 }.toList().forEach {
            it.substations.forEach { sub -> sub.removeLoop(it) }
            it.energizingSubstations.forEach { sub -> sub.removeEnergizedLoop(it) }
            networkService.remove(it)
        }
    }
}
