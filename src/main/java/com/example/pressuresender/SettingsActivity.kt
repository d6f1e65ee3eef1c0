/*
 * A settings screen, built with Jetpack Compose, edits three values: a destination URL, a send
 * interval in seconds, and an optional location. SettingsActivity reads the current values from
 * PrefsManager and passes them to SettingsScreen as starting text. SettingsScreen keeps the user's
 * edits in its own local state and passes them back only when the save button is pressed. The
 * activity then writes the values back through PrefsManager and closes itself, while cancel closes
 * it without writing anything.
 */
package com.example.pressuresender

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    initialUrl: String,
    initialInterval: String,
    initialLocation: String,
    onSave: (url: String, interval: String, location: String) -> Unit,
    onCancel: () -> Unit
) {
    // remember uses the initial values only on the first composition, so later changes to the
    // parameters do not reset fields the user is editing.
    var url by remember { mutableStateOf(initialUrl) }
    var interval by remember { mutableStateOf(initialInterval) }
    var location by remember { mutableStateOf(initialLocation) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("設定") }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("送信先URL")
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("https://pressure.example/api") }
            )

            Spacer(Modifier.height(16.dp))
            Text("送信間隔（秒）")
            // The filter removes every non-digit, so pasting "1a0" leaves "10". Deleting all the
            // text leaves an empty string, which is passed to onSave unchanged.
            OutlinedTextField(
                value = interval,
                // Only digits are accepted for the interval
                onValueChange = { interval = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(16.dp))
            Text("場所（任意）")
            OutlinedTextField(
                value = location,
                onValueChange = { location = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("例: 自宅") }
            )

            Spacer(Modifier.height(8.dp))
            // This line is descriptive text only; nothing on this screen builds or sends the
            // request it describes.
            Text("POSTリクエストでJSON形式（pressure_hpa, timestamp, device_name, source_ip, location）を送信します。", style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(24.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The current strings are passed as typed, with no validation of the URL or
                // location.
                Button(onClick = { onSave(url, interval, location) }) {
                    Text("保存")
                }
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onClick = onCancel) {
                    Text("キャンセル")
                }
            }
        }
    }
}

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The interval is shown as the string form of the stored number. On save, toLongOrNull
            // returns null for an empty field, or for a digit string too large for a Long such as
            // twenty nines, and then the stored interval is left unchanged. The URL and location
            // are still written in that case, and the activity finishes after all three writes.
            SettingsScreen(
                initialUrl = PrefsManager.getUrl(this),
                initialInterval = PrefsManager.getInterval(this).toString(),
                initialLocation = PrefsManager.getLocation(this),
                onSave = { url, interval, location ->
                    PrefsManager.setUrl(this, url)
                    interval.toLongOrNull()?.let { PrefsManager.setInterval(this, it) }
                    PrefsManager.setLocation(this, location)
                    finish()
                },
                onCancel = { finish() }
            )
        }
    }
}
