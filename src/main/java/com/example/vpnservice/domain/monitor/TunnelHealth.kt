package com.example.vpnservice.domain.monitor

enum class TunnelHealth { Healthy, Slow, Suspect, Down }

data class MonitorSnapshot(val health: TunnelHealth, val latencyMs: Long?)

/** Задержка, с которой туннель считается медленным. */
const val SLOW_LATENCY_MS = 1000L

/** Столько неудачных замеров подряд — сервер не отвечает. */
const val DOWN_AFTER_FAILURES = 3

/** Снимок по последним замерам (null — замер не удался, новые в конце). */
fun snapshotOf(probes: List<Long?>): MonitorSnapshot {
    val failed = probes.takeLastWhile { it == null }.size
    val latency = probes.lastOrNull()
    val health = when {
        failed >= DOWN_AFTER_FAILURES -> TunnelHealth.Down
        failed > 0 -> TunnelHealth.Suspect
        latency != null && latency >= SLOW_LATENCY_MS -> TunnelHealth.Slow
        else -> TunnelHealth.Healthy
    }
    return MonitorSnapshot(health, latency)
}
