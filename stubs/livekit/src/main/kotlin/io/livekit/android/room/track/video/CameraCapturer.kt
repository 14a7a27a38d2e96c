// Stand-in for LiveKit's Android SDK, for running the app on a JVM.
package io.livekit.android.room.track.video

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.FrameSource
import java.util.concurrent.CopyOnWriteArraySet
import livekit.org.webrtc.CameraEnumerator
import livekit.org.webrtc.CameraVideoCapturer

/**
 * createCameraEnumerator always gives the Camera2 enumerator in this stub, while LiveKit falls
 * back to a Camera1 enumerator where Camera2 is not supported.
 */
object CameraCapturerUtils {
    /** The device's cameras, as CameraManager lists them. */
    fun createCameraEnumerator(context: Context): CameraEnumerator = Camera2Enumerator(context)
}

/** A stand-in camera: it opens no camera device, it makes blank frames (see [FrameSource]). */
class CameraCapturerWithSize internal constructor(
    private val frames: FrameSource,
    private val cameras: CameraEnumerator,
    deviceName: String,
) : CameraVideoCapturer {
    val cameraEventsDispatchHandler = CameraEventsDispatchHandler()

    init {
        frames.events = cameraEventsDispatchHandler
        frames.deviceName = deviceName
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = frames.format(width, height, framerate)

    internal fun switchTo(position: CameraPosition): Boolean {
        frames.deviceName = cameras.find(position) ?: return false
        frames.reopen()
        return true
    }
}

/** Passes a camera's events on to every registered handler. */
class CameraEventsDispatchHandler internal constructor() : CameraVideoCapturer.CameraEventsHandler {
    private val handlers = CopyOnWriteArraySet<CameraVideoCapturer.CameraEventsHandler>()

    fun registerHandler(handler: CameraVideoCapturer.CameraEventsHandler) {
        handlers += handler
    }

    fun unregisterHandler(handler: CameraVideoCapturer.CameraEventsHandler) {
        handlers -= handler
    }

    override fun onCameraError(errorDescription: String?) = handlers.forEach { it.onCameraError(errorDescription) }
    override fun onCameraDisconnected() = handlers.forEach { it.onCameraDisconnected() }
    override fun onCameraFreezed(errorDescription: String?) = handlers.forEach { it.onCameraFreezed(errorDescription) }
    override fun onCameraOpening(cameraName: String?) = handlers.forEach { it.onCameraOpening(cameraName) }
    override fun onFirstFrameAvailable() = handlers.forEach { it.onFirstFrameAvailable() }
    override fun onCameraClosed() = handlers.forEach { it.onCameraClosed() }
}

internal class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val manager = checkNotNull(context.getSystemService(CameraManager::class.java))

    /**
     * A CameraManager failure propagates from here, while WebRTC's Camera2Enumerator catches it
     * and returns no device names.
     */
    override val deviceNames: Array<String> get() = manager.cameraIdList

    override fun isFrontFacing(deviceName: String) = facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT

    override fun isBackFacing(deviceName: String) = facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK

    private fun facing(deviceName: String) = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING)
}

internal fun CameraEnumerator.find(position: CameraPosition): String? = deviceNames.firstOrNull {
    if (position == CameraPosition.FRONT) isFrontFacing(it) else isBackFacing(it)
}
