/*
 * Sets the style of each diagram object of an identified object from its base voltage's nominal
 * voltage, using a table that maps voltages to style names.
 */
package com.ixrirel.verifier.processors.assigners

import com.ixrirel.evolve.cim.iec61970.base.core.BaseVoltage
import com.ixrirel.evolve.cim.iec61970.base.core.IdentifiedObject
import com.ixrirel.evolve.services.diagram.DiagramService

class DiagramStyleVoltageAssigner {

    private val stylesByVoltage: MutableMap<Int, String> = mutableMapOf(
        6600 to "CONDUCTOR_6600",
        11000 to "CONDUCTOR_11000",
        12700 to "CONDUCTOR_12700",
        22000 to "CONDUCTOR_22000",
        33000 to "CONDUCTOR_33000",
        66000 to "CONDUCTOR_66000",
        132000 to "CONDUCTOR_132000",
        220000 to "CONDUCTOR_220000",
        275000 to "CONDUCTOR_275000",
        500000 to "CONDUCTOR_500000",
    )

    fun assign(diagramService: DiagramService, baseVoltage: BaseVoltage, identifiedObject: IdentifiedObject) {
        // computeIfAbsent also stores the fallback, so an unlisted voltage such as 400 is added to
        // the map as CONDUCTOR_UNKNOWN and reused on later calls.
        val style = stylesByVoltage.computeIfAbsent(baseVoltage.nominalVoltage) { "CONDUCTOR_UNKNOWN" }
        diagramService.getDiagramObjects(identifiedObject.mRID).forEach {
            it.style = style
        }
    }

}
