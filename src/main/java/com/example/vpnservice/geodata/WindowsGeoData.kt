/*
 * Downloads and tracks the geo files that drive direct routing, kept under appData/geo. status
 * reports them only when the version file and both listed files exist. downloadLatest reads the
 * server version and streams each file into a download subfolder. Only then does it move them over
 * the live ones and ask WindowsSmartRouting to rebuild, so readers keep the old set until every
 * download has finished.
 */
package com.example.vpnservice.geodata

import com.example.vpnservice.auth.AccountApi
import com.example.vpnservice.windows.WindowsIntegration
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ход загрузки одного гео-файла; [totalBytes] null — размер неизвестен. */
data class GeoDownloadProgress(val file: String, val bytes: Long, val totalBytes: Long?)

/** Версия, дата и размер локальных гео-файлов. */
data class GeoDataStatus(val version: String, val updatedAtMs: Long, val sizeBytes: Long)

/** Гео-файлы (списки доменов и сетей, идущих напрямую) с сервера аккаунтов. */
object WindowsGeoData {
    val FILES = listOf("geosite.txt", "geoip.txt")

    internal val dir get() = File(WindowsIntegration.appData, "geo")
    private val versionFile get() = File(dir, "version")

    /** null — файлов нет. */
    fun status(): GeoDataStatus? {
        val files = FILES.map { File(dir, it) }
        if (!versionFile.isFile || !files.all { it.isFile }) return null
        return GeoDataStatus(versionFile.readText().trim(), versionFile.lastModified(), files.sumOf { it.length() })
    }

    /** Скачивает файлы (через локальный SOCKS, если задан [proxyPort]); заменяет старые, только когда скачаны все. */
    suspend fun downloadLatest(proxyPort: Int?, onProgress: ((GeoDownloadProgress) -> Unit)?) = withContext(Dispatchers.IO) {
        val version = AccountApi.request("/geo/version", proxyPort = proxyPort).trim()
        // The staging folder is wiped first, so leftovers from an earlier interrupted run are
        // never moved into place.
        val partial = File(dir, "download").apply { deleteRecursively(); mkdirs() }
        for (name in FILES) {
            val connection = AccountApi.open("${AccountApi.baseUrl}/geo/$name", proxyPort)
            if (connection.responseCode != 200) error("$name: HTTP ${connection.responseCode}")
            // A negative content length means the server sent none. In that case total becomes
            // null and progress has no known size.
            val total = connection.contentLengthLong.takeIf { it >= 0 }
            connection.inputStream.use { input ->
                File(partial, name).outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer).takeIf { it >= 0 } ?: break
                        output.write(buffer, 0, n)
                        done += n
                        // Progress is reported after every read with the running byte count for
                        // the current file; two full reads report 65536, then 131072.
                        onProgress?.invoke(GeoDownloadProgress(name, done, total))
                    }
                }
            }
        }
        // The version is written only after every file downloaded without error, so it reaches the
        // live folder together with a complete set.
        File(partial, "version").writeText(version)
        for (file in partial.listFiles().orEmpty()) {
            Files.move(file.toPath(), File(dir, file.name).toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        partial.delete()
        WindowsSmartRouting.rebuild()
    }
}
