/*
 * Asks the update server whether a newer build exists, downloads the announced APK into an update
 * folder in the cache, checks it and hands it to the system package installer. checkForUpdate
 * turns the server reply into null, UpToDate or UpdateAvailable, and the AppUpdateInfo it returns
 * is what downloadAndOpenInstaller expects. That method runs download, package verification, a
 * final storage check and the installer start in this order, reporting a step and a progress
 * fraction before each stage. The storageCleanupDone flag is shared by both storage checks of one
 * run, so EPG data and cache are cleared at most once per run.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.util.Base64
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// Prüft Updates, lädt APKs sicher herunter und startet anschließend den Android-Installer.
class AppUpdateRepository(context: Context) {

    /**
     * The application context is kept so that the repository does not hold on to an activity, and
     * startActivity later needs FLAG_ACTIVITY_NEW_TASK for that reason.
     */
    private val applicationContext = context.applicationContext
    /**
     * Separate client for the APK download: callTimeout bounds the whole transfer to 15 minutes,
     * while readTimeout only limits a single stalled read.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()

    /**
     * Reset at the start of each downloadAndOpenInstaller run and set by ensureFreeStorage once it
     * has cleaned up, so the check during the download and the one before installation share a
     * single cleanup.
     */
    private var storageCleanupDone = false

    /**
     * Returns null when the server does not answer with state "ok", UpToDate when the server
     * version is not higher than the installed one, and otherwise UpdateAvailable. An incomplete
     * reply or a disallowed URL throws InvalidServerResponseException.
     */
    suspend fun checkForUpdate(): AppUpdateCheckResult? {
        val installedVersionCode = installedVersionCode()
        logUpdateCheck("Updateprüfung wird gestartet. Installierter versionCode=$installedVersionCode.")
        val response = ServerApi.sendPost(
            mapOf(
                "action" to "check_update",
                "app_id" to UPDATE_APP_ID
            )
        )
        // The full server reply only reaches the log in debug builds, because logUpdateCheck
        // returns early otherwise.
        logUpdateCheck("Serverantwort: $response")

        val state = response.optString("state", "").trim()
        val serverVersionCode = readVersionCode(response)
        val fileUrl = response.optString("file_url", "").trim()
        val appToUpdate = serverVersionCode > installedVersionCode
        logUpdateCheck(
            "Auswertung: state=$state, Serverversion=$serverVersionCode, " +
                "installierte Version=$installedVersionCode, file_url=$fileUrl."
        )
        logUpdateCheck(
            "Versionsvergleich: $serverVersionCode > $installedVersionCode = $appToUpdate."
        )

        // The state is checked before the version, so a refused release yields null even when the
        // version field is missing or invalid.
        if (!state.equals("ok", ignoreCase = true)) {
            logUpdateCheck("Keine gültige Updatefreigabe vom Server. state=$state.")
            return null
        }
        // A missing, non-numeric or non-positive version makes readVersionCode return a value of
        // zero or below, which counts as a broken reply rather than "no update".
        if (serverVersionCode <= 0) {
            logUpdateCheck("Update-Antwort ist unvollständig: gültige Version=${serverVersionCode > 0}.")
            throw InvalidServerResponseException("Die Update-Antwort enthält keine gültige Version.")
        }
        // Equal versions also count as up to date, because appToUpdate requires the server value
        // to be strictly greater; for example, server 12 and installed 12 gives UpToDate(12).
        if (!appToUpdate) {
            logUpdateCheck("Keine neuere Version verfügbar. Serverversion=$serverVersionCode.")
            return AppUpdateCheckResult.UpToDate(serverVersionCode)
        }
        // The URL is only required once an update is actually due, so an up-to-date reply may omit
        // it.
        if (fileUrl.isBlank()) {
            logUpdateCheck("Update-Antwort ist unvollständig: Downloadadresse fehlt.")
            throw InvalidServerResponseException("Die Update-Antwort enthält keine Downloadadresse.")
        }

        // Erlaubt sind HTTPS sowie HTTP ausschließlich für den lokalen Update-Host.
        val updateUri = Uri.parse(fileUrl)
        // Uri.parse does not validate, so scheme and host may be null and are normalised to empty
        // strings, which then match neither allowed case.
        val scheme = updateUri.scheme.orEmpty().trim()
        val host = updateUri.host.orEmpty().trim()
        val usesHttps = scheme.equals("https", ignoreCase = true)
        val usesAllowedLocalHttp = scheme.equals("http", ignoreCase = true) &&
            host.equals(ALLOWED_LOCAL_HTTP_HOST, ignoreCase = true)
        if (!usesHttps && !usesAllowedLocalHttp) {
            logUpdateCheck(
                "Update-Adresse wurde abgelehnt. Erlaubt sind HTTPS oder HTTP ausschließlich für " +
                    "$ALLOWED_LOCAL_HTTP_HOST. Adresse=$fileUrl"
            )
            throw InvalidServerResponseException("Die Update-Adresse verwendet keine erlaubte Verbindung.")
        }
        // The plain HTTP exception applies only when the host equals ALLOWED_LOCAL_HTTP_HOST,
        // compared without regard to case.
        if (usesAllowedLocalHttp) {
            logUpdateCheck("Lokale HTTP-Ausnahme wird verwendet: host=$host, Adresse=$fileUrl")
        }

        logUpdateCheck("Neue Version verfügbar. Update auf versionCode=$serverVersionCode wird angefordert.")

        return AppUpdateCheckResult.UpdateAvailable(
            AppUpdateInfo(
                versionCode = serverVersionCode,
                fileUrl = fileUrl
            )
        )
    }

    suspend fun downloadAndOpenInstaller(
        updateInfo: AppUpdateInfo,
        onStepChanged: (AppUpdateStep) -> Unit,
        onProgressChanged: (Float) -> Unit
    ) {
        // Clearing the flag here lets a new attempt clean up again, even if an earlier run already
        // did so.
        storageCleanupDone = false
        onStepChanged(AppUpdateStep.PREPARING_DOWNLOAD)
        // Progress bands: 0.02 while preparing, 0.05 to 0.92 during the download, 0.94 for
        // verification, 0.98 before the installer starts, and 1 once it has been opened.
        onProgressChanged(0.02f)

        onStepChanged(AppUpdateStep.DOWNLOADING)
        val apkFile = downloadApk(updateInfo.fileUrl, onProgressChanged)

        onStepChanged(AppUpdateStep.VERIFYING_FILE)
        onProgressChanged(0.94f)
        // Verification runs before the storage check and the installer, so a wrong package,
        // version or signature never reaches the installer.
        verifyDownloadedApk(apkFile, updateInfo.versionCode)

        onStepChanged(AppUpdateStep.PREPARING_INSTALLATION)
        onProgressChanged(0.98f)
        try {
            // The APK is already on disk here, so only its length plus the reserve must still be
            // free; for a 50 MiB file that means 70 MiB.
            ensureFreeStorage(apkFile.length() + STORAGE_RESERVE_BYTES)
        } catch (error: AppUpdateException) {
            // On a storage failure the downloaded file is removed before rethrowing; other
            // exceptions from this step leave it in place.
            apkFile.delete()
            throw error
        }
        openInstaller(apkFile)

        onStepChanged(AppUpdateStep.INSTALLER_OPENED)
        onProgressChanged(1f)
    }

    fun isVersionInstalled(versionCode: Int): Boolean {
        // True also when a newer version than the one asked for is installed, because the
        // comparison is greater-or-equal.
        return installedVersionCode() >= versionCode
    }

    suspend fun deleteDownloadedUpdateFile() {
        withContext(Dispatchers.IO) {
            // Builds the same path that downloadApk writes to, so it removes exactly the file of
            // the last download.
            val updateDirectory = File(applicationContext.cacheDir, UPDATE_DIRECTORY_NAME)
            val apkFile = File(updateDirectory, UPDATE_FILE_NAME)
            if (apkFile.exists()) {
                val deleted = apkFile.delete()
                logUpdateCheck("Alte Update-Datei gelöscht=$deleted.")
            }
        }
    }

    // Die endgültige Entscheidung nutzt den für uns verfügbaren App-Speicher und schließt die APK-Kopie ein.
    private suspend fun ensureFreeStorage(requiredBytes: Long) {
        // When the allocatable size cannot be determined, the check is skipped and the update
        // continues without a limit.
        val initialFreeBytes = allocatableBytes() ?: return
        logUpdateCheck("Speicherprüfung: benötigt=$requiredBytes, verfügbar=$initialFreeBytes.")

        var freeBytesAfterCleanup = initialFreeBytes
        // Aufgeräumt wird höchstens einmal pro Updatevorgang.
        if (initialFreeBytes < requiredBytes && !storageCleanupDone) {
            storageCleanupDone = true
            freeStorageForUpdate()
            // If the size cannot be measured after the cleanup, the method also returns without
            // throwing.
            freeBytesAfterCleanup = allocatableBytes() ?: return
            Log.i(
                LOG_TAG,
                "Speicher nach Aufräumen: benötigt=$requiredBytes, verfügbar=$freeBytesAfterCleanup."
            )
        }
        if (freeBytesAfterCleanup >= requiredBytes) return

        // The message shows both sizes rounded up to whole megabytes by bytesToMegabytes.
        throw AppUpdateException(
            messageRes = R.string.app_update_error_storage,
            formatArgs = *arrayOf(
                bytesToMegabytes(requiredBytes),
                bytesToMegabytes(freeBytesAfterCleanup)
            ),
            logMessage = "Nicht genügend Speicher für das Update: " +
                "benötigt=$requiredBytes, verfügbar=$freeBytesAfterCleanup."
        )
    }

    private fun allocatableBytes(): Long? {
        return try {
            val storageManager = applicationContext.getSystemService(StorageManager::class.java)
            // getAllocatableBytes counts space the system could free from caches as well, measured
            // on the volume that holds the cache directory.
            storageManager.getAllocatableBytes(
                storageManager.getUuidForPath(applicationContext.cacheDir)
            )
        } catch (error: IOException) {
            logUpdateCheck("Freier Speicher nicht ermittelbar: ${error.message}")
            null
        }
    }

    // Löscht die EPG-Daten und den App-Cache, der Updateordner bleibt erhalten.
    private suspend fun freeStorageForUpdate() {
        // Runs at most once per update, called only by ensureFreeStorage when space is short.
        Log.w(LOG_TAG, "Zu wenig Speicher für das Update: EPG-Daten und App-Cache werden gelöscht.")
        try {
            // Pending background EPG work is cancelled first, and running processing is paused for
            // at most EPG_STOP_TIMEOUT_MILLIS while the data and both checkpoints are deleted, so
            // no job writes EPG data during the deletion.
            LocalIptvEpgBackgroundManager.cancelPendingWork()
            EpgProcessingDispatcher.pauseForAppUpdate(EPG_STOP_TIMEOUT_MILLIS) {
                EpgStorage.clearAllEpgData(
                    applicationContext,
                    EpgStorage.FullClearReason.APP_UPDATE_STORAGE
                )
                EpgUpdateCheckpoint.clear(applicationContext, EpgStorage.EpgDataSource.SERVER)
                EpgUpdateCheckpoint.clear(applicationContext, EpgStorage.EpgDataSource.LOCAL)
            }
            // The status is reset after the deletion, because the stored EPG data no longer
            // exists.
            AppState.resetEpgDataStatus()
        } catch (error: CancellationException) {
            // Cancellation is passed on so that the coroutine stops; any other failure is only
            // logged, and the cache cleanup below still runs.
            throw error
        } catch (error: Exception) {
            Log.w(LOG_TAG, "EPG-Daten konnten nicht vollständig gelöscht werden.", error)
        }

        withContext(Dispatchers.IO) {
            // Every top-level cache entry except the update folder is deleted, so an APK that has
            // already been downloaded survives the cleanup; listFiles can return null, which
            // orEmpty turns into an empty list.
            applicationContext.cacheDir.listFiles()
                .orEmpty()
                .filter { file -> file.name != UPDATE_DIRECTORY_NAME }
                .forEach { cacheEntry -> cacheEntry.deleteRecursively() }
        }
    }

    private fun bytesToMegabytes(bytes: Long): Long {
        // Integer division that rounds up: 20 MiB plus one byte gives 21, and 0 gives 0.
        return (bytes + BYTES_PER_MEGABYTE - 1) / BYTES_PER_MEGABYTE
    }

    private suspend fun downloadApk(
        fileUrl: String,
        onProgressChanged: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val updateDirectory = File(applicationContext.cacheDir, UPDATE_DIRECTORY_NAME)
        // Fails only if the folder is missing and cannot be created.
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            throw AppUpdateException(
                messageRes = R.string.app_update_error_directory,
                formatArgs = *emptyArray(),
                logMessage = "Updateordner konnte nicht erstellt werden."
            )
        }
        val temporaryFile = File(updateDirectory, UPDATE_FILE_NAME)
        // Any file from an earlier attempt is removed first, so the new download never appends to
        // old bytes.
        if (temporaryFile.exists() && !temporaryFile.delete()) {
            throw AppUpdateException(
                messageRes = R.string.app_update_error_old_file,
                formatArgs = *emptyArray(),
                logMessage = "Ältere Update-Datei konnte nicht ersetzt werden."
            )
        }

        val request = Request.Builder()
            .url(fileUrl)
            .get()
            .build()

        // execute blocks the thread, which is why the whole method runs on Dispatchers.IO; use
        // closes the response on every path, including the exceptions thrown inside.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw AppUpdateException(
                    messageRes = R.string.app_update_error_http,
                    formatArgs = *arrayOf(response.code),
                    logMessage = "Update-Download mit HTTP ${response.code} abgelehnt."
                )
            }
            val responseBody = response.body ?: throw AppUpdateException(
                messageRes = R.string.app_update_error_no_file,
                formatArgs = *emptyArray(),
                logMessage = "Server hat keine Update-Datei gesendet."
            )
            val contentLength = responseBody.contentLength()
            // Only a known length allows an early check, and it counts the announced size twice
            // plus the reserve: a 50 MiB body requires 120 MiB. With an unknown length (-1), the
            // download proceeds without this check.
            if (contentLength > 0L) {
                ensureFreeStorage(
                    contentLength + contentLength + STORAGE_RESERVE_BYTES
                )
            }
            responseBody.byteStream().use { input ->
                temporaryFile.outputStream().use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var downloadedBytes = 0L
                    while (true) {
                        val readBytes = input.read(buffer)
                        if (readBytes == -1) break
                        // A read of zero bytes does not write anything or change the progress.
                        if (readBytes == 0) continue

                        output.write(buffer, 0, readBytes)
                        downloadedBytes += readBytes
                        // Example: 25 of 50 MiB gives 0.5 and reports 0.05 + 0.5 * 0.87 = 0.485;
                        // with an unknown length the value stays fixed at 0.485 until the download
                        // ends.
                        val progress = if (contentLength > 0L) {
                            (downloadedBytes.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f)
                        } else {
                            0.5f
                        }
                        onProgressChanged(DOWNLOAD_PROGRESS_START + progress * DOWNLOAD_PROGRESS_RANGE)
                    }
                    output.flush()
                }
            }
        }

        // Guards against an empty body, including a successful reply that has no length announced.
        if (!temporaryFile.isFile || temporaryFile.length() <= 0L) {
            throw AppUpdateException(
                messageRes = R.string.app_update_error_empty_file,
                formatArgs = *emptyArray(),
                logMessage = "Heruntergeladene Update-Datei ist leer."
            )
        }
        temporaryFile
    }

    private fun verifyDownloadedApk(apkFile: File, expectedVersionCode: Int) {
        // The signature flag chosen here is used for both the downloaded archive and the installed
        // package, so both signature sets come from the same API.
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val downloadedPackage = applicationContext.packageManager.getPackageArchiveInfo(
            apkFile.absolutePath,
            signatureFlag
        ) ?: throw AppUpdateException(
            messageRes = R.string.app_update_error_invalid_apk,
            formatArgs = *emptyArray(),
            logMessage = "Heruntergeladene Datei ist keine gültige Android-App."
        )
        // The archive must carry exactly the app's own package name.
        if (downloadedPackage.packageName != applicationContext.packageName) {
            throw AppUpdateException(
                messageRes = R.string.app_update_error_wrong_package,
                formatArgs = *emptyArray(),
                logMessage = "Update-Datei gehört nicht zu ZalleRex."
            )
        }

        val downloadedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Long version codes above Int.MAX_VALUE are capped, in the same way
            // installedVersionCode caps them, so both sides of the comparison fit an Int.
            downloadedPackage.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION")
            downloadedPackage.versionCode
        }
        // The APK must contain exactly the version the server announced, not just a newer one.
        if (downloadedVersionCode != expectedVersionCode) {
            throw AppUpdateException(
                messageRes = R.string.app_update_error_wrong_version,
                formatArgs = *emptyArray(),
                logMessage = "Update-Datei enthält nicht die angekündigte Version."
            )
        }

        val installedPackage = applicationContext.packageManager.getPackageInfo(
            applicationContext.packageName,
            signatureFlag
        )

        val installedIsDebugBuild = installedPackage.isDebuggableBuild()
        val downloadedIsDebugBuild = downloadedPackage.isDebuggableBuild()
        logUpdateCheck(
            "Buildtypprüfung: installiert=${installedIsDebugBuild.toBuildTypeName()}, " +
                "Update=${downloadedIsDebugBuild.toBuildTypeName()}."
        )
        // A debuggable APK over a non-debuggable install is refused before the signature check;
        // its file is deleted and a dedicated exception is thrown.
        if (downloadedIsDebugBuild && !installedIsDebugBuild) {
            val deletedUnusedDownload = apkFile.delete()
            logUpdateCheck(
                "Debug-Update wird übersprungen, weil eine Release-Version installiert ist. " +
                    "Heruntergeladene Debug-Datei gelöscht=$deletedUnusedDownload."
            )
            throw DebugUpdateOverReleaseException()
        }

        val installedSignatures = installedPackage.signatureByteArrays()
        val downloadedSignatures = downloadedPackage.signatureByteArrays()
        // At least one certificate must appear in both sets; if either set is empty, the check
        // fails.
        val hasMatchingSignature = installedSignatures.isNotEmpty() &&
            downloadedSignatures.isNotEmpty() &&
            installedSignatures.intersect(downloadedSignatures).isNotEmpty()
        if (!hasMatchingSignature) {
            // For a release APK over a debug install, a mismatch gets its own message; any other
            // mismatch uses the general signature error.
            val releaseUpdateFromDebug = installedIsDebugBuild && !downloadedIsDebugBuild
            throw AppUpdateException(
                messageRes = if (releaseUpdateFromDebug) {
                    R.string.app_update_error_release_over_debug_signature
                } else {
                    R.string.app_update_error_signature
                },
                formatArgs = *emptyArray(),
                logMessage = if (releaseUpdateFromDebug) {
                    "Release-Update anders signiert als installierte Debug-Version."
                } else {
                    "Signatur der Update-Datei stimmt nicht überein."
                }
            )
        }
        if (installedIsDebugBuild && !downloadedIsDebugBuild) {
            logUpdateCheck("Release-Update über installierter Debug-Version wurde erfolgreich geprüft.")
        }
    }

    private fun PackageInfo.isDebuggableBuild(): Boolean {
        // A missing applicationInfo counts as flags 0, which means a release build.
        return ((applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun Boolean.toBuildTypeName(): String {
        return if (this) "Debug" else "Release"
    }

    private fun PackageInfo.signatureByteArrays(): Set<String> {
        // From Android P on, a single signer yields its signing history, so older rotated
        // certificates also count for the intersection, while multiple signers yield the current
        // signers only.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = this.signingInfo ?: return emptySet()
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            this.signatures
        }

        // Each certificate is compared as a Base64 string of its bytes, because strings have value
        // equality in a set while byte arrays do not.
        return signatures.orEmpty()
            .map { signature ->
                Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP)
            }
            .toSet()
    }

    private fun openInstaller(apkFile: File) {
        // The authority is the package name plus ".update_provider"; FileProvider throws if no
        // provider with this authority covers the update folder.
        val apkUri = FileProvider.getUriForFile(
            applicationContext,
            "${applicationContext.packageName}.update_provider",
            apkFile
        )
        val installerIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI, because it cannot open the
            // app's cache directory directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        applicationContext.startActivity(installerIntent)
    }

    private fun installedVersionCode(): Int {
        val packageInfo = applicationContext.packageManager.getPackageInfo(
            applicationContext.packageName,
            0
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    private fun readVersionCode(response: JSONObject): Int {
        // Example: "version": 0 gives 0 both times and is returned, which checkForUpdate then
        // rejects; a missing field or one like "abc" gives -1.
        val versionCode = response.optInt("version", -1)
        if (versionCode > 0) return versionCode
        return response.optString("version", "").trim().toIntOrNull() ?: -1
    }

    private fun logUpdateCheck(message: String) {
        // In release builds, check messages are not logged at all; direct Log calls elsewhere in
        // the class still log.
        if (!BuildConfig.DEBUG) return
        Log.i(UPDATE_CHECK_LOG_TAG, message)
    }

    private companion object {
        const val LOG_TAG = "AppUpdate"
        const val UPDATE_CHECK_LOG_TAG = "APP_UPDATE_CHECK"
        const val UPDATE_APP_ID = "zallerex"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val UPDATE_DIRECTORY_NAME = "app_update"
        const val UPDATE_FILE_NAME = "zallerex-update.apk"
        const val ACTION_CHECK_APP_UPDATE = "check_update"
        // Einziger Host, für den ein Update per HTTP geladen werden darf.
        val ALLOWED_LOCAL_HTTP_HOST: String get() = System.getProperty("zallerex.update_http_host", "192.168.178.10")
        const val DOWNLOAD_BUFFER_SIZE = 16 * 1024
        /**
         * Together with DOWNLOAD_PROGRESS_RANGE, this makes the download cover the band from 0.05
         * to 0.92.
         */
        const val DOWNLOAD_PROGRESS_START = 0.05f
        const val DOWNLOAD_PROGRESS_RANGE = 0.87f // Reserviert restliche Fortschrittsanteile für Prüfung, Speicherprüfung und Installerstart.
        const val BYTES_PER_MEGABYTE = 1024L * 1024L
        // Zusätzlicher Speicherpuffer, der beim Update frei bleiben muss.
        const val STORAGE_RESERVE_BYTES = 20L * 1024L * 1024L
        // Maximale Wartezeit, bis die EPG-Verarbeitung für das Update pausiert ist.
        const val EPG_STOP_TIMEOUT_MILLIS = 15_000L
    }
}
