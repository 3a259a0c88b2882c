/*
 * Stores the user's choice about using this app as the home launcher in private shared
 * preferences, and compares that choice with whether the app is currently the default launcher.
 * When no valid choice is stored, reading falls back on a separate prompt-handled flag. Saving
 * writes both keys in one synchronous commit. isDefaultLauncher checks the resolved home activity
 * first and then, from Android Q on, the home role. The intent builders use it to return null when
 * nothing needs changing; they prefer the role request and fall back to the home settings screen
 * only when that screen resolves.
 */
package eu.zallerex.tvplayer

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object LauncherManager {
    private const val PREFERENCES_NAME = "launcher_setup"
    private const val STARTUP_LAUNCHER_PREFERENCE_KEY = "default_launcher_startup_preference"
    /**
     * This flag can be set without a preference through markStartupPromptHandled, so reads treat
     * it on its own.
     */
    private const val STARTUP_PROMPT_HANDLED_KEY = "default_launcher_startup_prompt_handled"

    enum class StartupLauncherPreference {
        UNDECIDED,
        USE_THIS_APP,
        DO_NOT_USE_THIS_APP
    }

    fun readStartupLauncherPreference(context: Context): StartupLauncherPreference {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val savedPreference = preferences.getString(STARTUP_LAUNCHER_PREFERENCE_KEY, null)
            ?.let { value -> runCatching { StartupLauncherPreference.valueOf(value) }.getOrNull() }
        if (savedPreference != null) return savedPreference

        // Without a saved preference, a handled prompt only counts as "use this app" while this app is the default launcher.
        return when {
            // No stored preference and no handled flag means the prompt has never been answered.
            !preferences.getBoolean(STARTUP_PROMPT_HANDLED_KEY, false) -> StartupLauncherPreference.UNDECIDED
            isDefaultLauncher(context) -> StartupLauncherPreference.USE_THIS_APP
            else -> StartupLauncherPreference.UNDECIDED
        }
    }

    /**
     * Returns the commit result. Saving UNDECIDED stores that name and clears the flag, so later
     * reads return UNDECIDED directly.
     */
    fun saveStartupLauncherPreference(context: Context, preference: StartupLauncherPreference): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(STARTUP_LAUNCHER_PREFERENCE_KEY, preference.name)
            .putBoolean(STARTUP_PROMPT_HANDLED_KEY, preference != StartupLauncherPreference.UNDECIDED)
            .commit()
    }

    /**
     * Example: if the flag was set by markStartupPromptHandled but another app is the launcher,
     * the read gives UNDECIDED and this returns false.
     */
    fun wasStartupPromptHandled(context: Context): Boolean =
        readStartupLauncherPreference(context) != StartupLauncherPreference.UNDECIDED

    /**
     * Sets only the flag and leaves the preference key untouched, so reads then depend on the
     * default-launcher check.
     */
    fun markStartupPromptHandled(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(STARTUP_PROMPT_HANDLED_KEY, true)
            .commit()

    fun isDefaultLauncher(context: Context): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // From Tiramisu on, the flags are passed through ResolveInfoFlags.
        val defaultLauncher = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.resolveActivity(
                homeIntent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        // A resolved entry from any other package fails this check, including a system chooser
        // when no default is set.
        if (defaultLauncher?.activityInfo?.packageName == context.packageName) return true

        // The home role gives a second answer when resolution does not name this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            if (
                roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                roleManager.isRoleHeld(RoleManager.ROLE_HOME)
            ) {
                return true
            }
        }

        return false
    }

    fun createDefaultLauncherRequestIntent(context: Context): Intent? {
        // Returns null when no change is needed.
        if (isDefaultLauncher(context)) return null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(RoleManager::class.java)
            if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
            }
        }

        // Used before Q, or when the home role is unavailable.
        return createHomeLauncherSelectionIntent(context)
    }

    fun createHomeLauncherSelectionIntent(context: Context): Intent? {
        // Returns null when no activity handles the home settings action, so callers never get an
        // intent they cannot launch.
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        val canResolve = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.resolveActivity(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            ) != null
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
        }
        return intent.takeIf { canResolve }
    }

    fun createLauncherMismatchRequestIntent(
        context: Context,
        preference: StartupLauncherPreference
    ): Intent? {
        // Example: DO_NOT_USE_THIS_APP while this app is the default gives the settings screen;
        // the same choice while another app is the default gives null.
        val isDefaultLauncher = isDefaultLauncher(context)
        return when (preference) {
            StartupLauncherPreference.UNDECIDED -> null
            StartupLauncherPreference.USE_THIS_APP -> if (isDefaultLauncher) {
                null
            } else {
                createDefaultLauncherRequestIntent(context)
            }
            StartupLauncherPreference.DO_NOT_USE_THIS_APP -> if (isDefaultLauncher) {
                createHomeLauncherSelectionIntent(context)
            } else {
                null
            }
        }
    }

    /**
     * True only when this app is not yet the default and some request or settings intent resolves.
     */
    fun canRequestDefaultLauncher(context: Context): Boolean =
        createDefaultLauncherRequestIntent(context) != null
}
