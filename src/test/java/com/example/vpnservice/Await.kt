package com.example.vpnservice

import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

suspend fun await(what: () -> Boolean) = withTimeout(30_000) { while (!what()) delay(50) }

suspend fun awaitState(state: VpnConnectionState) = await { VpnStatusRepository.state.value == state }
