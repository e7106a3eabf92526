// Stand-in for SceneView's ARSceneView (io.github.sceneview), not the real thing: a plain FrameLayout
// that renders nothing and opens no ARCore session (ARCore's Session can't be created on this host,
// so session stays null).
package io.github.sceneview.ar

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import com.google.ar.core.Config
import com.google.ar.core.Session

class ARSceneView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val session: Session? = null

    /** The scene would run on this lifecycle; the stand-in renders nothing. */
    fun setLifecycle(lifecycle: Lifecycle) {}

    /** Would configure the session the scene opens; the stand-in opens none. */
    fun configureSession(configuration: (Session, Config) -> Unit) {}
}
