/*
 * Runs a one-shot connectivity test for a single device. onCreate reads the device identifier from
 * the launching intent and posts a getDeviceInfo request to one server. On success it records the
 * result in the Room history table and shows the device's type, online state, ID and sorted
 * channel list. A CountDownTimer started before the request works as a watchdog: unless a response
 * callback cancels it first, its fifth tick stops the spinner, shows a generic error dialog and
 * cancels requests under DeviceTestActivity.DEVICE_TEST_TAG. Database work runs in Anko doAsync
 * blocks, views are updated inside uiThread, and pull-to-refresh restarts the activity with the
 * same intent.
 */
package hu.garvibex.tellmonapp.activities

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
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
import hu.garvibex.tellmonapp.adapters.SimpleDetailsAdapter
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

/**
 * Implements OnRefreshListener itself so the refresh layout can register `this` as its listener.
 */
class MinimalDeviceTestActivity: AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {


    lateinit var connectedStateIV: ImageView
    lateinit var connectedState: TextView
    lateinit var deviceID: TextView
    lateinit var deviceName : TextView

    lateinit var minimalChannelAdapter: SimpleDetailsAdapter
    private lateinit var recyclerView: RecyclerView
    lateinit var refreshLayout: SwipeRefreshLayout

    /**
     * Devices parsed from successful responses; the screen takes its channels from index 0, and
     * each activity instance sends only one request, so after a success this holds just the device
     * that was parsed.
     */
    val listDevice = arrayListOf<TELLDevice>()

    /**
     * Watchdog timer, nullable so the response callbacks and onDestroy can cancel it with a safe
     * call.
     */
    var counter: CountDownTimer? = null

    /**
     * Re-runs the whole test by finishing and relaunching with the same intent extras, which gives
     * a fresh listDevice, timer and request.
     */
    override fun onRefresh() {
        finish()
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.minimal_device_test)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            // Assigning displayOptions replaces every display flag, so only the custom view is
            // shown and the default title is hidden.
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            setDisplayShowCustomEnabled(true)
            setCustomView(R.layout.custom_toolbar)
        }
        // ActionBar title
        val viewToolbar = supportActionBar?.customView
        val toolbarTitle = viewToolbar?.findViewById<TextView>(R.id.toolbarTitle)

        toolbarTitle?.text = getText(R.string.test_device)

        // ActionBar icon
        val backIcon = AppCompatResources.getDrawable(applicationContext, R.drawable.ic_arrow_back_white)
        // The first icon slot of the custom toolbar becomes the back button.
        val toolbarIcon = viewToolbar?.findViewById<ImageView>(R.id.toolbarFisrtIcon)

        toolbarIcon?.setImageDrawable(backIcon)

        // ActionBar Icon onClick
        toolbarIcon?.setOnClickListener {

            // Set result status code
            this.setResult(30)
            finish()
        }

        deviceName = findViewById(R.id.minimalTestDeviceName)
        connectedStateIV = findViewById(R.id.minimalTestDeviceConnectedIcon)
        connectedState = findViewById(R.id.minimalTestDeviceConnectedState)
        deviceID = findViewById(R.id.minimalTestDeviceIDValue)

        refreshLayout = findViewById(R.id.deviceMinimalTestRefreshLayout)
        // The spinner runs from the start and is stopped only by a response callback or by the
        // watchdog.
        refreshLayout.isRefreshing = true
        refreshLayout.setOnRefreshListener(this)

        recyclerView = findViewById(R.id.minimalDetailsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        minimalChannelAdapter = SimpleDetailsAdapter(applicationContext)
        recyclerView.adapter = minimalChannelAdapter


        // Thirty seconds with one-second ticks; only the tick count matters, since the error path
        // runs when countStatus reaches 5 and onFinish just resets the count without restarting.
        counter = object : CountDownTimer(30 * 1000, 1000) {
            var countStatus = 0

            override fun onFinish() {
                countStatus = 0
            }

            override fun onTick(millisUntilFinished: Long) {
                countStatus +=1
                // Equality means the error path runs once, even though the timer keeps ticking
                // until its 30 seconds end.
                if(countStatus == 5){
                    refreshLayout.isRefreshing = false
                    // show error dialog
                    try {
                        ErrorDialog.showDialog(this@MinimalDeviceTestActivity, "Error", "Something went wrong",DialogInterface.OnClickListener{dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // Dismissing the dialog closes the activity.
                            finish()}, null).show()
                    } catch (ex: Exception){
                        // A failure to show the dialog is only printed, so the request
                        // cancellation below still runs.
                        ex.printStackTrace()
                    }

                    // Cancels pending requests registered under the tag that both request paths
                    // below use.
                    ApiServices.cancelRequestByTag(this@MinimalDeviceTestActivity.applicationContext, DeviceTestActivity.DEVICE_TEST_TAG)
                }
            }
        }.start()

        // Two launch modes: a "hardwareID" extra resolved through the history table, or a
        // "servers" list with a "deviceId" extra. With neither, no request is sent and the
        // watchdog later shows the error dialog.
        val bundle = intent.extras
        if (bundle != null) {
            Log.e("bundle hwid: ", bundle.toString())

            if (bundle.getString("hardwareID") != null) {
                doAsync {
                    // Get the server and device from history database
                    val DB = TellmonRoomDatabase.getDatabase(this@MinimalDeviceTestActivity.applicationContext)
                    // If the ID has no history entry the block ends silently, and the spinner
                    // keeps running until the watchdog fires.
                    val historyDevice = DB.devicesForHistoryDao().getDeviceInHistoryById(bundle.getString("hardwareID")!!) ?: return@doAsync
                    // The server is looked up by the IP and port stored with the history entry.
                    val server = DB.serverDao().getServerByIP(historyDevice.serverIp, historyDevice.serverPort)

                    uiThread {
                        // Without a matching server no request is made, which again leaves the
                        // outcome to the watchdog.
                        if (server == null) return@uiThread

                        // Call api request
                        val fullUrl = "http://${server.ip}" + ":" + "${server.port}" + "/mobileapp/getDeviceInfo"
                        val params = JSONObject()
                        params.put("hwId", bundle.getString("hardwareID"))
                        // The stored PIN hash is lowercased before it is sent.
                        params.put("pin", server.hashPin.toLowerCase())

                        ApiServices.post(applicationContext, fullUrl, params, tag = DeviceTestActivity.DEVICE_TEST_TAG) { json, error ->

                            val hasError = json!!.has("error")

                            // Success needs no transport error, a non-empty JSON object and no
                            // "error" key. json is force-unwrapped above, so a null body throws. A
                            // transport error or an empty body without an "error" key falls
                            // through both branches and is left to the watchdog.
                            if (error == null && json.length() != 0 && !hasError) {

                                Log.e("response: ", json.toString())

                                // Save device in database
                                doAsync {


                                    val DB = TellmonRoomDatabase.getDatabase(this@MinimalDeviceTestActivity.applicationContext)

                                    // Get device from history
                                    val deviceProperties = DB.devicesForHistoryDao().getDeviceInHistoryById(bundle.getString("hardwareID")!!)

                                    //Save to history
                                    val tellDevice = TELLDevice.fromJSON(json)
                                    listDevice.add(tellDevice)

                                    // isOnline ends up equal to the response's isOnline value;
                                    // org.json's getBoolean throws JSONException when the key is
                                    // missing or cannot be read as a boolean.
                                    var isOnline = false
                                    if (json.getBoolean("isOnline")){
                                        isOnline = json.getBoolean("isOnline")
                                    }

                                    // date is the current epoch time in milliseconds, stored as a
                                    // string.
                                    val deviceSave = Device(deviceId = bundle.getString("hardwareID")!!, serverIp = historyDevice.serverIp, serverPort = historyDevice.serverPort, isSucces = isOnline, date = System.currentTimeMillis().toString())
                                    Log.e("device save: ", deviceSave.toString())

                                    // A new ID is inserted; an existing row keeps its other fields
                                    // and only gets a fresh date and online flag.
                                    if (deviceProperties == null) {
                                        DB.devicesForHistoryDao().insertDevice(deviceSave)
                                    } else {
                                        deviceProperties.date = System.currentTimeMillis().toString()
                                        deviceProperties.isSucces = isOnline
                                        DB.devicesForHistoryDao().updateDeviceInHistory(deviceProperties)
                                    }

                                    // Insert data to adapter
                                    uiThread {

                                        // Cancelling the counter below keeps the watchdog from
                                        // showing its error after a successful result.
                                        refreshLayout.isRefreshing = false

                                        // Cancel counter
                                        counter?.cancel()


                                        deviceName.text = tellDevice.hardwareType
                                        // The helpers at the end of the class map the online flag
                                        // to a drawable and a string resource.
                                        connectedStateIV.setImageResource(setConnectedStateIcon(isOnline))
                                        connectedState.text = getString(setConnectedStateString(isOnline))
                                        deviceID.text = deviceSave.deviceId

                                        // sort channels
                                        if (listDevice.size >= 0) {
                                            // Channels of the first parsed device are sorted in
                                            // place before being passed to the adapter.
                                            val sortedList = listDevice.get(0).channelInfo
                                            sortedList!!.sort()
                                            minimalChannelAdapter?.setList(sortedList)
                                        }

                                    }
                                }
                            } else if (hasError) {
                                // An "error" key ends the test: the spinner and watchdog stop, and
                                // ErrorHandle turns the server's error code into a message.
                                refreshLayout.isRefreshing = false

                                // Cancel counter
                                counter?.cancel()

                                // Cancel counter
                                counter?.cancel()

                                // show error dialog
                                val errorMessage = ErrorHandle.getErrorMessage(this@MinimalDeviceTestActivity.applicationContext, json.getString("error"))

                                // Dismissing the dialog closes the activity.
                                ErrorDialog.showDialog(this@MinimalDeviceTestActivity, getString(R.string.error), errorMessage, null, DialogInterface.OnClickListener { dialogInterface, _ ->
                                    dialogInterface.dismiss()
                                    finish()
                                }).show()
                            }
                        }
                    }
                }

                // List of servers passed
            } else if (bundle.getParcelableArrayList<Server>("servers") != null) {
                val serversList: ArrayList<Server>? = bundle.getParcelableArrayList("servers")

                // serversList is asserted non-null because the check above read the same key; the
                // break at the end of the body means only the first server in the list is
                // contacted.
                for (server in serversList!!) {
                    val fullUrl = "http://${server?.ip}" + ":" + "${server?.port}" + "/mobileapp/getDeviceInfo"
                    val params = JSONObject()
                    // This path reads the ID from "deviceId", not from "hardwareID".
                    params.put("hwId", bundle.getString("deviceId"))
                    params.put("pin", server?.hashPin?.toLowerCase())
                    Log.e("url params: ", " ${bundle.getString("deviceId")}")


                    ApiServices.post(applicationContext, fullUrl, params, tag = DeviceTestActivity.DEVICE_TEST_TAG) { json, error ->

                        val hasError = json!!.has("error")

                        if (error == null && json.length() != 0 && !hasError) {

                            Log.e("response: ", json.toString())

                            // Save device in database
                            doAsync {


                                val DB = TellmonRoomDatabase.getDatabase(this@MinimalDeviceTestActivity.applicationContext)

                                // Get device from history
                                val deviceProperties = DB.devicesForHistoryDao().getDeviceInHistoryById(bundle.getString("deviceId")!!)

                                //Save to history
                                val tellDevice = TELLDevice.fromJSON(json)
                                listDevice.add(tellDevice)

                                var isOnline = false
                                if (json.getBoolean("isOnline")){
                                    isOnline = json.getBoolean("isOnline")
                                }

                                // Here the server address comes from the passed list rather than
                                // from a history entry.
                                val deviceSave = Device(deviceId = bundle.getString("deviceId")!!, serverIp = server.ip, serverPort = server.port, isSucces = isOnline, date = System.currentTimeMillis().toString())
                                Log.e("device save: ", deviceSave.toString())

                                if (deviceProperties == null) {
                                    DB.devicesForHistoryDao().insertDevice(deviceSave)
                                } else {
                                    // An existing entry is deleted and inserted again with the new
                                    // record, so all of its fields are replaced, unlike the update
                                    // in the hardwareID path.
                                    DB.devicesForHistoryDao().deleteDeviceById(bundle.getString("deviceId")!!)
                                    DB.devicesForHistoryDao().insertDevice(deviceSave)
                                }

                                // Insert data to adapter
                                uiThread {

                                    Log.e("device list: ", "$listDevice")

                                    refreshLayout.isRefreshing = false

                                    // Cancel counter
                                    counter?.cancel()


                                    deviceName.text = tellDevice.hardwareType
                                    connectedStateIV.setImageResource(setConnectedStateIcon(isOnline))
                                    connectedState.text = getString(setConnectedStateString(isOnline))
                                    deviceID.text = deviceSave.deviceId

                                    // sort channels
                                    if (listDevice.size >= 0) {
                                        val sortedList = listDevice.get(0).channelInfo
                                        sortedList!!.sort()
                                        minimalChannelAdapter?.setList(sortedList)
                                    }



                                }
                            }

                            // Ends the callback once the save has been scheduled.
                            return@post

                        } else if (hasError) {
                            // Cancel counter
                            counter?.cancel()

                            // Same error handling as the hardwareID path: the spinner and watchdog
                            // stop and a mapped message is shown.
                            refreshLayout.isRefreshing = false

                            // Cancel counter
                            counter?.cancel()

                            // show error dialog
                            val errorMessage = ErrorHandle.getErrorMessage(applicationContext, json.getString("error"))

                            ErrorDialog.showDialog(this@MinimalDeviceTestActivity, getString(R.string.error), errorMessage, null, DialogInterface.OnClickListener { dialogInterface, _ ->
                                dialogInterface.dismiss()
                                finish()
                            }).show()
                        }
                    }

                    // Only the first server is requested
                    break
                }
            }
        }
    }

    /**
     * Cancelling the timer here keeps the watchdog from running its error path after the activity
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        counter?.cancel()
    }

    /**
     * Returns a drawable resource ID: the success icon for true and the failed icon for false.
     */
    fun setConnectedStateIcon (isConnected: Boolean): Int {
        var icon = 0
        if (isConnected) {
            icon = R.drawable.icn_test_success
        } else {
            icon = R.drawable.icn_test_failed
        }

        return icon
    }

    /**
     * Returns a string resource ID: the able-to-connect text for true and the unable-to-connect
     * text for false.
     */
    fun setConnectedStateString (isConnected: Boolean): Int {
        var text : Int
        if (isConnected) {
            text = R.string.able_to_connect
        }else {
            text = R.string.unable_to_connect
        }
        return text
    }
}
