package com.example.vpnservice.windows

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Открыто ли окно логов. */
object LogsWindow {
    /**
     * Compose state, so composables that read it recompose when it changes.
     */
    var open by mutableStateOf(false)
}
