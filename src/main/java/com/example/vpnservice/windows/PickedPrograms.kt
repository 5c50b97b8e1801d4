package com.example.vpnservice.windows

import androidx.compose.runtime.State
import com.example.vpnservice.routing.AppRoutingConfig

/** Picked programs, sorted by label ignoring case. */
internal fun pickedPrograms(config: State<AppRoutingConfig>): List<WindowsProgram> =
    config.value.packageNames
        .map { WindowsPrograms.program(it) }
        .sortedBy { it.label.lowercase() }
