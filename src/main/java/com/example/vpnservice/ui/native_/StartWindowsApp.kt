/*
 * Copies build values into AppInfo and the updater's base address, then loads saved settings. It
 * runs before any window, so later reads of these globals, such as AccountApi.baseUrl checking
 * isDebug, see real values instead of defaults.
 */
package com.example.vpnservice.ui.native_

import com.example.vpnservice.ui.platform.AppInfo
import com.example.vpnservice.update.WindowsUpdater
import com.example.vpnservice.vpn.WindowsSettings

/** Версия, адрес обновлений и настройки — до любого окна. */
fun startWindowsApp(version: String, versionCode: Int, debug: Boolean, updateBaseUrl: String) {
    AppInfo.version = version
    AppInfo.versionCode = versionCode
    AppInfo.isDebug = debug
    WindowsUpdater.baseUrl = updateBaseUrl
    WindowsSettings.load()
}
