package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.core.BaseVoltage
import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.wires.AcLineSegment
import com.ixrirel.evolve.cim.iec61970.base.wires.BusbarSection
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformer
import com.ixrirel.evolve.services.diagram.DiagramService
import com.ixrirel.evolve.services.network.NetworkService
import com.ixrirel.verifier.processors.VoltageLevel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Assigns base voltages to [VoltageLevel]s, and `ConductingEquipment` within them, using a variety of strategies.
 */
class VoltageLevelVoltageAssigner(
    private val endTerminalAssigner: EndTerminalAssigner = EndTerminalAssigner(),
    private val diagramStyleVoltageAssigner: DiagramStyleVoltageAssigner = DiagramStyleVoltageAssigner(),
    private val logger: Logger = LoggerFactory.getLogger(VoltageLevelVoltageAssigner::class.simpleName),
    val nominalVoltageLookup: (AcLineSegment) -> Int
) {

    /**
     * Kept between assign calls on the same instance.
     */
    private val baseVoltages = mutableMapOf<Int, BaseVoltage>()

    /**
     * Will assign base voltage to [VoltageLevel]s, and `ConductingEquipment` within them, using a variety of strategies.
     *
     * The approach will be broken down into the following phases, repeated until no further [VoltageLevel]s can be assigned:
     * - Find a voltage for the [VoltageLevel] based on a [PowerTransformer] that is connected to it. The [BaseVoltage] will be assigned to the [VoltageLevel]
     *   and all equipment in it
     * - Find a common voltage used by all the [PowerTransformer]s in the [VoltageLevel] and assign it to the [VoltageLevel] and all equipment in it
     * - Find a common voltage used by all the [AcLineSegment]s in the [VoltageLevel] and assign it to the [VoltageLevel] and all equipment in it
     *
     * Any failed [VoltageLevel]s will be reported via a warning to the logger.
     *
     * Nominal Voltage -> Base Voltage look up will be based upon the [baseVoltages] map.
     * When a new `BaseVoltage` is required for a [VoltageLevel], any existing base voltage matching the requires nominal Voltage will be used,
     * otherwise a new [BaseVoltage] will be created and added to the network via [networkService].
     *
     * [PowerTransformer]s in each assigned [VoltageLevel] are passed to the [endTerminalAssigner] with the assigned [BaseVoltage].
     *
     * [AcLineSegment]s and [BusbarSection]s in each assigned [VoltageLevel] are passed to the [diagramStyleVoltageAssigner] with the provided [diagramService].
     *
     * If [clearContainers] is set to true, each of the listed [voltageLevels] will be removed from the containers of its equipment and have
     * [VoltageLevel.clearEquipment] called for it.
     *
     * @param voltageLevels A collection of [VoltageLevel] to attempt to process.
     * @param clearContainers Specify if each [VoltageLevel] should be removed from the containers of its equipment and then cleared. Defaults to true.
     */
    fun assign(
        networkService: NetworkService,
        diagramService: DiagramService,
        voltageLevels: Iterable<VoltageLevel>,
        clearContainers: Boolean = true
    ) {
        // putIfAbsent keeps the first BaseVoltage seen for each nominal voltage, so existing
        // duplicates are not swapped.
        networkService.forEach<BaseVoltage> { baseVoltages.putIfAbsent(it.nominalVoltage, it) }

        var toProcess = voltageLevels.map(::VoltageLevelEquipmentTypes)
        var previousIterationCount = 0
        // Repeats until a pass of the line-voltage strategy assigns nothing. Input with no levels
        // never enters the loop, because both counts start at 0.
        while (previousIterationCount != toProcess.size) {
            // Each pass removes the levels it assigned; a pass that removes none ends this loop.
            while (previousIterationCount != toProcess.size) {
                previousIterationCount = toProcess.size
                toProcess = tryAssignVoltages(networkService, diagramService, toProcess) { findAttachedTransformerVoltage(it) }
            }

            // Reset needed: after the loop above, the count equals toProcess.size, so without the
            // reset this loop would never run.
            previousIterationCount = 0
            while (previousIterationCount != toProcess.size) {
                previousIterationCount = toProcess.size
                toProcess = tryAssignVoltages(networkService, diagramService, toProcess) { findCommonTransformerVoltage(it.transformers) }
            }

            toProcess = tryAssignVoltages(networkService, diagramService, toProcess) { findCommonLineVoltage(it.acLineSegments) }
        }

        if (toProcess.any()) {
            logger.warn("Failed to assign voltages for ${toProcess.size} voltage levels - Equipment missing voltages:")
            toProcess.forEach { logger.warn("    ${it.voltageLevel.equipment.map { eq -> eq.mRID }}") }
            logger.warn(
                "Please check that you have correctly assigned ratedU to all transformer ends in each level. If this has been done please make sure there is " +
                    "a common voltage between each transformer in each level."
            )
        }

        // Runs after assignment and the warnings, both of which read each level's equipment.
        if (clearContainers) {
            voltageLevels.forEach { vl ->
                vl.equipment.forEach { it.removeContainer(vl) }
                vl.clearEquipment()
            }

        }
    }

    private fun tryAssignVoltages(
        networkService: NetworkService,
        diagramService: DiagramService,
        voltageLevels: List<VoltageLevelEquipmentTypes>,
        baseVoltageAssigner: (VoltageLevelEquipmentTypes) -> Int?
    ): List<VoltageLevelEquipmentTypes> {
        // Levels with no voltage are returned, and the shrinking size is what ends the loops in
        // assign.
        val unprocessed = mutableListOf<VoltageLevelEquipmentTypes>()
        voltageLevels.forEach { voltageLevel ->
            baseVoltageAssigner(voltageLevel)?.let { voltage ->
                val baseVoltage = getOrCreateBaseVoltage(networkService, voltage)
                voltageLevel.voltageLevel.baseVoltage = baseVoltage
                // Transformers with ends are skipped here and get their voltage through
                // endTerminalAssigner instead. Transformers with zero ends are set directly, like
                // other equipment.
                voltageLevel.voltageLevel.equipment.filterIsInstance<ConductingEquipment>().filterNot { it is PowerTransformer && it.numEnds() != 0 }.forEach { it.baseVoltage = baseVoltage }
                voltageLevel.acLineSegments.forEach { diagramStyleVoltageAssigner.assign(diagramService, baseVoltage, it) }
                voltageLevel.busbarSections.forEach { diagramStyleVoltageAssigner.assign(diagramService, baseVoltage, it) }
                voltageLevel.transformers.forEach { endTerminalAssigner.assign(baseVoltage, it) }
            } ?: run {
                unprocessed.add(voltageLevel)
            }
        }
        return unprocessed
    }

    /**
     * Each transformer contributes the ratedU of its first end that connects, through a
     * connectivity node, to other equipment in this level. A transformer with no such end adds
     * nothing, so the count can't match and the result is null. Example: two transformers giving
     * 11000 and 11000 returns 11000; 11000 and 22000 returns null.
     */
    private fun findAttachedTransformerVoltage(voltageLevel: VoltageLevelEquipmentTypes): Int? =
        voltageLevel.transformers
            .mapNotNull { pt ->
                pt.ends
                    .filter { pte -> pte.terminal != null }
                    .firstOrNull { pte ->
                        pte.terminal?.connectivityNode?.terminals
                            ?.filterNot { t -> t == pte.terminal }
                            ?.any { t ->
                                t.conductingEquipment?.let(voltageLevel.voltageLevel.equipment::contains) == true
                            }
                            ?: false
                    }
                    ?.ratedU
            }
            .groupBy { it }
            .filterValues { it.size == voltageLevel.transformers.size }
            .takeIf { it.size == 1 }
            ?.keys?.first()

    /**
     * Uses only ends without a terminal. A voltage qualifies when it occurs as many times as there
     * are transformers, and exactly one may qualify. Example: three transformers, each with one
     * unterminated 11000 end, gives 11000. An empty set gives null.
     */
    private fun findCommonTransformerVoltage(transformers: Set<PowerTransformer>): Int? =
        transformers
            .flatMap { it.ends }
            .filter { it.terminal == null }
            .map { it.ratedU }
            .groupBy { it }
            .filterValues { it.size == transformers.size }
            .takeIf { it.size == 1 }
            ?.keys?.first()

    /**
     * All lines must map to a single nominal voltage. No lines gives an empty map and therefore
     * null.
     */
    private fun findCommonLineVoltage(acLineSegments: Set<AcLineSegment>): Int? =
        acLineSegments
            .map { nominalVoltageLookup(it) }
            .groupBy { it }
            .takeIf { it.size == 1 }
            ?.keys?.first()


    /**
     * A new BaseVoltage is added to the network only once per voltage; later levels reuse the
     * cached one.
     */
    private fun getOrCreateBaseVoltage(networkService: NetworkService, voltage: Int): BaseVoltage =
        baseVoltages.getOrPut(voltage) { BaseVoltage().apply { nominalVoltage = voltage }.also { networkService.add(it) } }

    private class VoltageLevelEquipmentTypes(
        val voltageLevel: VoltageLevel
    ) {
        val transformers = mutableSetOf<PowerTransformer>()
        val acLineSegments = mutableSetOf<AcLineSegment>()
        val busbarSections = mutableSetOf<BusbarSection>()

        /**
         * Transformers with zero ends are not tracked, so they are handled only as plain
         * equipment.
         */
        init {
            voltageLevel.equipment.forEach { equipment ->
                when (equipment) {
                    is PowerTransformer -> if (equipment.numEnds() > 0) transformers.add(equipment)
                    is AcLineSegment -> acLineSegments.add(equipment)
                    is BusbarSection -> busbarSections.add(equipment)
                }
            }
        }
    }

}
