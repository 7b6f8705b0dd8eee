package com.ixrirel.verifier.example

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.core.ConnectivityNode
import com.ixrirel.evolve.cim.iec61970.base.core.EquipmentContainer
import com.ixrirel.evolve.cim.iec61970.base.core.PhaseCode
import com.ixrirel.evolve.cim.iec61970.base.core.Terminal
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformer
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformerEnd
import com.ixrirel.evolve.services.network.NetworkService

/**
 * Builds small networks for the example and the tests: equipment is joined through connectivity nodes named by mRID.
 */
class NetworkBuilder(val networkService: NetworkService = NetworkService()) {

    /**
     * Adds [equipment] with one terminal of [phases] on each of the named nodes, in order, and puts it in [container].
     */
    fun <T : ConductingEquipment> add(equipment: T, vararg nodeMRIDs: String, phases: PhaseCode = PhaseCode.ABC, container: EquipmentContainer? = null): T {
        nodeMRIDs.forEachIndexed { index, nodeMRID ->
            val node = networkService.sequenceOf<ConnectivityNode>().firstOrNull { it.mRID == nodeMRID }
                ?: ConnectivityNode(nodeMRID).also { networkService.add(it) }
            Terminal("${equipment.mRID}-t${index + 1}").also {
                it.conductingEquipment = equipment
                it.connectivityNode = node
                it.phases = phases
                it.sequenceNumber = index + 1
                node.addTerminal(it)
                equipment.addTerminal(it)
                networkService.add(it)
            }
        }
        container?.also {
            it.addEquipment(equipment)
            equipment.addContainer(it)
        }
        networkService.add(equipment)
        return equipment
    }

    /**
     * Adds a transformer with one end for each of [ratedUs], and a terminal on each of the named nodes.
     */
    fun transformer(mRID: String, ratedUs: List<Int>, vararg nodeMRIDs: String, container: EquipmentContainer? = null): PowerTransformer =
        add(PowerTransformer(mRID), *nodeMRIDs, container = container).also { pt ->
            ratedUs.forEach { pt.addEnd(PowerTransformerEnd().apply { ratedU = it }) }
        }

}
