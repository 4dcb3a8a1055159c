/*
 * Stand-in for Anko's org.jetbrains.anko.custom.onUiThread: runs the block on the main thread.
 */
package org.jetbrains.anko.custom

import android.content.Context
import org.jetbrains.anko.runOnMainThread

fun Context.onUiThread(f: Context.() -> Unit) {
    runOnMainThread { f() }
}
