package com.example.pressuresender

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun startShowsLivePressure() {
        val barometer = addBarometer()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName))
        rule.onNodeWithText("気圧センサー送信").assertExists()
        rule.onNodeWithText("計測待機中...").assertExists()
        rule.runOnUiThread { barometer.read(1013.254f) }
        rule.onNodeWithText("1013.25 hPa").assertExists()
    }

    @Test fun noBarometerDisablesBothSends() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("この端末には気圧センサーが搭載されていません").assertExists()
        rule.onNodeWithText("計測・送信を開始").assertIsNotEnabled()
        rule.onNodeWithText("今すぐ1回送信").assertIsNotEnabled()
    }
}
