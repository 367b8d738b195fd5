/*
 * A TextureView that exposes its drawing Surface through an observable property and keeps video
 * scaled to the view. At construction it registers itself as its own surface-texture listener and
 * layout listener. A Surface wraps the texture while it exists and is released when it goes away.
 * Texture, layout and video size changes all lead to scaleVideoToView.
 */
package com.twilio.live.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.amazonaws.ivs.player.ViewUtil
import com.twilio.live.player.internal.PropertyObservable
import com.twilio.live.player.internal.runOrPost

open class PlayerView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : TextureView(context, attrs, defStyleAttr, defStyleRes),
    TextureView.SurfaceTextureListener,
    View.OnLayoutChangeListener {
    // Each assignment to surface goes through this object, which other module code can reach.
    internal val surfaceObservable: PropertyObservable<Surface?> = PropertyObservable(null)
    private var surface: Surface? by surfaceObservable
    private var videoSize: VideoDimensions = VideoDimensions(0, 0)
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    init {
        initialize()
    }

    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        surface = Surface(surfaceTexture)
    }

    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        scaleVideoToView()
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture, since nothing renders to
        // it afterwards.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // This defers scaling to a later turn of the message queue instead of running it inside
        // the layout callback.
        post { scaleVideoToView() }
    }

    internal fun updateVideoSize(updatedVideoSize: VideoDimensions) {
        mainThreadHandler.runOrPost {
            videoSize = updatedVideoSize
            scaleVideoToView()
        }
    }

    private fun initialize() {
        surfaceTextureListener = this
        addOnLayoutChangeListener(this)
    }

    private fun scaleVideoToView() {
        // videoSize starts at 0 by 0, so no transform is applied until updateVideoSize supplies a
        // positive width and height.
        if (videoSize.width > 0 && videoSize.height > 0) {
            ViewUtil.setTransform(this, videoSize.width, videoSize.height)
        }
    }
}
