// Stand-in for SceneView's AnchorNode (io.github.sceneview), not the real thing: a node on an ARCore
// anchor, renders nothing.
package io.github.sceneview.ar.node

import com.google.ar.core.Anchor
import io.github.sceneview.node.Node

class AnchorNode(val anchor: Anchor) : Node()
