/*
 * Partitions the network's conducting equipment into voltage levels, with power transformers as
 * the boundaries between them. Non-transformer equipment goes into a mutable working set, each
 * group traced from a starting element becomes a new VoltageLevel, and tracing removes grouped
 * equipment from that set.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformer
import com.ixrirel.evolve.services.network.NetworkService
import com.ixrirel.evolve.services.network.tracing.Tracing
import com.ixrirel.evolve.services.network.tracing.traversals.BasicTraversal
import com.ixrirel.verifier.extensions.takeUntilEmpty
import com.ixrirel.verifier.processors.VoltageLevel

class VoltageLevelAssigner {

    fun assign(voltageLevels: MutableMap<String, VoltageLevel>, networkService: NetworkService) {
        val vls = mutableListOf<VoltageLevel>()
        networkService.sequenceOf(ConductingEquipment::class)
            .filter { it !is PowerTransformer }
            .toMutableSet()
            .takeUntilEmpty { nonTxConductingEquipment, conductingEquipment ->
                vls.add(createVoltageLevel(voltageLevels, nonTxConductingEquipment, conductingEquipment))
            }
        voltageLevels.putAll(vls.associateBy { it.mRID })
    }

    private fun createVoltageLevel(
        voltageLevels: MutableMap<String, VoltageLevel>,
        conductingEquipmentSet: MutableSet<ConductingEquipment>,
        conductingEquipment: ConductingEquipment
    ): VoltageLevel {
        // Each new VoltageLevel is keyed by its mRID as soon as it is created, before tracing
        // fills it.
        val voltageLevel = VoltageLevel().also { voltageLevels[it.mRID] = it }

        createTraversal(voltageLevel, conductingEquipmentSet).run(conductingEquipment)

        return voltageLevel
    }

    /**
     * Visited equipment is linked both ways, with the level holding it and the level added as its
     * container, and it is dropped from the working set.
     */
    private fun createTraversal(
        voltageLevel: VoltageLevel,
        conductingEquipmentSet: MutableSet<ConductingEquipment>
    ): BasicTraversal<ConductingEquipment> =
        Tracing.normalConnectedEquipmentTrace()
            .addStopCondition { it is PowerTransformer }
            .addStepAction { ce, _ -> voltageLevel.addEquipment(ce) }
            .addStepAction { ce, _ -> ce.addContainer(voltageLevel) }
            .addStepAction { ce, _ -> conductingEquipmentSet.remove(ce) }

}
