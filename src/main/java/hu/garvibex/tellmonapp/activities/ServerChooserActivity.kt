/*
 * Lets the user pick servers for a device test. It lists the stored servers in a RecyclerView,
 * keeps the picked ones in serversArray through the adapter's AddServerToDevice callbacks, and
 * sends them with the hardware ID to MinimalDeviceTestActivity when the button is tapped. Tapping
 * the add panel opens QrCodeScannerActivity with request code 30. A scan that returns result code
 * 11 is checked against the database by IP and port, and an unknown server goes to
 * AddNewServerActivity with request code 12. When that screen returns result code 25, the list is
 * reloaded from the database off the UI thread.
 */
package hu.garvibex.tellmonapp.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.adapters.ServersAdapter
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.extensions.setVisiblities
import hu.garvibex.tellmonapp.models.Server
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ServerChooserActivity : AppCompatActivity() {

    /**
     * Holds the current selection. Only the adapter callbacks below change it, and its size
     * decides whether the button starts the test.
     */
    private val serversArray = ArrayList<Server>()

    private lateinit var serversRecyclerView: RecyclerView
    var adapter: ServersAdapter? = null
    private var fab: FloatingActionButton? = null
    private var detailsGroup: Group? = null
    private var addServerPanel: ConstraintLayout? = null
    private var hardwerId: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.servers_list_layout)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbar.visibility = View.VISIBLE

        detailsGroup = findViewById(R.id.serverListDetails)
        detailsGroup?.setVisiblities(true)

        //create custom header
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)

        val cView: View? = supportActionBar?.customView
        val cToolbarTitleTextView: TextView? = cView?.findViewById(R.id.toolbarTitle)
        val cToolbarFirstIcon: ImageView? = cView?.findViewById(R.id.toolbarFisrtIcon)

        val icon: Drawable? = AppCompatResources.getDrawable(applicationContext, R.drawable.ic_arrow_back_white)

        cToolbarTitleTextView?.text = getText(R.string.test_device)
        cToolbarFirstIcon?.setImageDrawable(icon)
        cToolbarFirstIcon?.setOnClickListener {
            finish()
        }

        hardwerId = findViewById(R.id.readDeviceHWID)

        // Without extras the ID view keeps its layout text. The same extra is read again when the
        // test is started.
        if (intent.extras != null) {
            hardwerId?.text = intent.extras?.getString("hardwareID")
        }


        // The adapter calls these when a row is selected or deselected. ArrayList.remove drops
        // only the first element equal to the item, so if the same server was added twice, one
        // copy stays after one remove.
        val addServerToDevice = object : ServersAdapter.AddServerToDevice {
            override fun removeServer(item: Server) {
                serversArray.remove(item)
                Log.e(javaClass.name, serversArray.toString())
            }

            override fun addServer(item: Server) {
                serversArray.add(item)
                Log.e(javaClass.name, serversArray.toString())
            }
        }

        adapter = ServersAdapter(this, true, addServerToDevice)

        serversRecyclerView = findViewById(R.id.serversRecyclerView)
        serversRecyclerView.adapter = adapter
        serversRecyclerView.layoutManager = LinearLayoutManager(applicationContext)

        fab = findViewById(R.id.fabTestServer)

        fab?.visibility = View.VISIBLE
        addServerPanel = findViewById(R.id.addServerPanel)

        fab?.setOnClickListener {
            // With nothing selected, a toast is shown and the screen stays open.
            if (serversArray.size > 0) {
                val testDevice = Intent(applicationContext, MinimalDeviceTestActivity::class.java)

                testDevice.apply {
                    if (serversArray.size != 0) {
                        // ArrayList is Serializable, so the whole selection travels as one extra
                        // under "servers".
                        putExtra("servers", serversArray as java.io.Serializable)
                        putExtra("deviceId", intent.extras?.getString("hardwareID"))
                    } else {
                        putExtra("servers", "empty")
                    }
                }
                startActivity(testDevice)
                // Finishing takes the chooser off the back stack, so leaving the test screen does
                // not return here.
                finish()
            } else {
                Toast.makeText(applicationContext, "Please select at least one server", Toast.LENGTH_SHORT).show()
            }
        }

        addServerPanel?.setOnClickListener {
            val intent = Intent(applicationContext, QrCodeScannerActivity::class.java)
            intent.putExtra("REASON", "server")
            // Code 30 is matched in onActivityResult together with result code 11.
            startActivityForResult(intent, 30)
        }

        // The Room query runs on a background thread. Only the adapter update is posted back to
        // the UI thread.
        doAsync {
            val database = TellmonRoomDatabase.getDatabase(applicationContext)
            val serverList = database.serverDao().getAllServer()
            uiThread {
                adapter?.setList(ArrayList(serverList))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == 30 && resultCode == 11) {
            if (data != null) {
                doAsync {
                    val database = TellmonRoomDatabase.getDatabase(applicationContext)
                    val serverList = database.serverDao().getAllServer()
                    // The scanned text must be JSON with an "ip" string and an integer "port". If
                    // either is missing, JSONObject throws inside the background block and nothing
                    // is posted to the UI.
                    val jsonObject = JSONObject(data.getStringExtra("data"))
                    val serverCheck = database.serverDao().getServerByIpAndPort(jsonObject.getString("ip"), jsonObject.getInt("port"))

                    uiThread {

                        // A null result means no stored server has this IP and port pair. The raw
                        // QR text is then passed on unchanged under "QRDATA".
                        if (serverCheck == null) {
                            val scanQRIntent = Intent(applicationContext, AddNewServerActivity::class.java)
                            scanQRIntent.putExtra("QRDATA", data.extras?.getString("data"))
                            startActivityForResult(scanQRIntent, 12)
                            // This refresh uses the list read before the new server is added. The
                            // code-12 branch below reloads it after the add screen returns.
                            adapter?.setList(ArrayList(serverList))
                            adapter?.notifyDataSetChanged()
                        } else {
                            Toast.makeText(applicationContext, "You already have this server", Toast.LENGTH_SHORT).show()
                        }

                    }
                }
            }
        }

        // After the add screen returns code 25, the servers are read again so the list matches the
        // database.
        if (requestCode == 12 && resultCode == 25) {

            doAsync {
                val database = TellmonRoomDatabase.getDatabase(applicationContext)
                val serverList = database.serverDao().getAllServer()
                uiThread {
                    adapter?.setList(ArrayList(serverList))
                    adapter?.notifyDataSetChanged()
                }

            }
        }

    }
}
