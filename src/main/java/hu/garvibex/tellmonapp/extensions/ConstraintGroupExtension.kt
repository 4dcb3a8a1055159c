package hu.garvibex.tellmonapp.extensions

import android.view.View

import androidx.constraintlayout.widget.Group

fun Group.setAllOnClickListener(listener: View.OnClickListener?) {
    // Each id is looked up from rootView, and a null listener clears the listener.
    referencedIds.forEach { id ->
        rootView.findViewById<View>(id).setOnClickListener(listener)
    }
}

// Sets the visibility of the group view itself, once per referenced view
fun Group.setVisiblities(visiblity: Boolean){
    referencedIds.forEach {
        // false maps to GONE, not INVISIBLE, so the space collapses.
        if (visiblity)rootView.findViewById<View>(id).setVisibility(View.VISIBLE)
        else rootView.findViewById<View>(id).setVisibility(View.GONE)
    }
}
