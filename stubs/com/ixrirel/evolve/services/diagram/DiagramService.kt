// Stand-in for the com.ixrirel.evolve network model library, written from this project's calls.
package com.ixrirel.evolve.services.diagram

class DiagramObject(val identifiedObjectMRID: String, var style: String? = null)

class DiagramService {

    private val diagramObjects = mutableListOf<DiagramObject>()

    fun add(diagramObject: DiagramObject): Boolean = diagramObjects.add(diagramObject)

    fun getDiagramObjects(mRID: String): List<DiagramObject> = diagramObjects.filter { it.identifiedObjectMRID == mRID }

    fun remove(diagramObject: DiagramObject): Boolean = diagramObjects.remove(diagramObject)

}
