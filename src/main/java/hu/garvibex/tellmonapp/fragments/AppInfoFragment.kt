/*
 * Shows the about screen: it hides the host's floating button, fills in the app version from
 * AppInfo, and opens AppInfoDetailsActivity when the info container is tapped. onAttach runs
 * before onCreateView and switches the host's action bar to a custom toolbar titled with the about
 * string. onCreateView casts the host to MainActivity, so the fragment must be hosted there.
 */
package hu.garvibex.tellmonapp.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.AppInfoDetailsActivity
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.helpers.AppInfo

class AppInfoFragment : Fragment() {

    companion object {
        fun newInstance() = AppInfoFragment().apply {
            arguments = Bundle()
        }
    }

    private var openAppInfo : ConstraintLayout?=null
    private var appVersionTV :TextView?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.app_info_fragment, container, false)
        // The floating button belongs to MainActivity and stays hidden while this screen shows;
        // any other host activity throws ClassCastException here.
        val floatingButton =(activity as MainActivity).floatingButton as FloatingActionButton
        floatingButton.hide()

        openAppInfo = view.findViewById<ConstraintLayout>(R.id.appInfoContainer)
        appVersionTV = view.findViewById<TextView>(R.id.appVersionText)

        openAppInfo?.apply{
            setOnClickListener{
                val intent = Intent(this@AppInfoFragment.context,AppInfoDetailsActivity::class.java)
                startActivity(intent)
            }
        }

        appVersionTV?.apply {
            // context!! relies on onCreateView running while the fragment is attached.
            text = AppInfo.getAppVersion(this@AppInfoFragment.context!!)
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        (activity as AppCompatActivity).supportActionBar?.apply {
            // Showing only the custom view and installing custom_toolbar must come before the
            // title lookup below, since toolbarTitle is found inside that custom view.
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setDisplayShowCustomEnabled(true)
            setCustomView(R.layout.custom_toolbar)
        }
        (activity as AppCompatActivity).supportActionBar?.customView?.findViewById<TextView>(R.id.toolbarTitle)?.text =
            getText(R.string.about)
    }


}
