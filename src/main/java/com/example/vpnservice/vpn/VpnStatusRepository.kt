/*
 * Holds the VPN connection state, the latest monitor snapshot and the exit IP as state flows that
 * the UI observes. Each setter only replaces the current value, so observers see just the newest
 * one.
 */
package com.example.vpnservice.vpn

import com.example.vpnservice.domain.monitor.MonitorSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

sealed interface VpnConnectionState {
    data object Disconnected : VpnConnectionState
    data object Connecting : VpnConnectionState
    data object Connected : VpnConnectionState
    data object Disconnecting : VpnConnectionState
    /**
     * Error carries the text to show. It is a state like the others, so the next setState replaces
     * it.
     */
    data class Error(val message: String) : VpnConnectionState
}

/** Состояние подключения, замеры монитора и внешний IP. */
object VpnStatusRepository {
    private val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
    val state = _state.asStateFlow()
    private val _monitor = MutableStateFlow<MonitorSnapshot?>(null)
    val monitor = _monitor.asStateFlow()
    private val _exitIp = MutableStateFlow<String?>(null)
    val exitIp = _exitIp.asStateFlow()

    fun setState(state: VpnConnectionState) {
        _state.value = state
    }

    fun publishMonitor(snapshot: MonitorSnapshot?) {
        _monitor.value = snapshot
    }

    fun publishExitIp(ip: String?) {
        _exitIp.value = ip
    }
}
