/*
 * Equipment container that also holds an optional base voltage, null until a caller assigns one.
 */
package com.ixrirel.verifier.processors

import com.ixrirel.evolve.cim.iec61970.base.core.BaseVoltage
import com.ixrirel.evolve.cim.iec61970.base.core.EquipmentContainer

class VoltageLevel @JvmOverloads constructor(mRID: String = "") : EquipmentContainer(mRID) {

    var baseVoltage: BaseVoltage? = null

}
