package com.ixrirel.verifier.processors

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.services.network.NetworkService

/**
 * Helper class to allow the removal "tapping" points in the network.
 */
class DisconnectHelper {

    /**
     * Disconnect the given [conductingEquipment] from the network doing the appropriate actions to either bridge the connectivity
     * to maintain islands that are no longer connected, or to remove dangling ac line segments that are no longer part of the
     * network.
     *
     * @param networkService The network service to check the connectivity in.
     * @param conductingEquipment The piece of conducting equipment to disconnect.
     */
    fun disconnect(networkService: NetworkService, conductingEquipment: ConductingEquipment) {
        // Terminals with no connectivity node are skipped. Where the node joins exactly two
        // terminals, the whole node is disconnected by its mRID; otherwise only this terminal is
        // detached, leaving the other connections on the node.
        conductingEquipment.terminals.forEach { terminal ->
            terminal.connectivityNode?.also { node ->
                when {
                    // We would be part of a dangling ac line segment
                    node.numTerminals() == 2 -> networkService.disconnect(node.mRID)
                    else -> networkService.disconnect(terminal)
                }
            }
        }
    }

}
