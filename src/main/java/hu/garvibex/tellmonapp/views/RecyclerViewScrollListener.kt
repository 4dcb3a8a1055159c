/*
 * Shows or hides a floating action button as a RecyclerView scrolls, and prints each scroll state
 * and direction to standard output. The button comes from the shared companion field myView, which
 * must be set before scrolling has any effect. A null view, or one that is not a
 * FloatingActionButton, is ignored. Because the field is shared, every instance of this listener
 * acts on the same button.
 */
package hu.garvibex.tellmonapp.views

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class RecyclerViewScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_DRAGGING -> println("Scrolling now")
            RecyclerView.SCROLL_STATE_SETTLING -> println("Scroll Settling")
            RecyclerView.SCROLL_STATE_IDLE -> println("The RecyclerView is not scrolling")
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when {
            dx > 0 -> println("Scrolled Right")
            dx < 0 -> println("Scrolled Left")
            else -> println("No Horizontal Scrolled")
        }
        when {
            // A positive dy means the list moved toward later items; for example dy = 12 hides the
            // button, dy = -5 shows it, and dy = 0 leaves it unchanged.
            dy > 0 -> {
                println("Scrolled Downwards")
                Log.e(javaClass.simpleName, "Scrolled Downwards")
                hideLayout()
            }
            dy < 0 -> {
                println("Scrolled Upwards")
                Log.e(javaClass.simpleName, "Scrolled Upwards")
                showLayout()
            }
            else -> println("No Vertical Scrolled")
        }
    }


    private fun showLayout(){
        if(myView is FloatingActionButton){
            (myView as FloatingActionButton).show()
        }
    }

    private fun hideLayout(){
        if(myView is FloatingActionButton) {
            (myView as FloatingActionButton).hide()
        }
    }

    companion object {
        /**
         * One view shared by all listeners; it stays referenced here until it is set again.
         */
        var myView: View? = null;
    }
}
