// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.services.network.tracing

import com.ixrirel.evolve.cim.iec61970.base.core.ConductingEquipment
import com.ixrirel.evolve.cim.iec61970.base.wires.Switch
import com.ixrirel.evolve.services.network.NetworkService
import com.ixrirel.evolve.services.network.tracing.traversals.BasicTraversal

object Tracing {

    /**
     * Goes from equipment to the equipment connected to it, and not past a switch that is normally open.
     */
    fun normalConnectedEquipmentTrace(): BasicTraversal<ConductingEquipment> = BasicTraversal { equipment ->
        if (equipment is Switch && equipment.isNormallyOpen())
            emptyList()
        else
            NetworkService.connectedEquipment(equipment).mapNotNull { it.to }
    }

}
