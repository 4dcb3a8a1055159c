/*
 * Stand-in for Anko's view helpers (org.jetbrains.anko) that this app calls: an image or a
 * background colour set from a resource id.
 */
package org.jetbrains.anko

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource can only be set")
    set(value) = setImageResource(value)

var View.backgroundColorResource: Int
    get() = throw UnsupportedOperationException("backgroundColorResource can only be set")
    set(value) = setBackgroundColor(ContextCompat.getColor(context, value))

@JvmName("applyBackgroundColorResource")
fun View.setBackgroundColorResource(colorId: Int) {
    backgroundColorResource = colorId
}
