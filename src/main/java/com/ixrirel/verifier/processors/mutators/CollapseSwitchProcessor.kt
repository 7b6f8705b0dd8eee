/*
 * Merges groups of same-type switches that sit side by side next to a wider neighbour terminal
 * into one switch carrying all their phases, then deletes the originals. process walks every
 * Switch and looks for a neighbour terminal on each side with getConnectedSourceTerminal. It
 * gathers sibling switch terminals at that node through addConnectedTerminals and
 * checkConnectedTerminal, and pairs each with its far end through addDestConnectedTerminals.
 * checkAndCreate then builds the replacement with createCollapsedSwitch. A shared processed set
 * records every consumed terminal and switch so later iterations skip them, and all removals wait
 * until the walk ends.
 */
package com.ixrirel.verifier.processors.mutators

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.IdentifiedObject
import com.ixrirel.evolve.cim.iec61970.base.core.Name
import com.ixrirel.evolve.cim.iec61970.base.core.NameType
import com.ixrirel.evolve.cim.iec61970.base.core.PhaseCode
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal
import com.ixrirel.evolve.cim.iec61970.base.wires.Breaker
import com.ixrirel.evolve.cim.iec61970.base.wires.Disconnector
import com.ixrirel.evolve.cim.iec61970.base.wires.Fuse
import com.ixrirel.evolve.cim.iec61970.base.wires.Jumper
import com.ixrirel.evolve.cim.iec61970.base.wires.LoadBreakSwitch
import com.ixrirel.evolve.cim.iec61970.base.wires.Recloser
import com.ixrirel.evolve.cim.iec61970.base.wires.SinglePhaseKind
import com.ixrirel.evolve.cim.iec61970.base.wires.Switch
import com.ixrirel.evolve.services.common.extensions.typeNameAndMRID
import com.ixrirel.evolve.services.network.NetworkService

/**
 * mridLookup names each replacement from the leading switch; by default a switch with mRID sw1
 * yields sw1-collapsed.
 */
class CollapseSwitchProcessor(
    private val networkService: NetworkService,
    private val mridLookup: (Switch) -> String = { it.mRID + "-collapsed" }
) {

    fun process() {
        // Collects the terminals and equipment folded into a replacement; everything in it is
        // removed from the network after the loop.
        val processed = mutableSetOf<IdentifiedObject>()
        networkService.listOf<Switch>().forEach { switch ->
            if ((processed.contains(switch)) || processed.containsAll(switch.terminals)) {
                switch.terminals.forEach { processed.add(it) }
            } else {
                // Switches with other than two terminals are left untouched.
                if (switch.numTerminals() == 2) {
                    val firstTerm = switch.terminals.first()
                    val secondTerm = switch.terminals.last()

                    // Candidates need fewer than three phases, the same phases on both ends and
                    // equipment on both terminals.
                    if (firstTerm.phases.numPhases() >= 3 || (firstTerm.phases != secondTerm.phases) || ((firstTerm.conductingEquipment == null) || (secondTerm.conductingEquipment == null))) {
                        return@forEach
                    }
                    // Each side looks for an unconsumed neighbour terminal on its own node.
                    val source = getConnectedSourceTerminal(firstTerm, processed)
                    val destination = getConnectedSourceTerminal(secondTerm, processed)
                    // With no neighbour on either side there is nothing to merge into.
                    if ((source == null) && (destination == null)) {
                        return@forEach
                    }

                    val sourceConnectedTerminals = mutableListOf<Terminal>()
                    val destConnectedTerminals = mutableListOf<Terminal>()
                    if (source != null) {
                        // Merging happens only when the switch is narrower than the neighbour,
                        // e.g. an A-phase fuse beside an ABC conductor terminal (1 < 3).
                        if ((firstTerm.hasLessPhases(source)) || (secondTerm.hasLessPhases(source))) {
                            addConnectedTerminals(firstTerm, source, sourceConnectedTerminals, processed)
                            addDestConnectedTerminals(sourceConnectedTerminals, destConnectedTerminals)
                            checkAndCreate(sourceConnectedTerminals, destConnectedTerminals, firstTerm, secondTerm, processed, source, destination, switch)
                        }
                    } else {
                        if (destination == null) {
                            return@forEach
                        }
                        if ((firstTerm.hasLessPhases(destination)) || (secondTerm.hasLessPhases(destination))) {
                            // Siblings are still gathered at the first terminal's node, but the
                            // lists and terminals are swapped, so the replacement's first terminal
                            // lands on the destination's node and its second on the first
                            // terminal's node.
                            addConnectedTerminals(firstTerm, null, sourceConnectedTerminals, processed)
                            addDestConnectedTerminals(sourceConnectedTerminals, destConnectedTerminals)
                            checkAndCreate(destConnectedTerminals, sourceConnectedTerminals, secondTerm, firstTerm, processed, destination, source, switch)
                        }
                    }
                }
            }
        }
        // Removing only after the walk keeps connectivity nodes intact while later switches are
        // examined; each terminal is detached from its node and its equipment removed before the
        // object itself.
        processed.forEach { processedObject ->
            if (processedObject is Terminal) {
                processedObject.connectivityNode?.removeTerminal(processedObject)
                processedObject.conductingEquipment?.let { switch ->
                    networkService.tryRemove(switch)
                }
            }
            networkService.tryRemove(processedObject)
        }
    }

    private fun Terminal.hasLessPhases(other: Terminal): Boolean = (this.phases.numPhases() < other.phases.numPhases())

    private fun checkAndCreate(
        sourceConnectedTerminals: MutableList<Terminal>,
        destConnectedTerminals: MutableList<Terminal>,
        firstTerm: Terminal,
        secondTerm: Terminal,
        processed: MutableSet<IdentifiedObject>,
        source: Terminal,
        destination: Terminal?,
        equipment: ConductingEquipment,
    ): Switch? {
        var newSwitch: Switch? = null
        // Because addDestConnectedTerminals adds one far end per gathered terminal, the size check
        // pairs near and far terminals; an empty group creates nothing and marks nothing.
        if ((sourceConnectedTerminals.isNotEmpty()) && (sourceConnectedTerminals.size == destConnectedTerminals.size)) {
            newSwitch = createCollapsedSwitch(sourceConnectedTerminals, firstTerm, secondTerm, source, destination)
            // The switch's own terminals and equipment are marked even if its terminal was not
            // gathered.
            processed.add(firstTerm)
            processed.add(secondTerm)
            processed.add(equipment)
            sourceConnectedTerminals.forEach { processed.add(it) }
            destConnectedTerminals.forEach { processed.add(it) }
        }
        return newSwitch
    }

    // True for an empty list, or when none of this equipment's terminals has exactly the phases of
    // a listed terminal, which keeps at most one switch per phase combination in a group.
    private fun ConductingEquipment.isDifferentPhase(connectedTerminals: List<Terminal>): Boolean {
        val connected = connectedTerminals.takeIf { it.isNotEmpty() }
        if (connected == null) {
            return true
        } else {
            return !this.terminals.any { fromTerm ->
                connected.any { it.phases == fromTerm.phases }
            }
        }
    }

    private fun addConnectedTerminals(
        switchTerminal: Terminal,
        source: Terminal?,
        switchTerminals: MutableList<Terminal>,
        alreadyProcessed: Set<IdentifiedObject>,
    ) {
        // A terminal without a node yields no siblings.
        switchTerminal.connectivityNode?.terminals?.let { cnTerminals ->
            // Prefer terminals whose mRID is derived from the switch's own equipment mRID.
            val filteredTerminals = cnTerminals.filter { it.mRID.startsWith(switchTerminal.conductingEquipment!!.mRID) }
            // A single name-matching terminal is not enough; the search then falls back to every
            // terminal on the node.
            if (filteredTerminals.size >= 2) {
                filteredTerminals.forEach { connectedTerm ->
                    checkConnectedTerminal(switchTerminal, source, connectedTerm, switchTerminals, alreadyProcessed)
                }
            } else {
                cnTerminals.forEach { connectedTerm ->
                    checkConnectedTerminal(switchTerminal, source, connectedTerm, switchTerminals, alreadyProcessed)
                }
            }
        }
    }

    private fun checkConnectedTerminal(
        switchTerminal: Terminal,
        source: Terminal?,
        connectedTerm: Terminal,
        switchTerminals: MutableList<Terminal>,
        alreadyProcessed: Set<IdentifiedObject>,
    ) {
        // The neighbour terminal is never grouped with the switches.
        if (connectedTerm == source) {
            return
        }

        // Terminals consumed by an earlier replacement are never grouped again.
        if (alreadyProcessed.contains(connectedTerm)) {
            return
        }

        // Terminals with three or more phases after dropping neutral, or with X or Y phases, are
        // rejected.
        if (connectedTerm.phases.withoutNeutral().numPhases() >= 3) {
            return
        } else {
            if (connectedTerm.phases.singlePhases.contains(SinglePhaseKind.X) || connectedTerm.phases.singlePhases.contains(SinglePhaseKind.Y)) {
                return
            }
        }

        val from = connectedTerm.conductingEquipment
        if ((from != null) && (from.isDifferentPhase(switchTerminals))) {
            // Only equipment of exactly the switch's runtime class is grouped, so a Fuse never
            // joins a Breaker group; the switch's own terminal passes this test and is usually
            // added too.
            if (from::class == switchTerminal.conductingEquipment!!::class) {
                switchTerminals.add(connectedTerm)
            }
        }
    }

    private fun addDestConnectedTerminals(sourceConnectedTerminals: List<Terminal>, destConnectedTerminals: MutableList<Terminal>) {
        // The first other terminal of each grouped switch is its far end; first throws
        // NoSuchElementException if the equipment has no other terminal.
        sourceConnectedTerminals.forEach { sourceTerminal ->
            destConnectedTerminals.add(sourceTerminal.conductingEquipment!!.terminals.first { terminal -> terminal != sourceTerminal })
        }
    }

    // Another multi-phase terminal (more than one phase excluding neutral) is tried first. The fallback
    // is another unconsumed terminal with identical phases.
    private fun getConnectedSourceTerminal(terminal: Terminal, processed: Set<IdentifiedObject>): Terminal? {
        // Prefer a multi-phase terminal, otherwise fall back to another terminal with matching phases.
        return terminal.connectivityNode?.terminals?.firstOrNull { !processed.contains(it) && it != terminal && it.phases.withoutNeutral().numPhases() > 1 }
            ?: terminal.connectivityNode?.terminals?.firstOrNull { !processed.contains(it) && it != terminal && (it.phases == terminal.phases) }
    }

    private fun createCollapsedSwitch(switchTerminals: List<Terminal>, firstTerm: Terminal, secondTerm: Terminal, source: Terminal, destination: Terminal?): Switch {
        // The leading terminal must belong to a Switch, otherwise the call throws before anything
        // is created.
        val ce = firstTerm.conductingEquipment as? Switch ?: throw IllegalArgumentException("Terminal ${firstTerm.typeNameAndMRID()} must be associated with a ConductingEquipment to be used for creating a collapsed Switch")
        val mRID = mridLookup(ce)
        // The replacement has the same concrete type as the leading switch; any other Switch
        // subtype throws.
        val collapsed = when (firstTerm.conductingEquipment) {
            is Fuse -> Fuse(mRID)
            is Disconnector -> Disconnector(mRID)
            is LoadBreakSwitch -> LoadBreakSwitch(mRID)
            is Breaker -> Breaker(mRID)
            is Recloser -> Recloser(mRID)
            is Jumper -> Jumper(mRID)
            else -> throw IllegalArgumentException("Unsupported Switch Type for collapsing: ${firstTerm.typeNameAndMRID()}")
        }

        val first = firstTerm.conductingEquipment ?: throw IllegalStateException("Missing ConductingEquipment for Terminal $firstTerm when creating a collapsed Switch")
        val rest = switchTerminals.filter { it != firstTerm }
        collapsed.name = first.name
        val nt = NameType("extra")
        // Names of the other grouped switches become Name entries of type extra, skipping null or
        // blank ones.
        rest.mapNotNull { it.conductingEquipment?.name }.forEach { s ->
            if (!s.isNullOrBlank()) {
                collapsed.addName(Name(s, nt, collapsed))
            }
        }
        val collapsedNT = NameType("collapsedMRIDs")
        // Every grouped switch mRID, the leading one included, is kept under collapsedMRIDs.
        switchTerminals.forEach { t ->
            t.conductingEquipment?.mRID?.let { collapsed.addName(Name(it, collapsedNT, collapsed)) }
        }
        // Descriptions come from the grouped terminals, not their switches, joined with the
        // default comma separator.
        collapsed.description = switchTerminals.filter { it.description.isNotBlank() }.joinToString { it.description }

        collapsed.baseVoltage = first.baseVoltage
        collapsed.location = first.location
        collapsed.inService = first.inService
        collapsed.normallyInService = first.normallyInService

        // Each grouped switch contributes the open and normally-open state for its own terminal's
        // phases; fuses on A, B and C give the set {A, B, C}, which becomes the phase code of both
        // new terminals.
        val collapsedPhases = mutableSetOf<SinglePhaseKind>()
        switchTerminals.forEach { t ->
            val s = t.conductingEquipment as Switch
            t.phases.singlePhases.forEach { spk ->
                collapsed.setNormallyOpen(s.isNormallyOpen(spk), spk)
                collapsed.setOpen(s.isOpen(spk), spk)
                collapsedPhases.add(spk)
            }
        }

        val pc = PhaseCode.fromSinglePhases(collapsedPhases)
        // Containers, restrictions, feeders and usage points come from the leading switch only.
        first.containers.forEach { collapsed.addContainer(it) }
        first.operationalRestrictions.forEach { collapsed.addOperationalRestriction(it) }
        first.currentFeeders.forEach { collapsed.addCurrentFeeder(it) }
        first.usagePoints.forEach { collapsed.addUsagePoint(it) }

        // The first terminal sits on the source node and takes its sequence number and traced
        // phases from the first grouped terminal, copied only for that terminal's own phases.
        Terminal("${collapsed.mRID}-t1").also {
            it.phases = pc
            it.connectivityNode = source.connectivityNode
            it.conductingEquipment = collapsed
            it.sequenceNumber = switchTerminals.first().sequenceNumber
            switchTerminals.first().phases.singlePhases.forEach { spk ->
                it.tracedPhases.current[spk] = switchTerminals.first().tracedPhases.current[spk]
                it.tracedPhases.normal[spk] = switchTerminals.first().tracedPhases.normal[spk]
            }
            // Linking to the node, the service and the switch makes the terminal reachable from
            // both the topology and the equipment.
            it.connectivityNode?.addTerminal(it)
            networkService.add(it)
            collapsed.addTerminal(it)
        }

        Terminal("${collapsed.mRID}-t2").also {
            it.phases = pc
            // Without a destination the second terminal reuses secondTerm's node.
            it.connectivityNode = destination?.connectivityNode ?: secondTerm.connectivityNode
            it.conductingEquipment = collapsed
            // If the first new terminal already holds secondTerm's number, e.g. both are 2, the
            // second takes firstTerm's number instead, such as 1.
            it.sequenceNumber = if (collapsed.getTerminal(secondTerm.sequenceNumber) != null) firstTerm.sequenceNumber else secondTerm.sequenceNumber
            // Traced phases come from secondTerm alone, for its own phases only.
            secondTerm.phases.singlePhases.forEach {spk ->
                it.tracedPhases.current[spk] = secondTerm.tracedPhases.current[spk]
                it.tracedPhases.normal[spk] = secondTerm.tracedPhases.normal[spk]
            }
            it.connectivityNode?.addTerminal(it)
            networkService.add(it)
            collapsed.addTerminal(it)
        }

        // The replacement is registered only after both terminals are attached.
        networkService.tryAdd(collapsed)
        return collapsed
    }

}
