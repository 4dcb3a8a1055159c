package hu.garvibex.tellmonapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A list row: the first child holds the row's actions, the last child is the row itself, which
 * slides left to uncover them.
 */
class MySwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val row: View
        get() = getChildAt(childCount - 1)

    fun animateSwipeLeft() {
        row.animate().translationX(-getChildAt(0).width.toFloat()).duration = DURATION
    }

    fun animateReset() {
        row.animate().translationX(0f).duration = DURATION
    }

    fun reset() {
        row.animate().cancel()
        row.translationX = 0f
    }

    companion object {
        private const val DURATION = 300L
    }
}
