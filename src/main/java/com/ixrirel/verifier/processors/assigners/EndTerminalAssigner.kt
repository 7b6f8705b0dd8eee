/*
 * Binds an unassigned transformer end rated at the given base voltage to a free transformer
 * terminal. Only the first such end is tried, and a terminal qualifies when something connected to
 * it sits at that base voltage.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.core.BaseVoltage
import com.ixrirel.evolve.cim.iec61970.base.wires.PowerTransformer
import com.ixrirel.evolve.services.network.NetworkService

class EndTerminalAssigner {

    fun assign(baseVoltage: BaseVoltage, powerTransformer: PowerTransformer) {
        val usedTerminals = powerTransformer.ends.mapNotNull { it.terminal }.toSet()
        val availableTerminals = powerTransformer.terminals.filterNot { it in usedTerminals }.toSet()

        powerTransformer.ends
            .filter { it.terminal == null }
            .firstOrNull { it.ratedU == baseVoltage.nominalVoltage }
            ?.apply {
                // With no qualifying terminal, the return leaves assign and the end keeps a null
                // terminal.
                terminal = availableTerminals.firstOrNull { terminal ->
                    NetworkService.connectedTerminals(terminal).any { it.to?.baseVoltage == baseVoltage }
                } ?: return
            }
    }

}
