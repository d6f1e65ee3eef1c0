package com.example.pressuresender

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

// Robolectric's SensorManager shadow stands in for the phone's barometer.
private val sensors get() = shadowOf(
    ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.SENSOR_SERVICE) as SensorManager
)

fun addBarometer(): Sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_PRESSURE).build().also { sensors.addSensor(it) }

fun Sensor.read(hpa: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(this, floatArrayOf(hpa)).build())
