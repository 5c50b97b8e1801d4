package com.example.vpnservice.ui.platform

import androidx.compose.runtime.Composable
import com.example.vpnservice.geodata.GeoDataStatus
import com.example.vpnservice.geodata.GeoDownloadProgress
import com.example.vpnservice.geodata.SmartRoutingState
import com.example.vpnservice.routing.AppRoutingConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Возможности платформы; общий UI показывает только те, что не null. */
interface PlatformFeatures {
    val appRouting: AppRoutingSource?
    /** Экран диагностики: onBack и три перехода, которые платформа может не использовать. */
    val diagnosticsScreen: (@Composable (() -> Unit, () -> Unit, () -> Unit, () -> Unit) -> Unit)?
    val geoData: GeoDataSource?
    val quickAccess: QuickAccess?
    val notifications: NotificationsSwitch?
    val notificationPermission: NotificationPermission?
    val updatesCard: (@Composable () -> Unit)?
    val updateBanner: (@Composable () -> Unit)?
    val qualityReports: QualityReportsSource?
    val appFileShare: AppFileShare?
    val tunnelEngine: TunnelEngineSwitch?
    val connectionCard: (@Composable () -> Unit)?
    val modesHelp: (@Composable (onSettings: () -> Unit) -> Unit)?
    val tunEngineTip: TunEngineTip?

    companion object {
        /** Задаётся при старте (startDesktop), читается UI. */
        lateinit var current: PlatformFeatures
    }
}

/** Программы в обход VPN. */
interface AppRoutingSource {
    fun load(): AppRoutingConfig

    @Composable
    fun Screen(onBack: () -> Unit, onOpenGeoFilters: () -> Unit, onApply: () -> Unit)
}

/** Гео-файлы и умная маршрутизация по ним. */
interface GeoDataSource {
    fun status(): GeoDataStatus?
    suspend fun downloadLatest(onProgress: ((GeoDownloadProgress) -> Unit)?)
    val setupState: StateFlow<SmartRoutingState?>
    val setupApplied: Flow<Unit>
}

/** Очередь отчётов о качестве подключения. */
interface QualityReportsSource {
    val status: StateFlow<QualityReportsStatus>
    suspend fun sendNow()
}

data class QualityReportsStatus(
    val waitingTests: Int = 0,
    val lastSentAtMs: Long? = null,
    val sending: Boolean = false,
)

/** Подсказка сменить движок TUN. */
interface TunEngineTip {
    @Composable
    fun applies(): Boolean

    @Composable
    fun toSingBox(): Boolean

    fun switch()
}

interface QuickAccess

interface NotificationsSwitch

interface NotificationPermission

interface AppFileShare

interface TunnelEngineSwitch
