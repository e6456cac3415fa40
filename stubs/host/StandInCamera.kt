// Stand-in for the device's camera: CameraView runs as served, but Robolectric has no camera to record from, so a
// take is a real clip of the asked length (audio as set on the view) made by the host's ffmpeg, handed back through
// the view's own callbacks. Registered as a shadow: @Config(shadows = [StandInCamera::class]).
package host

import android.os.Handler
import android.os.Looper
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.engine.CameraEngine
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup
import java.io.File

@Implements(CameraView::class)
class StandInCamera : ShadowViewGroup() {
    @RealObject
    lateinit var view: CameraView
    private var taking = false

    @Implementation
    fun isTakingVideo() = taking

    @Implementation
    fun takeVideo(file: File, durationMillis: Int) {
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }
            .get(view) as CameraEngine.Callback
        taking = true
        callbacks.dispatchOnVideoRecordingStart()
        Clips.make(file, durationMillis / 1000.0, audio = view.audio == Audio.ON)
        val stub = VideoResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            .apply { this.file = file; maxDuration = durationMillis; rotation = 0 } // a phone held upright, as many devices report it
        Handler(Looper.getMainLooper()).postDelayed({
            taking = false
            callbacks.dispatchOnVideoTaken(stub)
        }, durationMillis.toLong())
    }
}
