package com.talvezo.vioozersdk.live

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The device heading from the rotation vector sensor, with the raw rotation vector and the
 * magnetometer values. onChange runs on the main thread after each reading.
 */
class OrientationProvider private constructor(
    private val sensorManager: SensorManager,
    private val rotationSensor: Sensor,
    private val onChange: () -> Unit
) : SensorEventListener {

    /** Heading in degrees, 0..360 clockwise from north. */
    var orientation: Float? = null
        private set
    var rawRotationData: FloatArray? = null
        private set
    var compassValues: FloatArray? = null
        private set
    private var rotationAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    /** True while the rotation sensor reports at least medium accuracy. */
    val isRotationStable: Boolean
        get() = rotationAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM

    fun start() {
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            compassValues = event.values.copyOf(3)
        } else {
            val matrix = FloatArray(9)
            val angles = FloatArray(3)
            SensorManager.getRotationMatrixFromVector(matrix, event.values)
            SensorManager.getOrientation(matrix, angles)
            orientation = (Math.toDegrees(angles[0].toDouble()).toFloat() + 360f) % 360f
            rawRotationData = event.values.copyOf(4)
            rotationAccuracy = event.accuracy
        }
        onChange()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor == rotationSensor) rotationAccuracy = accuracy
    }

    companion object {
        /** Null when the device has no rotation vector sensor. */
        fun create(context: Context, onChange: () -> Unit): OrientationProvider? {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                OrientationProvider(sensorManager, it, onChange)
            }
        }
    }
}
