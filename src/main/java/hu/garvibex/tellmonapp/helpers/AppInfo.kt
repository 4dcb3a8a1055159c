/*
 * Gives the installed version name from the package manager, or empty text when there is none.
 */
package hu.garvibex.tellmonapp.helpers

import android.content.Context

object AppInfo {
    /**
     * The installed versionName.
     */
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
