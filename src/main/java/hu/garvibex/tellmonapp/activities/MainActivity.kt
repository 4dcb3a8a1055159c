/*
 * Hosts the main screen: a custom toolbar, a module-visible floating button, and bottom navigation
 * that swaps one of four fragments into the content container. On creation it registers the
 * network receiver through BetworkRegister and shows a long toast whenever BetworkChecker's
 * LiveData reports false. Activity results are passed on to every fragment in the manager, and the
 * back key asks for confirmation before leaving.
 */
package hu.garvibex.tellmonapp.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.ralvaria.betworklistener.listener.BetworkChecker
import com.ralvaria.betworklistener.listener.BetworkRegister
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.fragments.AppInfoFragment
import hu.garvibex.tellmonapp.fragments.DeviceTestListFragment
import hu.garvibex.tellmonapp.fragments.ServerListFragment
import hu.garvibex.tellmonapp.fragments.TutorialFragment

class MainActivity : AppCompatActivity() {

    /**
     * Stays null until onCreate looks it up, so callers must handle null before then.
     */
    internal var floatingButton: FloatingActionButton?=null

    /**
     * Returning true marks the tapped item as selected; an id not listed falls through to false
     * and leaves the selection as it was.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_history -> {
                swapFragments(DeviceTestListFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_servers -> {
                swapFragments(ServerListFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_app_info -> {
                swapFragments(AppInfoFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_tutorial -> {
                swapFragments(TutorialFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Passing this activity makes BetworkRegister unregister the receiver when the activity is
        // destroyed.
        BetworkRegister.registerBetwork(this)
        // With this activity as owner, values arrive only while it is started and observation ends
        // on destroy; a true value shows nothing.
        BetworkChecker.networkStateAsLiveData.observe(this) {
            if (!it){
                Toast.makeText(applicationContext, getString(R.string.no_network_available), Toast.LENGTH_LONG).show()
            }
        }
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)

        floatingButton = findViewById(R.id.fab)

        val toolbarTV = supportActionBar?.customView?.findViewById<TextView>(R.id.toolbarTitle)
        toolbarTV?.text = getString(R.string.test_device)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Runs on every creation, including recreation, so the first tab's fragment replaces
        // whatever was restored.
        swapFragments(DeviceTestListFragment.newInstance())

    }

    private fun swapFragments(fragment: Fragment) {
        // replace removes the current fragment from the content container, and the class simple
        // name becomes the new fragment's tag.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.design_bottom_sheet_slide_in, R.anim.design_bottom_sheet_slide_out)
                .replace(R.id.content, fragment, fragment.javaClass.simpleName)
                .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each fragment in the manager gets the result, so the one that started the request can
        // handle it.
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // The dialog cannot be dismissed by tapping outside it; only the positive button runs the
        // default back handling.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.exit))
            .setMessage(getString(R.string.exit_message))
            .setCancelable(false)
            .setPositiveButton(android.R.string.yes) { _, _ -> super@MainActivity.onBackPressed() }
            .setNegativeButton(android.R.string.no, null)
            .show()

    }
}
