/*
 * Shows a how-to-use screen made of three sections, each opened and closed by tapping its title.
 * onCreateView inflates the layout, hides the host MainActivity's floating button, and wires each
 * title's click to hideOrShow for that section's content. The usage section is a single TextView.
 * The add-device and check-device sections are ConstraintLayout Groups, so one visibility change
 * covers every view they reference. onAttach sets the custom toolbar layout in the action bar and
 * titles it with the how_to_use string.
 */
package hu.garvibex.tellmonapp.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.MainActivity

class TutorialFragment : Fragment()
{
    private var usageTitle:TextView? = null
    private var usageContent:TextView? = null

    private var addDeviceTitle:TextView? = null
    private var addDeviceGroup:Group? = null

    private var checkDeviceTitle:TextView? = null
    private var checkDeviceGroup:Group? = null

    companion object {
        /**
         * Returns a fragment whose arguments is an empty Bundle, never null.
         */
        fun newInstance(): TutorialFragment {
            val fragment = TutorialFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
    /**
     * Casting activity to MainActivity throws under any other host; the floating button is hidden
     * because this screen offers no add action.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.tutorial_fragment, container, false)
        (activity as MainActivity).floatingButton?.hide()

        usageTitle = view.findViewById(R.id.tutorialUsageTitle)
        usageContent = view.findViewById(R.id.tutorialUsageContent)
        usageTitle?.setOnClickListener {
            hideOrShow(usageContent)
        }

        addDeviceTitle = view.findViewById(R.id.tutorialAddDeviceTitle)
        addDeviceGroup = view.findViewById(R.id.addDeviceGroup)
        addDeviceTitle?.setOnClickListener {
            hideOrShow(addDeviceGroup)
        }

        checkDeviceTitle = view.findViewById(R.id.tutorialCheckDeviceTitle)
        checkDeviceGroup = view.findViewById(R.id.checkDeviceGroup)
        checkDeviceTitle?.setOnClickListener {
            hideOrShow(checkDeviceGroup)
        }
        return view
    }
    /**
     * Shows the tapped section when it is hidden and hides it when it is shown, by that section's
     * own visibility.
     */
    private fun hideOrShow(view: View?) {
        // GONE rather than INVISIBLE lets a collapsed section give up its space. A view that is
        // INVISIBLE or GONE becomes VISIBLE, and a null view leaves the call as a no-op.
        view?.visibility = if (view?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Sets the same custom toolbar as the server list, but changes only the title text,
        // keeping the gravity and typeface from the layout.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setDisplayShowCustomEnabled(true)
            setCustomView(R.layout.custom_toolbar)
        }
        val view = supportActionBar?.customView
        val title = view?.findViewById<TextView>(R.id.toolbarTitle)
        title?.apply {

            text = getText(R.string.how_to_use)
        }
    }
}
