package com.talvezo.vioozersdk.live

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import androidx.core.content.FileProvider
import com.app.vioozerapp.BuildConfig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** What the tests and the start give the host (Robolectric) as the device the app runs on. */
object FakeDevice {

    /**
     * Gives CameraX what Robolectric can fake: a back and a front camera (they deliver no frames) and
     * an AVC and an AAC encoder. Video use cases can only be bound while the screen is stopped:
     * attaching them to a started camera needs OpenGL, which Robolectric lacks (GLUtils fails to initialize).
     */
    fun addCameras(context: Context) {
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val map = StreamConfigurationMapBuilder.newBuilder()
            // HAL formats BLOB (JPEG), IMPLEMENTATION_DEFINED and YUV_420_888
            for (format in 0x21..0x23) for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(320, 240))) map.addOutputSize(format, size)
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            }
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        }
        for ((format, profile) in listOf(
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080) to 1,
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1) to 2
        )) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { this.profile = profile; level = 0x800 }))
                .apply { if (profile == 1) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }.build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(format.getString(MediaFormat.KEY_MIME))
                .setIsEncoder(true).setCapabilities(caps).build())
        }
    }

    /** Robolectric starts no manifest provider; starting it drops the roots that FileProvider keeps
     *  statically from an earlier test's folders. */
    fun startFileProvider() {
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().also {
            it.authority = BuildConfig.APPLICATION_ID + ".balcony.fileprovider"; it.grantUriPermissions = true })
    }

    /** The device has the ARCore APK, so ARCore's install check answers INSTALLED. */
    fun installArCore(context: Context) = shadowOf(context.packageManager).installPackage(
        PackageInfo().apply { packageName = "com.google.ar.core"; longVersionCode = 261960000L })
}
