/*
 * Renders the real app UI offscreen from a semicolon-separated script read from SPEEDFIX_SNAPSHOT,
 * and saves chosen frames as PNG files. run() builds one ImageComposeScene on the Main dispatcher
 * and executes the steps strictly in order. State steps change shared singletons such as the logs
 * window flag, the tour, WhatsNew or VpnStatusRepository, then render frames so the composition
 * picks the change up. Pointer steps inject synthetic events into the scene. frames() keeps every
 * render on one clock measured from a shared start time, and trayIcons() separately draws tray
 * painters into an enlarged AWT grid.
 */
package com.example.vpnservice.windows

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.example.vpnservice.domain.monitor.MonitorSnapshot
import com.example.vpnservice.domain.monitor.TunnelHealth
import com.example.vpnservice.ui.App
import com.example.vpnservice.ui.home.HomeTour
import com.example.vpnservice.update.WhatsNew
import com.example.vpnservice.vpn.VpnConnectionState
import com.example.vpnservice.vpn.VpnStatusRepository
import com.example.vpnservice.vpn.WindowsLogs

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.jetbrains.skia.EncodedImageFormat

/** Рендерит настоящие экраны по СЦЕНАРИЮ из $SPEEDFIX_SNAPSHOT — безголово,
 *  оффскрин-композицией. Без переменной: «wait 6000; shot snapshot.png». Команды через «;»:
 *    wait <мс>;                 — рендерить кадры заданное время
 *    logs;                      — открыть окно журнала
 *    connectedlook <мс> <ип>;   — фейковое «Подключено» с пингом и IP
 *    whatsnew;                  — окно «Что нового» (предпросмотр)
 *    notour;                    — завершить тур
 *    direct <порт>;             — WindowsLogs.directForSnapshots с этим портом
 *    scroll <x> <y> <±dy>;      — колесо мыши в точке окна
 *    hold <x> <y>;              — нажать и ДЕРЖАТЬ 900 мс (long-press)
 *    drag <x1> <y1> <x2> <y2>;  — нажать, плавно увести, отпустить
 *    click <x> <y>;             — клик мышью в точке окна
 *    shot <out.png>;            — отрендерить кадр в файл
 *    trayicons <out.png>;       — превью значков трея растром */
fun run() = runBlocking {
    startDesktop()
    val width = 1120
    val height = 760
    // When the variable is unset, the app renders for six seconds and then writes one frame to
    // snapshot.png.
    val script = System.getenv("SPEEDFIX_SNAPSHOT") ?: "wait 6000; shot snapshot.png"
    // The scene is created and driven on Main, and its own coroutineContext is also Main, so
    // recomposition and effects share the thread that runs the steps.
    withContext(Dispatchers.Main) {
        val scene = ImageComposeScene(width = width, height = height, density = Density(1f),
            coroutineContext = Dispatchers.Main) { App() }
        // Every render passes nanoseconds elapsed since t0, so frame time keeps increasing across
        // steps and animations continue rather than restart.
        val t0 = System.nanoTime()
        // Example: "wait 500; shot a.png;" gives the steps "wait 500" and "shot a.png"; the empty
        // piece after the trailing ';' is dropped.
        val steps = script.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            // Arguments are split on single spaces, so a double space yields an empty token and
            // shifts later arguments. An unknown command word matches no branch and is ignored.
            val parts = step.split(' ')
            when (parts[0]) {
                "wait" -> frames(scene, t0, parts[1].toLong())
                "logs" -> { LogsWindow.open = true; frames(scene, t0, 400) }
                "notour" -> { HomeTour.finish(); frames(scene, t0, 400) }
                "whatsnew" -> { WhatsNew.preview(); frames(scene, t0, 400) }
                "connectedlook" -> {
                    VpnStatusRepository.setState(VpnConnectionState.Connected)
                    // The first argument is the latency in ms and the second is the exit IP
                    // string; the health value is always Healthy.
                    VpnStatusRepository.publishMonitor(MonitorSnapshot(health = TunnelHealth.Healthy, latencyMs = parts[1].toLong()))
                    VpnStatusRepository.publishExitIp(parts[2])
                    // Renders 1500 ms so the Connected state, ping and IP have time to appear.
                    frames(scene, t0, 1500)
                }
                "direct" -> {
                    val port = parts[1].toInt()
                    // Runs on the IO dispatcher, so the call does not occupy the Main thread that
                    // drives the scene.
                    withContext(Dispatchers.IO) { WindowsLogs.directForSnapshots(port) }
                    frames(scene, t0, 400)
                }
                "scroll" -> {
                    val p = Offset(parts[1].toFloat(), parts[2].toFloat())
                    // Move is sent first so the pointer sits at p before the scroll or press
                    // arrives.
                    scene.sendPointerEvent(PointerEventType.Move, p)
                    // Only the vertical scroll delta is set, and its sign selects the direction.
                    scene.sendPointerEvent(PointerEventType.Scroll, p, Offset(0f, parts[3].toFloat())); frames(scene, t0, 600)
                }
                "hold" -> {
                    val p = Offset(parts[1].toFloat(), parts[2].toFloat())
                    scene.sendPointerEvent(PointerEventType.Move, p)
                    // Press is held through 900 ms of rendered frames before release, giving
                    // long-press detection that much time.
                    scene.sendPointerEvent(PointerEventType.Press, p); frames(scene, t0, 900)
                    scene.sendPointerEvent(PointerEventType.Release, p); frames(scene, t0, 600)
                }
                "drag" -> {
                    val a = Offset(parts[1].toFloat(), parts[2].toFloat())
                    val b = Offset(parts[3].toFloat(), parts[4].toFloat())
                    scene.sendPointerEvent(PointerEventType.Move, a)
                    scene.sendPointerEvent(PointerEventType.Press, a)
                    // Twenty interpolated moves, each followed by about 16 ms of frames. Example:
                    // a=(0,0), b=(100,40), i=5 gives (25,10).
                    for (i in 1..20) { scene.sendPointerEvent(PointerEventType.Move, a + (b - a) * (i / 20f)); frames(scene, t0, 16) }
                    scene.sendPointerEvent(PointerEventType.Release, b); frames(scene, t0, 800)
                }
                "click" -> {
                    val p = Offset(parts[1].toFloat(), parts[2].toFloat())
                    scene.sendPointerEvent(PointerEventType.Move, p)
                    scene.sendPointerEvent(PointerEventType.Press, p)
                    scene.sendPointerEvent(PointerEventType.Release, p); frames(scene, t0, 600)
                }
                "shot" -> {
                    // Renders a single frame at the current elapsed time and writes it; it does
                    // not render further frames.
                    val img = scene.render(System.nanoTime() - t0)
                    // The !! throws if PNG encoding returns null.
                    File(parts[1]).writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                    println("shot ${parts[1]}")
                }
                "trayicons" -> trayIcons(File(parts[1]))
            }
        }
        scene.close()
    }
    // The explicit Unit makes run(), and therefore Snapshots.main, return Unit.
    Unit
}

/** Второй запуск: рендер сценария без окна (README). */
object Snapshots {
    /**
     * Exposes main as a static method so the JVM can launch Snapshots as the main class.
     */
    @JvmStatic
    fun main(args: Array<String>) = run()
}

/** Значки трея как растр: значок приложения без бейджа и с бейджами пинга (BadgePainter).
 *  Ряды — размеры 16/24/32, ячейки — 34×34 с масштабом 4×. */
private fun trayIcons(out: File) {
    // The !! throws if /app.png is not on the classpath.
    val appIcon = BitmapPainter(loadImageBitmap(Snapshots::class.java.getResourceAsStream("/app.png")!!))
    val density = Density(1f)
    val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
    val badges = listOf(
        PingBadge("85", TRAY_GREEN), PingBadge("240", TRAY_GREEN), PingBadge("420", TRAY_AMBER),
        PingBadge("1с+", TRAY_AMBER), PingBadge("!", TRAY_RED))
    val sizes = listOf(16, 24, 32)
    val scale = 4
    // One plain icon plus five badges gives 6 columns. Width is 6·34·4 = 816 px and height is
    // 3·34·4 = 408 px.
    val img = BufferedImage((badges.size + 1) * 34 * scale, sizes.size * 34 * scale, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.color = Color(0x20, 0x20, 0x20); g.fillRect(0, 0, img.width, img.height)
    // Nearest-neighbour keeps hard pixel edges when the small rasters are enlarged 4×.
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
    sizes.forEachIndexed { row, sz ->
        val painters = listOf<Painter>(appIcon) + badges.map { BadgePainter(appIcon, it, measurer) }
        painters.forEachIndexed { col, p ->
            val awt = p.toAwtImage(density, LayoutDirection.Ltr, Size(sz.toFloat(), sz.toFloat()))
            g.drawImage(awt, col * 34 * scale, row * 34 * scale, sz * scale, sz * scale, null)
        }
    }
    g.dispose(); ImageIO.write(img, "png", out)
    println("shot ${out.path}")
}

private suspend fun frames(scene: ImageComposeScene, t0: Long, ms: Long) {
    // The deadline uses wall-clock time, so the frame count depends on how long rendering takes;
    // ms=0 renders nothing.
    val end = System.currentTimeMillis() + ms
    // delay suspends Main between frames so the scene's coroutines, such as effects and
    // animations, can run.
    while (System.currentTimeMillis() < end) { scene.render(System.nanoTime() - t0); delay(16) }
}
