/*
 * Keeps the newest barometer reading and POSTs it as JSON to the saved URL on a repeating timer.
 * onCreate shows the foreground notification, subscribes to the default pressure sensor and calls
 * run() once, so the first send comes one interval after start. From then on run() sends the
 * current value and posts itself again on the main-looper handler. send() builds the body and
 * makes the request on a new thread. onDestroy removes the pending run and the sensor listener,
 * and the companion's running flag is true only between onCreate and onDestroy.
 */
package com.example.pressuresender

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.time.OffsetDateTime

/** Foreground service: sends the latest barometer reading every saved interval, in seconds. */
class PressureService : Service(), SensorEventListener, Runnable {

    /**
     * The handler runs on the main looper, so run() executes on the main thread and sensor events,
     * which arrive without a handler, are delivered there as well.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This stays null until the first sensor event, and until then run() only reschedules itself.
     */
    private var latest: Float? = null
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        // The notification uses TAG as its channel id, so the channel must be created first.
        startForeground(1, Notification.Builder(this, TAG).setSmallIcon(android.R.drawable.stat_notify_sync).build())
        // Without a pressure sensor nothing is registered, latest stays null and the timer keeps
        // running without sending anything.
        sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        run() // no reading yet: only schedules the first send
        running = true
    }

    override fun run() {
        latest?.let { send(this, it) }
        // The interval is read again on each pass, so a changed setting applies from the next
        // delay; for example 5 seconds gives 5000 ms.
        handler.postDelayed(this, PrefsManager.getInterval(this) * 1000)
    }

    override fun onDestroy() {
        // This removes the pending run, so no send happens after destroy and the handler drops its
        // reference to the service.
        handler.removeCallbacks(this)
        sensorManager.unregisterListener(this)
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    override fun onSensorChanged(event: SensorEvent) {
        // For TYPE_PRESSURE sensors, values[0] is the pressure in hPa, and only the newest value
        // is kept.
        latest = event.values[0]
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val TAG = "PressureService"

        /**
         * Set in onCreate and cleared in onDestroy.
         */
        var running = false

        // Off the main thread; a failure is only logged.
        fun send(context: Context, hpa: Float) = Thread {
            try {
                // source_ip is the first non-loopback IPv4 address across all interfaces, or an
                // empty string if there is none.
                val body = JSONObject().put("pressure_hpa", hpa)
                    .put("timestamp", OffsetDateTime.now().toString())
                    .put("device_name", Build.MODEL)
                    .put("source_ip", NetworkInterface.getNetworkInterfaces().asSequence()
                        .flatMap { it.inetAddresses.asSequence() }
                        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "")
                    .put("location", PrefsManager.getLocation(context))
                // An empty or malformed URL throws here, and the catch below logs it like any
                // other failure.
                with(URL(PrefsManager.getUrl(context)).openConnection() as HttpURLConnection) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // use() closes the output stream after the body is written.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                    inputStream.close() // throws on an HTTP error status
                }
            } catch (e: Exception) {
                // Nothing is retried, so that reading is lost and the next timer pass sends
                // whatever is newest then.
                Log.w(TAG, "send failed", e)
            }
        }.start()
    }
}
