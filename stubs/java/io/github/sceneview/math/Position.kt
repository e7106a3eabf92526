// Stand-in for SceneView's Position (io.github.sceneview.math), not the real thing: x, y, z in metres.
package io.github.sceneview.math

data class Position(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)
