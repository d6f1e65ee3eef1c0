/*
 * Shows the live reading of the device's pressure sensor and lets the user start or stop
 * PressureService or send one reading at once. MainActivity listens to the sensor only between
 * onResume and onPause, and each event writes into Compose state. Because setContent reads that
 * state, AppScreen recomposes with every new value. The running flag is re-read from
 * PressureService.running on every resume, since the service may have changed state while the
 * activity was in the background.
 */
package com.example.pressuresender

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: the caller supplies every value and handles every click. When
 * hasSensor is false, the error-colored warning is shown and both buttons are disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScreen(
    currentPressure: Float?,
    isServiceRunning: Boolean,
    hasSensor: Boolean,
    onToggleService: () -> Unit,
    onManualSend: () -> Unit,
    onOpenSettings: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("気圧センサー送信") },
                actions = {
                    TextButton(onClick = onOpenSettings) { Text("設定") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // センサー非搭載の場合の警告
            if (!hasSensor) {
                Text(
                    text = "この端末には気圧センサーが搭載されていません",
                    color = MaterialTheme.colorScheme.error
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            Text("現在の気圧", fontSize = 16.sp)
            Spacer(modifier = Modifier.height(8.dp))
            // A null reading shows the waiting text. Any other reading is formatted to two
            // decimals in the default locale, for example 1013.254f becomes "1013.25 hPa".
            Text(
                text = if (currentPressure != null) {
                    "%.2f hPa".format(currentPressure)
                } else {
                    "計測待機中..."
                },
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The same button starts or stops the service, and its label follows isServiceRunning.
            Button(
                onClick = onToggleService,
                modifier = Modifier.fillMaxWidth(),
                enabled = hasSensor
            ) {
                Text(if (isServiceRunning) "計測・送信を停止" else "計測・送信を開始")
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Asks for one immediate send of the reading currently on screen, through
            // onManualSend.
            OutlinedButton(
                onClick = onManualSend,
                modifier = Modifier.fillMaxWidth(),
                enabled = hasSensor
            ) {
                Text("今すぐ1回送信")
            }
        }
    }
}

class MainActivity : ComponentActivity(), SensorEventListener {
    /**
     * Stays null until the first sensor event arrives. Because it is Compose state, each write
     * recomposes the screen.
     */
    private val pressure = mutableStateOf<Float?>(null)
    /**
     * Mirrors whether PressureService is running, so the toggle button can pick its label and
     * action.
     */
    private val running = mutableStateOf(false)
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    /**
     * Null when the device has no pressure sensor. Being lazy, it is resolved on first access,
     * after the activity has a context.
     */
    private val sensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The toggle flips running immediately instead of waiting for the service to confirm.
            // The next onResume overwrites that guess with PressureService.running. A manual send
            // does nothing until a reading exists.
            AppScreen(
                currentPressure = pressure.value,
                isServiceRunning = running.value,
                hasSensor = sensor != null,
                onToggleService = {
                    val service = Intent(this, PressureService::class.java)
                    if (running.value) stopService(service) else startForegroundService(service)
                    running.value = !running.value
                },
                onManualSend = { pressure.value?.let { PressureService.send(this, it) } },
                onOpenSettings = { startActivity(Intent(this, SettingsActivity::class.java)) }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the flag, because the service may have been started or stopped while this
        // activity was paused.
        running.value = PressureService.running
        // Registers only when a sensor exists, so a device without one never gets a listener.
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    override fun onPause() {
        super.onPause()
        // Stops sensor updates while the activity is not in the foreground. This pairs with the
        // registration in onResume.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // For TYPE_PRESSURE, values[0] is the atmospheric pressure in hPa.
        pressure.value = event.values[0]
    }

    /**
     * Accuracy changes are ignored, and readings are shown whatever their accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
