/*
 * Shows the history of tested devices and starts the flow for testing a new one. onCreateView sets
 * up the list, its adapter and the host activity's floating button, then calls loadDevices.
 * loadDevices reads the device history and the server count off the main thread and shows either
 * the list or the empty text. A button tap opens the QR scanner, but only once at least one server
 * is known. A non-empty hardwareID returned from the scanner is passed to the server chooser, and
 * results from the chooser or from a device test reload the list.
 */
package hu.garvibex.tellmonapp.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.activities.QrCodeScannerActivity
import hu.garvibex.tellmonapp.activities.ServerChooserActivity
import hu.garvibex.tellmonapp.adapters.SimpleHistoryAdapter
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.views.RecyclerViewScrollListener

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.uiThread

class DeviceTestListFragment : Fragment() {
    companion object {

        /**
         * The new instance gets an empty arguments Bundle, so later reads of arguments do not
         * return null.
         */
        fun newInstance(): DeviceTestListFragment {
            val fragment = DeviceTestListFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * These request codes let onActivityResult tell returning screens apart: 40 is the
         * scanner, 41 the server chooser and 42 a device test.
         */
        const val QR_CODE_REQUEST_CODE = 40
        const val SERVER_LIST_REQUEST_CODE = 41
        const val DEVICE_TEST_REQUEST_CODE = 42
    }

    lateinit var recyclerView: RecyclerView
    var emptyText: TextView? = null
    /**
     * A value of -1 means loadDevices has not finished yet. It is written on the background thread
     * and read by the button's click handler.
     */
    private var serversSize: Int? = -1
    var adapter: SimpleHistoryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.history_fragment, container, false)
        recyclerView = view.findViewById(R.id.historyRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The double-bang on context requires the fragment to be attached when the view is
        // created.
        adapter = SimpleHistoryAdapter(context!!)
        recyclerView.adapter = adapter
        emptyText = view.findViewById(R.id.emptyDevices)
        setupPermissions()
        recyclerView.addOnScrollListener(RecyclerViewScrollListener())
        // The cast means this fragment must be hosted by MainActivity, or it throws
        // ClassCastException.
        val myFab: FloatingActionButton? = (activity as MainActivity).floatingButton
        // The button is handed to the scroll listener through its companion field myView, so it is
        // shared by every listener instance.
        RecyclerViewScrollListener.myView = myFab
        myFab?.imageResource = R.drawable.plus
        myFab?.hide()
        myFab?.show()
        myFab?.setOnClickListener {
            // A tap made before loading finishes sees -1 and shows the toast, as does a count of
            // 0. A count of 2 opens the scanner with REASON set to DEVICE.
            if(serversSize != -1 && serversSize!! > 0) {
                val intent = Intent(context, QrCodeScannerActivity:: class.java)
                intent.putExtra("REASON", "DEVICE")
                startActivityForResult(intent, QR_CODE_REQUEST_CODE)
            } else
                Toast.makeText(context, "Before you test a device , please add at least one server", Toast.LENGTH_SHORT).show()
        }
        loadDevices()
        return view

    }

    // Load tested devices and the server count in the background, then update the list
    private fun loadDevices() {
        doAsync {
            val db = TellmonRoomDatabase.getDatabase(context!!)
            val historyList = db.devicesForHistoryDao().getAllDevices()
            // Only the size of the server list is kept, as the gate for the button.
            serversSize = db.serverDao().getAllServer().size
            uiThread {
                if (historyList.isEmpty()) {
                    emptyText?.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    emptyText?.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    // The history is copied into a new ArrayList before it is handed to the
                    // adapter.
                    adapter?.setHistoryList(ArrayList(historyList))
                }
            }
        }
    }

    private fun setupPermissions() {
        // The request code 2 is the value matched in onRequestPermissionsResult. The request runs
        // on every onCreateView.
        ActivityCompat.requestPermissions(activity!!,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE),
                2)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast requires an AppCompatActivity host. The title is set through the custom toolbar
        // layout rather than the action bar's own title.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.setCustomView(R.layout.custom_toolbar)
        val title: TextView? = actionBar?.customView?.findViewById<TextView>(R.id.toolbarTitle)
        title?.gravity = Gravity.CENTER
        title?.typeface = Typeface.DEFAULT_BOLD
        title?.text = getText(R.string.test_device)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            2 -> {
                if (grantResults.size == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                    } else {
                        // permission denied
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled scan usually returns null data, so hardwareID is null and no chooser is
        // started. resultCode is not checked.
        if (requestCode == QR_CODE_REQUEST_CODE ) {
            val hardwareID = data?.getStringExtra("hardwareID")
            if (!hardwareID.isNullOrEmpty()) {
                startActivityForResult(Intent(context, ServerChooserActivity::class.java)
                        .putExtra("hardwareID", hardwareID), SERVER_LIST_REQUEST_CODE)

            }
        }

        // Both of these screens trigger a reload whatever their result code, which also refreshes
        // serversSize.
        if (requestCode == SERVER_LIST_REQUEST_CODE || requestCode == DEVICE_TEST_REQUEST_CODE)
            loadDevices()
    }
}
