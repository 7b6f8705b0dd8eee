// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.services.common.extensions

import com.ixrirel.evolve.cim.iec61970.base.core.IdentifiedObject

fun IdentifiedObject.typeNameAndMRID(): String = "${this::class.simpleName} $mRID"
