/*
 * Implements PlatformFeatures for the Windows client by connecting shared UI hooks to Windows
 * singletons for app routing, geodata, smart-routing setup, quality reports and settings. Most
 * members pass calls straight through, and several are left null. Composable members collect
 * WindowsSettings flows in a lifecycle-aware way, so cards and tips recompose when the connection
 * mode or TUN engine setting changes. The quality-report status is the only member that creates
 * its own coroutine scope.
 */
package com.example.vpnservice.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.vpnservice.geodata.GeoDownloadProgress
import com.example.vpnservice.geodata.WindowsGeoData
import com.example.vpnservice.geodata.WindowsSmartRouting
import com.example.vpnservice.ui.platform.AppFileShare
import com.example.vpnservice.ui.platform.AppRoutingSource
import com.example.vpnservice.ui.platform.GeoDataSource
import com.example.vpnservice.ui.platform.NotificationPermission
import com.example.vpnservice.ui.platform.NotificationsSwitch
import com.example.vpnservice.ui.platform.PlatformFeatures
import com.example.vpnservice.ui.platform.QualityReportsSource
import com.example.vpnservice.ui.platform.QualityReportsStatus
import com.example.vpnservice.ui.platform.QuickAccess
import com.example.vpnservice.ui.platform.TunEngineTip
import com.example.vpnservice.ui.platform.TunnelEngineSwitch
import com.example.vpnservice.update.UpdateBanner
import com.example.vpnservice.update.UpdateChannelCard
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsAppRouting
import com.example.vpnservice.vpn.WindowsConnectionMode
import com.example.vpnservice.vpn.WindowsQualityReports
import com.example.vpnservice.vpn.WindowsSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/** [PlatformFeatures] for the Windows client. */
object WindowsPlatformFeatures : PlatformFeatures {
    /**
     * Loading delegates to WindowsAppRouting; Screen forwards only the back and geo-filter
     * callbacks to AppRoutingScreen.
     */
    override val appRouting = object : AppRoutingSource {
        override fun load() = WindowsAppRouting.load()
        @Composable
        override fun Screen(
            onBack: () -> Unit,
            onOpenGeoFilters: () -> Unit,
            onApply: () -> Unit,
        ) = AppRoutingScreen(onBack = onBack, onOpenGeoFilters = onOpenGeoFilters)
    }
    /**
     * Of the four callbacks, only the first is forwarded to DiagnosticsScreen, as onBack; the
     * other three are ignored.
     */
    override val diagnosticsScreen: (@Composable (() -> Unit, () -> Unit, () -> Unit, () -> Unit) -> Unit)? =
        @Composable { onBack: () -> Unit, _: () -> Unit, _: () -> Unit, _: () -> Unit ->
            DiagnosticsScreen(onBack = onBack)
        }
    /**
     * The proxy port is read once, when downloadLatest is called. Null means a direct download
     * whenever the state is anything other than Connected, including connecting states.
     */
    override val geoData = object : GeoDataSource {
        override fun status() = WindowsGeoData.status()

        // Downloads go through the local proxy while the VPN is connected.
        override suspend fun downloadLatest(onProgress: ((GeoDownloadProgress) -> Unit)?) =
            WindowsGeoData.downloadLatest(
                if (VpnStatusRepository.state.value == VpnConnectionState.Connected)
                    WindowsSettings.proxyPort.value
                else null,
                onProgress,
            )

        // Both getters return WindowsSmartRouting's flows on each access, with no caching or
        // transformation here.
        override val setupState get() = WindowsSmartRouting.state
        override val setupApplied: Flow<Unit> get() = WindowsSmartRouting.applied
    }
    /**
     * Quick access, notifications and the notification permission are left null here, as are
     * appFileShare and tunnelEngine further down.
     */
    override val quickAccess: QuickAccess? = null
    override val notifications: NotificationsSwitch? = null
    override val notificationPermission: NotificationPermission? = null
    override val updatesCard: (@Composable () -> Unit)? =
        @Composable { UpdateChannelCard() }
    override val updateBanner: (@Composable () -> Unit)? =
        @Composable { UpdateBanner() }
    /**
     * The upstream status is shared eagerly. Collection starts when this object is first
     * initialized and lasts for the process, because its scope is never cancelled. Readers see an
     * empty QualityReportsStatus() until the first upstream value arrives.
     */
    override val qualityReports = object : QualityReportsSource {
        // Because the flow is a StateFlow, callers can read the latest status synchronously
        // through value without collecting the flow.
        override val status = WindowsQualityReports.status
            .stateIn(
                CoroutineScope(
                    SupervisorJob() + Dispatchers.Default
                ),
                SharingStarted.Eagerly,
                QualityReportsStatus(),
            )

        // This call goes directly to WindowsQualityReports. Any change in status reaches readers
        // only through the upstream flow that feeds status.
        override suspend fun sendNow() = WindowsQualityReports.sendNow()
    }
    override val appFileShare: AppFileShare? = null
    override val tunnelEngine: TunnelEngineSwitch? = null
    /**
     * The card renders nothing unless the mode is Tunnel.
     */
    override val connectionCard: (@Composable () -> Unit)? =
        @Composable {
            // The card recomposes on every mode change, so it appears or disappears as soon as the
            // setting flips.
            val mode by WindowsSettings.mode.collectAsStateWithLifecycle()
            if (mode == WindowsConnectionMode.Tunnel) {
                WindowsConnectionSettingsCard()
            }
        }
    override val modesHelp: (@Composable (onSettings: () -> Unit) -> Unit)? =
        @Composable { onSettings -> WindowsModesHelpCard(onSettings) }
    /**
     * The tip is relevant only in Tunnel mode. toSingBox is true while sing-box TUN is off,
     * meaning switch would turn it on.
     */
    override val tunEngineTip: TunEngineTip = object : TunEngineTip {
        @Composable
        override fun applies(): Boolean =
            WindowsSettings.mode.collectAsStateWithLifecycle()
                .value == WindowsConnectionMode.Tunnel
        @Composable
        override fun toSingBox(): Boolean =
            !WindowsSettings.tunSingBox.collectAsStateWithLifecycle().value
        // Unlike the composable members, this function reads the current value directly and writes
        // its inverse. For example, true becomes false.
        override fun switch() =
            WindowsSettings.setTunSingBox(
                !WindowsSettings.tunSingBox.value,
            )
    }
}
