/*
 * Drives MainActivity and SettingsActivity under Robolectric and Compose against a local
 * HttpServer whose URL is written into the preferences. Each POST body is parsed and put on a
 * queue, and tests poll that queue with timeouts. Barometer readings are injected through the
 * StartApp helpers, and the timed sends are triggered by advancing the main looper's clock.
 */
package com.example.pressuresender

import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * The empty rule suits screens launched through ActivityScenario, since the rule then only
     * finds and clicks nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val posts = LinkedBlockingQueue<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            // The request's Content-Type is added under "type" so a test can check the header from
            // the queued JSON.
            posts.add(JSONObject(it.requestBody.reader().readText()).put("type", it.requestHeaders.getFirst("Content-Type")))
            // A length of -1 sends a 200 with no body, so the send's inputStream.close() succeeds.
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        start()
        PrefsManager.setUrl(app, "http://127.0.0.1:${address.port}/")
    }

    @After fun stopServer() = server.stop(0)

    private fun node(text: String) = rule.onNodeWithText(text)

    /**
     * poll returns null after 5 seconds with no post, and getDouble then throws, which fails the
     * test.
     */
    private fun postedHpa() = posts.poll(5, SECONDS).getDouble("pressure_hpa")

    /**
     * Advances the main looper's clock, which runs the service's delayed run() once its delay has
     * passed.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, SECONDS)

    /**
     * Without a sensor, the notice appears, both send buttons are disabled, and the settings
     * button still starts SettingsActivity.
     */
    @Test fun noBarometerDisablesBothSendsButNotSettings() {
        launchApp()
        node("この端末には気圧センサーが搭載されていません").assertExists()
        node("計測・送信を開始").assertIsNotEnabled()
        node("今すぐ1回送信").assertIsNotEnabled()
        node("設定").performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /**
     * A reading shows with two decimals, and a one-off send posts it with the saved location and
     * JSON content type.
     */
    @Test fun startShowsLivePressureAndSendOncePostsItButOnlyLogsAFailure() {
        PrefsManager.setLocation(app, "自宅")
        val barometer = addBarometer()
        launchApp()
        node("気圧センサー送信").assertExists()
        node("計測待機中...").assertExists()
        barometer.read(1013.254f)
        node("1013.25 hPa").assertExists()
        node("今すぐ1回送信").performClick()
        val json = posts.poll(5, SECONDS)
        assertEquals(1013.254, json.getDouble("pressure_hpa"), 0.0)
        assertEquals("自宅", json.getString("location"))
        assertEquals("application/json", json.getString("type"))
        // With an empty URL the send throws, so no post arrives within a second and exactly one
        // warning is logged under the service's tag.
        PrefsManager.setUrl(app, "")
        node("今すぐ1回送信").performClick()
        assertNull(posts.poll(1, SECONDS))
        assertEquals("send failed", ShadowLog.getLogsForTag("PressureService").single().msg)
    }

    /**
     * The interval is set before the service is created, so the first run scheduled by onCreate
     * fires after idle(5), and each later one fires after another 5 seconds.
     */
    @Test fun periodicSendFollowsTheServiceAndPostsTheLatestReadingEveryInterval() {
        val barometer = addBarometer()
        PrefsManager.setInterval(app, 5)
        // The service runs directly, so the screen opens in the stop state, and the clicks only
        // record stop and start intents with Robolectric.
        val service = Robolectric.buildService(PressureService::class.java).create().startCommand(0, 1)
        launchApp()
        node("計測・送信を停止").performClick()
        assertNotNull(shadowOf(app).nextStoppedService)
        node("計測・送信を開始").performClick()
        assertNotNull(shadowOf(app).nextStartedService)
        node("計測・送信を停止").assertExists()
        barometer.read(1000f)
        idle(5)
        assertEquals(1000.0, postedHpa(), 0.0)
        barometer.read(1001f)
        idle(5)
        assertEquals(1001.0, postedHpa(), 0.0)
        // Destroying removes the repeating callback so it does not run on into other tests.
        service.destroy()
    }

    /**
     * Fields are found by their current text and replaced, then the button is clicked, and the
     * settings screen must be finishing afterwards.
     */
    private fun editSettings(button: String, vararg edits: Pair<String, String>) =
        ActivityScenario.launch(SettingsActivity::class.java).use { settings ->
            edits.forEach { (old, new) -> node(old).performTextReplacement(new) }
            node(button).performClick()
            settings.onActivity { assertTrue(it.isFinishing) }
        }

    /**
     * Cancel keeps the default 60. After save, "1a0" is expected to read back as 10, and a cleared
     * interval keeps the stored 10.
     */
    @Test fun settingsCancelStoresNothingAndSaveStoresAllThreeButAnEmptyInterval() {
        editSettings("キャンセル", "60" to "5")
        assertEquals(60L, PrefsManager.getInterval(app))
        PrefsManager.setUrl(app, "http://old")
        editSettings("保存", "http://old" to "http://new", "60" to "1a0", "" to "自宅")
        assertEquals(listOf("http://new", 10L, "自宅"), listOf(PrefsManager.getUrl(app), PrefsManager.getInterval(app), PrefsManager.getLocation(app)))
        editSettings("保存", "10" to "")
        assertEquals(10L, PrefsManager.getInterval(app))
    }
}
