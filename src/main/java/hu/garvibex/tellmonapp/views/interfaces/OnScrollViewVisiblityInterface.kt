/*
 * Declares a two-method contract that implementers fill in to hide and show a view.
 */
package hu.garvibex.tellmonapp.views.interfaces

interface OnScrollViewVisiblityInterface {
    fun hideView()

    fun showView()
}
