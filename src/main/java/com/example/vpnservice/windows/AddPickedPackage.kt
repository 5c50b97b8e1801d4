package com.example.vpnservice.windows

import androidx.compose.runtime.State
import com.example.vpnservice.routing.AppRoutingConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the .exe picker and adds the chosen program to the picked list unless it is already there. */
internal suspend fun addPickedPackage(config: State<AppRoutingConfig>) {
    // A null pick leaves the list unchanged.
    val chosen = withContext(Dispatchers.IO) { WindowsPrograms.pickExe() } ?: return
    // Matched ignoring case, so a path differing only in case is not added twice.
    if (config.value.packageNames.none { it.equals(chosen, ignoreCase = true) }) {
        updateAppRouting(config.value.copy(packageNames = config.value.packageNames + chosen))
    }
}
