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

    private var sceneLifecycle: Lifecycle? = null
    private var sessionConfiguration: ((Session, Config) -> Unit)? = null

    /** The lifecycle the scene would run on. */
    fun setLifecycle(lifecycle: Lifecycle) {
        sceneLifecycle = lifecycle
    }

    /** Kept to configure the session the scene would open. */
    fun configureSession(configuration: (Session, Config) -> Unit) {
        sessionConfiguration = configuration
    }
}
