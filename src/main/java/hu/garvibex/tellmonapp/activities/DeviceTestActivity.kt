/*
 * Shows the outcome of testing one hardware device against a server. On create it shows a progress
 * dialog, starts a watchdog timer, and posts the device id and the server's lowercased hashed pin
 * to that server's getDeviceInfo endpoint. The server comes from the device history database when
 * the intent carries "hardwareID", or else from the first entry of a "servers" list, using
 * "deviceId". A successful reply becomes a TELLDevice in listDevice, and the device's online state
 * and timestamp are saved to history off the main thread before the UI fills the labels and
 * adapters. Error replies, or the timer's fifth tick, replace the progress dialog with an error
 * dialog that finishes the activity.
 */
package hu.garvibex.tellmonapp.activities

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.adapters.ChannelAdapter
import hu.garvibex.tellmonapp.adapters.DetailsAdapter
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.handler.ErrorHandle
import hu.garvibex.tellmonapp.helpers.ErrorDialog
import hu.garvibex.tellmonapp.models.Device
import hu.garvibex.tellmonapp.models.Server
import hu.garvibex.tellmonapp.models.TELLDevice
import hu.garvibex.tellmonapp.services.ApiServices

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class DeviceTestActivity : AppCompatActivity() {
    /**
     * Backs statusRecyclerView and is handed the whole listDevice once a reply has been parsed.
     */
    lateinit var adapter: DetailsAdapter
    /**
     * Receives the channelInfo of listDevice[0] after each successful reply.
     */
    lateinit var channelAdapter: ChannelAdapter
    private var mainActivity: MainActivity? = null
    /**
     * Shown in onCreate and dismissed by whichever comes first: the timer's fifth tick, an error
     * reply, or a rendered reply.
     */
    var progressDialog: ProgressDialog? = null
    var servername: TextView? = null
    var serverIPAndPort: TextView? = null
    var hwType: TextView? = null
    private lateinit var layoutManager: LinearLayoutManager
    private var recyclerViewTell: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Appended to from background threads, one entry per successful reply. The UI reads only index
     * 0 for the hardware type and channels, so the first parsed device is the one that labels the
     * screen.
     */
    val listDevice = arrayListOf<TELLDevice>()
    /**
     * Watchdog for the request. It is started in onCreate and cancelled on success, on error
     * replies and in onDestroy.
     */
    var counter: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_test_layout)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Swaps the default action bar title for the custom_toolbar layout, so the title and back
        // icon are set on that view below.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)
        val customView = supportActionBar?.customView
        val textviewTitle = customView?.findViewById<TextView>(R.id.toolbarTitle)
        textviewTitle?.text = "Device test"

        val backIcon = AppCompatResources.getDrawable(applicationContext, R.drawable.ic_arrow_back_white)

        // The first toolbar icon serves as the back button.
        customView?.findViewById<ImageView>(R.id.toolbarFisrtIcon)?.apply {
            setImageDrawable(backIcon)

            setOnClickListener {
                // Result code 30 goes to the caller only on this back path. The home menu item and
                // the error dialogs finish without setting it.
                setResult(30)
                finish()
            }
        }

        mainActivity = MainActivity()

        layoutManager = LinearLayoutManager(applicationContext)
        recyclerViewTell = findViewById(R.id.statusRecyclerView)
        recyclerViewTell?.layoutManager = layoutManager
        adapter = DetailsAdapter(applicationContext)
        channelAdapter = ChannelAdapter(applicationContext)
        recyclerViewTell?.adapter = adapter
        recyclerViewTell?.setHasFixedSize(true)
        recyclerViewTell?.isNestedScrollingEnabled = false

        servername = findViewById(R.id.deviceDetailsServerName)
        serverIPAndPort = findViewById(R.id.deviceDetailsServerIpPort)
        hwType = findViewById(R.id.deviceDetailsHW)


        progressDialog = ProgressDialog(this)
        progressDialog?.setTitle("")
        progressDialog?.show()
        // Counts ticks rather than reading millisUntilFinished. With a 30000 ms timer and a 1000
        // ms interval, count reaches 5 after about five seconds, which is when the request is
        // treated as failed. Later ticks pass 5 and do nothing.
        var count: Int = 0
        counter = object : CountDownTimer(30000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                count++
                if (count == 5) {
                    progressDialog?.dismiss()
                    try {
                        // The try keeps a failure to show the dialog from skipping the request
                        // cancellation that follows; the failure is only printed.
                        ErrorDialog.showDialog(
                            this@DeviceTestActivity,
                            "Error",
                            "Something went wrong",
                            DialogInterface.OnClickListener { dialogInterface, _ ->
                                dialogInterface.dismiss()
                                finish()
                            },
                            null
                        ).show()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    // Drops any request queued under DEVICE_TEST_TAG, so a late reply posted with
                    // that tag is not delivered after the timeout dialog.
                    ApiServices.cancelRequestByTag(applicationContext, DEVICE_TEST_TAG)
                }
            }
            override fun onFinish() {
                // Only resets the tick count; nothing restarts the timer.
                count = 0
            }
        }
        counter?.start()
        // The intent selects one of two entry modes. With no extras, nothing is requested and only
        // the timer ends the wait.
        val extras = intent.extras
        if (extras != null) {
            Log.e("bundle hwid: ", extras.toString())
            // "hardwareID" is checked first, so a "servers" list is read only when that key is
            // absent.
            if (extras.getString("hardwareID") != null) {
                // The Room lookups run off the main thread; only the network call and view updates
                // go through uiThread.
                doAsync {
                    val database = TellmonRoomDatabase.getDatabase(applicationContext)
                    val deviceInHistory =
                        database?.devicesForHistoryDao()?.getDeviceInHistoryById(extras.getString("hardwareID")!!)
                    // If the id has no history entry, or its server is not found, no request is
                    // sent and the progress dialog stays until the timer's fifth tick.
                    if (deviceInHistory != null) {
                        // The server is found by the ip and port stored on the history entry, so
                        // the device is re-tested against the server it was last seen on.
                        val server = database.serverDao()?.getServerByIP(deviceInHistory.serverIp, deviceInHistory.serverPort)
                        uiThread {
                            if (server != null) {
                                val url = "http://" + server.ip + ":" + server.port + "/mobileapp/getDeviceInfo"
                                val paramJSON = JSONObject()
                                paramJSON.put("hwId", extras.getString("hardwareID"))
                                paramJSON.put("pin", server.hashPin.toLowerCase())
                                // This call passes no tag, unlike the servers-list path, so the
                                // cancel by DEVICE_TEST_TAG in the timer does not target it.
                                ApiServices.post(
                                    applicationContext,
                                    url,
                                    paramJSON
                                ) { json, error ->
                                    if (error == null && !(json != null && json.length() == 0)) {
                                        // Even a non-empty reply may carry an "error" key.
                                        // ErrorHandle turns that code into a readable message, and
                                        // the listener given here finishes the activity when it is
                                        // tapped.
                                        if (json!!.has("error")) {
                                            progressDialog?.dismiss()
                                            counter?.cancel()
                                            ErrorDialog.showDialog(
                                                this@DeviceTestActivity,
                                                getString(R.string.error), ErrorHandle.getErrorMessage(
                                                    applicationContext,
                                                    json?.getString("error")!!
                                                ), null,
                                                DialogInterface.OnClickListener { dialogInterface, _ ->
                                                    dialogInterface.dismiss()
                                                    finish()
                                                }
                                            ).show()
                                        } else {
                                            // A non-empty reply without "error" is taken as device
                                            // info.
                                            Log.e("response: ", json.toString())
                                            // A second background block, because the history write
                                            // below must not run on the main thread where
                                            // ApiServices delivers the reply.
                                            doAsync {
                                                val database = TellmonRoomDatabase.getDatabase(applicationContext)
                                                // Read again here to choose between insert and
                                                // update.
                                                val dev =
                                                    database?.devicesForHistoryDao()?.getDeviceInHistoryById(extras.getString("hardwareID")!!)
                                                listDevice.add(TELLDevice.fromJSON(json))

                                                // The if-expression below yields the same value as
                                                // isOnline: true gives true and false gives false.
                                                val isOnline = json.getBoolean("isOnline")
                                                val device = Device(
                                                    extras.getString("hardwareID")!!,
                                                    deviceInHistory.serverIp,
                                                    deviceInHistory.serverPort,
                                                    if (json.getBoolean("isOnline")) {
                                                        json.getBoolean("isOnline")
                                                    } else {
                                                        false
                                                    },
                                                    System.currentTimeMillis().toString()
                                                )
                                                Log.e("device save: ", device.toString())

                                                // A new id gets a fresh row. An existing row keeps
                                                // its stored server and only has its date and
                                                // success flag refreshed.
                                                if (dev == null) {
                                                    database.devicesForHistoryDao()
                                                        ?.insertDevice(device)
                                                } else {
                                                    // The date is kept as epoch milliseconds in string
                                                    // form, for example "1700000000000".
                                                    dev.date = System.currentTimeMillis().toString()
                                                    dev.isSucces = isOnline
                                                    database.devicesForHistoryDao()
                                                        ?.updateDeviceInHistory(dev)
                                                }

                                                // Views are touched only after the history write
                                                // finishes, so the dialog closes once the data is
                                                // both saved and shown.
                                                uiThread {
                                                    progressDialog?.dismiss()
                                                    counter?.cancel()
                                                    servername?.text = server.name
                                                    // Formatted through the ip_port string resource,
                                                    // whereas the servers-list path joins ip and port
                                                    // with a plain colon.
                                                    serverIPAndPort?.text =
                                                        getString(R.string.ip_port, server.ip, server.port)
                                                    hwType?.text = listDevice[0].hardwareType
                                                    adapter.addList(listDevice)
                                                    if (listDevice.size >= 0) {
                                                        channelAdapter.setChannelList(listDevice[0].channelInfo!!)
                                                    }
                                                }
                                            }
                                        }
                                    } else if (json!!.has("error")) {
                                        progressDialog?.dismiss()
                                        counter?.cancel()
                                        ErrorDialog.showDialog(
                                            this@DeviceTestActivity,
                                            getString(R.string.error), ErrorHandle.getErrorMessage(
                                                applicationContext,
                                                json?.getString("error")!!
                                            ), null,
                                            DialogInterface.OnClickListener { dialogInterface, _ ->
                                                dialogInterface.dismiss()
                                                finish()
                                            }
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (extras.getParcelableArrayList<Server>("servers") != null) {
                // Servers arrive as Parcelables from the caller. The device id for this mode is
                // read from "deviceId", not "hardwareID".
                val serversList = extras.getParcelableArrayList<Server>("servers")!!

                for (server in serversList) {
                    // The safe calls inside the concatenation turn a null server field into the
                    // text "null" in the URL.
                    val url = "http://" + server?.ip + ":" + server?.port + "/mobileapp/getDeviceInfo"
                    val paramJSON = JSONObject()
                    paramJSON.put("hwId", extras.getString("deviceId"))
                    paramJSON.put("pin", server?.hashPin?.toLowerCase())
                    Log.e("url params: ", " " + extras.getString("deviceId"))
                    // Posted with DEVICE_TEST_TAG, so the timer's cancel call can drop this
                    // request.
                    ApiServices.post(applicationContext, url, paramJSON, DEVICE_TEST_TAG, { json, error ->
                        if (error == null && !(json != null && json.length() == 0)) {
                            if (json!!.has("error")) {
                                progressDialog?.dismiss()
                                counter?.cancel()
                                ErrorDialog.showDialog(
                                    this@DeviceTestActivity,
                                    getString(R.string.error), ErrorHandle.getErrorMessage(
                                        applicationContext,
                                        json?.getString("error")!!
                                    ), null,
                                    DialogInterface.OnClickListener { dialogInterface, _ ->
                                        dialogInterface.dismiss()
                                        finish()
                                    }
                                ).show()
                            } else {
                                Log.e("response: ", json.toString())
                                doAsync {
                                    val database = TellmonRoomDatabase.getDatabase(applicationContext)
                                    val devSaved =
                                        database.devicesForHistoryDao()?.getDeviceInHistoryById(extras.getString("deviceId")!!)

                                    // TELLDevice.fromJSON parses the same reply that supplies
                                    // isOnline below.
                                    listDevice.add(TELLDevice.fromJSON(json))

                                    val isOnline = json.getBoolean("isOnline")

                                    val device = Device(
                                        extras.getString("deviceId")!!,
                                        server.ip,
                                        server.port,
                                        if (json.getBoolean("isOnline")) {
                                            json.getBoolean("isOnline")
                                        } else {
                                            false
                                        },
                                        System.currentTimeMillis().toString()
                                    )
                                    Log.e("device save: ", device.toString())
                                    // An existing row is deleted and inserted again rather than
                                    // updated, so it takes the ip and port of the server just
                                    // queried instead of the ones stored before.
                                    if (devSaved == null) {
                                        database.devicesForHistoryDao()?.insertDevice(device)
                                    } else {
                                        database.devicesForHistoryDao()
                                            ?.deleteDeviceById(extras.getString("deviceId")!!)
                                        database.devicesForHistoryDao()?.insertDevice(device)
                                    }

                                    uiThread {
                                        Log.e("device list: ", listDevice.toString())
                                        progressDialog?.dismiss()
                                        counter?.cancel()
                                        // The server's name and address come from the intent's
                                        // Parcelable, not from the reply.
                                        servername?.text = server?.name
                                        serverIPAndPort?.text = server?.ip + ":" + server?.port
                                        hwType?.text = listDevice[0].hardwareType
                                        adapter.addList(listDevice)
                                        if (listDevice.size >= 0) {
                                            channelAdapter.setChannelList(
                                                listDevice[0].channelInfo!!
                                            )
                                        }
                                    }
                                }
                            }
                        } else if (json!!.has("error")) {
                            progressDialog?.dismiss()
                            counter?.cancel()
                            ErrorDialog.showDialog(
                                this@DeviceTestActivity,
                                getString(R.string.error), ErrorHandle.getErrorMessage(
                                    applicationContext,
                                    json?.getString("error")!!
                                ), null,
                                DialogInterface.OnClickListener { dialogInterface, _ ->
                                    dialogInterface.dismiss()
                                    finish()
                                }
                            ).show()
                        }
                    })
                    // Only the first server in the list is queried
                    break
                }
            }
        }
    }


    /**
     * Same request-and-save flow as the servers-list path, but it only inserts when the id has no
     * history row and handles only a non-empty, error-free reply. The server must be non-null,
     * because server?.ip!! throws on a null server as soon as an insert is needed.
     */
    private fun testDevice(paramJSON: JSONObject, url: String, server: Server? = null) {
        ApiServices.post(applicationContext, url, paramJSON, DEVICE_TEST_TAG, { json, error ->
            if (error == null && !(json != null && json.length() == 0)) {
                Log.e("response: ", json!!.toString())
                doAsync {
                    val database = TellmonRoomDatabase.getDatabase(applicationContext)
                    // The id is read back from the request body, so paramJSON must contain "hwId".
                    val devSaved = database.devicesForHistoryDao()?.getDeviceInHistoryById(paramJSON.getString("hwId"))

                    listDevice.add(TELLDevice.fromJSON(json))

                    if (devSaved == null) {
                        database.devicesForHistoryDao()?.insertDevice(
                            Device(
                                paramJSON.getString("hwId"), server?.ip!!, server.port,
                                if (json.getBoolean("isOnline")) {
                                    json.getBoolean("isOnline")
                                } else {
                                    false
                                },
                                System.currentTimeMillis().toString()
                            )
                        )
                    }

                    // Renders listDevice[0] like the onCreate paths and stops the watchdog.
                    uiThread {
                        progressDialog?.dismiss()
                        counter?.cancel()
                        servername?.text = server?.name
                        serverIPAndPort?.text = server?.ip + ":" + server?.port
                        hwType?.text = listDevice[0].hardwareType
                        adapter.addList(listDevice)
                        if (listDevice.size >= 0) {
                            channelAdapter.setChannelList(listDevice[0].channelInfo!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * Cancelling here stops ticks after destruction, so the fifth-tick dialog cannot be raised on
     * a finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        counter?.cancel()
    }

    /**
     * The home item finishes without setResult(30) and still defers to the superclass for its
     * return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Groups the test requests so ApiServices.cancelRequestByTag can drop them together.
         */
        const val DEVICE_TEST_TAG = "DEVICE_TEST_TAG"
    }

}
