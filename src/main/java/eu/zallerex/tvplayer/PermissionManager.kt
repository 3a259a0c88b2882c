/*
 * Gathers Android permission checks that depend on the OS version: which runtime permissions to
 * request, whether shared storage is accessible, which settings screen grants all-files access,
 * and whether package installs may be requested. From Android 11 (R), storage access is all-files
 * access, which only a settings screen can grant, while older versions rely on the
 * READ_EXTERNAL_STORAGE runtime permission.
 */
package eu.zallerex.tvplayer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

object PermissionManager {
    fun requiredRuntimePermissions(): Array<String> {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        // Requested up to Android 12L, and on 13 and later only notifications are asked for.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissions += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return permissions.toTypedArray()
    }

    fun hasSharedStorageAccess(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun sharedStorageSettingsIntent(context: Context): Intent? {
        // Before Android 11 this screen does not exist, so callers must handle null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val specificIntent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
        // The app-specific screen is preferred, then the general all-files list, and null is
        // returned if neither resolves to an activity.
        if (specificIntent.resolveActivity(context.packageManager) != null) {
            return specificIntent
        }
        val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        return if (fallbackIntent.resolveActivity(context.packageManager) != null) fallbackIntent else null
    }

    fun canInstallAppUpdates(context: Context): Boolean {
        // Only reports whether the user has allowed this app to install packages, and grants
        // nothing.
        return context.packageManager.canRequestPackageInstalls()
    }
}
