// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.cim.iec61970.base.core

import java.util.UUID

/**
 * Any object of the network, keyed by its [mRID]; a blank mRID becomes a fresh UUID.
 */
abstract class IdentifiedObject(mRID: String = "") {

    val mRID: String = mRID.ifBlank { UUID.randomUUID().toString() }

    var name: String = ""
    var description: String = ""

    private val _names = mutableListOf<Name>()
    val names: List<Name> get() = _names

    fun addName(name: Name) {
        _names.add(name)
    }

}

class Name(val name: String, val type: NameType, val identifiedObject: IdentifiedObject)

class NameType(val name: String)

class BaseVoltage(mRID: String = "") : IdentifiedObject(mRID) {

    var nominalVoltage: Int = 0

}
