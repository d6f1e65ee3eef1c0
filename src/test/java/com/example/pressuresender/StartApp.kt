/*
 * Provides the helpers the tests share, built on Robolectric's SensorManager shadow, and a
 * runnable test that prints the launched screen's semantics tree.
 */
package com.example.pressuresender

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

// Robolectric's SensorManager shadow stands in for the phone's barometer.
val app get() = ApplicationProvider.getApplicationContext<Application>()
private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
/**
 * Registering the sensor with the shadow lets getDefaultSensor(TYPE_PRESSURE) return it in both
 * the activity and the service.
 */
fun addBarometer(): Sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_PRESSURE).build().also { sensors.addSensor(it) }
/**
 * The event goes to every registered listener, with values[0] set to hpa.
 */
fun Sensor.read(hpa: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(this, floatArrayOf(hpa)).build())
/**
 * Starts the package's launcher activity through its launch intent, the same way a home screen
 * would.
 */
fun launchApp() = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName))

// The start: prints the launched app's screen, after a reading of -Dhpa if given.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val barometer = addBarometer()
        launchApp()
        // The reading is sent after launch so the printed tree shows it, and a value that does not
        // parse as a number throws.
        System.getProperty("hpa")?.let { barometer.read(it.toFloat()) }
        println(rule.onRoot().printToString())
    }
}
