/*
 * Shows the servers saved in the Room database as a list, or an empty-state text when there are
 * none, and lets the user add a server by scanning a QR code. onCreateView binds the views and the
 * adapter, loads the list on a background thread, and sets the host MainActivity's floating button
 * to open the scanner with request code 11. onActivityResult reads ip and port from the scanned
 * JSON and checks the DAO for a matching server. Only when no server matches does it open
 * AddNewServerActivity with request code 25, and a result of 25 from that screen reloads the list.
 * onAttach puts the custom toolbar in the action bar and titles it with the servers string.
 */
package hu.garvibex.tellmonapp.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.AddNewServerActivity
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.activities.QrCodeScannerActivity
import hu.garvibex.tellmonapp.adapters.ServersAdapter
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.extensions.setVisiblities

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ServerListFragment : Fragment() {
    companion object {
        /**
         * Attaches an empty Bundle, so arguments is non-null for instances built here; the
         * shouldUpdate branch in onCreateView runs only if a caller also puts "yes" under that
         * key.
         */
        fun newInstance(): ServerListFragment {
            val fragment = ServerListFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    private lateinit var readDeviceTV: TextView
    private lateinit var titleTV: TextView
    private lateinit var savedServerTV: TextView
    private var detailsGroup: Group? = null

    /**
     * Created in onCreateView and filled by loaddataFromDatabase; while it is null, the ?. call to
     * setList is skipped.
     */
    var adapter: ServersAdapter? = null
    lateinit var serversRecyclerView: RecyclerView
    var emptyTv: TextView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.servers_list_layout, container, false)
        serversRecyclerView = view.findViewById(R.id.serversRecyclerView)
        titleTV = view.findViewById(R.id.readDeviceName)
        readDeviceTV = view.findViewById(R.id.readDeviceHWID)
        savedServerTV = view.findViewById(R.id.addServerText)
        detailsGroup = view.findViewById(R.id.serverListDetails)
        detailsGroup?.setVisiblities(false)
        emptyTv = view.findViewById(R.id.emptyServers)
        Log.e("arg", "${arguments}")
        // context!! throws if the fragment is not attached when its view is created.
        adapter = ServersAdapter(context!!, false, null)
        serversRecyclerView?.apply {
            adapter = this@ServerListFragment.adapter

            layoutManager = LinearLayoutManager(this@ServerListFragment.context)
        }
        loaddataFromDatabase()

        // The cast throws ClassCastException under any host other than MainActivity;
        // floatingButton may be null, so each call below goes through ?.
        val button = (activity as MainActivity).floatingButton
        button?.setImageResource(R.drawable.add_server)
        button?.hide()
        button?.show()
        button?.setOnClickListener {
            // The result is handled in onActivityResult only when both requestCode and resultCode
            // are 11.
            startActivityForResult(Intent(context, QrCodeScannerActivity::class.java).apply {
                putExtra("REASON", "SERVER")
            }, 11)
        }
        if (arguments != null) {
            // A missing key yields null, and a nullable equals on null returns false, so only the
            // exact value "yes" reloads the list.
            if (arguments?.getString("shouldUpdate").equals("yes")) {
                loaddataFromDatabase()
                Toast.makeText(
                    context!!,
                    "sadsad",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        return view
    }

    /**
     * Runs the DAO query off the main thread, then applies the result on the UI thread, where
     * views may be touched. An empty list shows emptyTv and removes the RecyclerView with GONE. A
     * non-empty list does the reverse and passes the adapter a new ArrayList copy of the rows.
     * context!! throws if the fragment has been detached by the time the background block runs.
     */
    private fun loaddataFromDatabase() {
        doAsync {
            val servers = TellmonRoomDatabase.getDatabase(context!!).serverDao().getAllServer()
            uiThread {
                if (servers.isEmpty()) {
                    emptyTv?.visibility = View.VISIBLE
                    serversRecyclerView.visibility = View.GONE
                } else {
                    emptyTv?.visibility = View.GONE
                    serversRecyclerView.visibility = View.VISIBLE
                    adapter?.setList(ArrayList(servers))
                }
            }
        }
    }

    private fun hideDatas(shouldShow: Boolean) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 11 && resultCode == 11) {
            if (data != null) {
                doAsync {
                    val dao = TellmonRoomDatabase.getDatabase(context!!).serverDao()
                    // org.json getString and getInt throw JSONException if the scanned text lacks
                    // ip or port, or if port cannot be read as an int.
                    val dataObj = JSONObject(data.getStringExtra("data"))
                    val server = dao.getServerByIpAndPort(
                        dataObj.getString("ip"),
                        dataObj.getInt("port")
                    )
                    uiThread {
                        // For example, if a scan's ip and port match no stored row, the add screen
                        // opens with the raw scanned text as QRDATA. If a row already has that
                        // pair, only a toast is shown and nothing is started.
                        if (server == null) {
                            startActivityForResult(
                                Intent(
                                    context,
                                    AddNewServerActivity::class.java
                                ).apply {
                                    putExtra("QRDATA", "${data.getStringExtra("data")}")
                                }, 25
                            )
                        } else {
                            Toast.makeText(
                                context,
                                "You already have this server",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
        // This is a separate check, not an else. A code-25 result comes from the add screen, and
        // reloading makes the new server appear in the list.
        if (requestCode == 25 && resultCode == 25) {
            loaddataFromDatabase()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires an AppCompatActivity host. The title view is looked up inside the
        // custom layout that was just set, so setCustomView must run first.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setDisplayShowCustomEnabled(true)
            setCustomView(R.layout.custom_toolbar)
        }
        val view = supportActionBar?.customView
        val title = view?.findViewById<TextView>(R.id.toolbarTitle)
        title?.apply {
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            text = getText(R.string.servers)
        }
    }
}
