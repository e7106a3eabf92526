// Stand-in for SceneView's Node (io.github.sceneview), not the real thing: holds a position, renders
// nothing.
package io.github.sceneview.node

import io.github.sceneview.math.Position

open class Node {
    var position = Position()
}
