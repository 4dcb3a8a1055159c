/*
 * Converts between pixels and dp using the system display density, truncating toward zero.
 */
package hu.garvibex.tellmonapp.extensions

import android.content.res.Resources

internal fun Int.toDP() = (this / Resources.getSystem().displayMetrics.density).toInt()

internal fun Int.toPX() = (this * Resources.getSystem().displayMetrics.density).toInt()
