/*
 * Registers a new server or edits a stored one by checking its PIN against the server before
 * saving it to the local Room database. The launching intent chooses the mode: a QRDATA JSON
 * string fills serverDataObj directly, while a serverID loads the stored row on a background
 * thread and fills the fields. On Save, a progress dialog and a watchdog timer start, the hashed
 * PIN is posted to the status URL built from serverDataObj, and a reply without an "error" key
 * leads to an insert or update. After a successful save the activity finishes with result code 25.
 * serverDataObj must be set before Save is pressed, because createURL and the database lookups
 * read its "ip" and "port".
 */
package hu.garvibex.tellmonapp.activities

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.extensions.toSHA256
import hu.garvibex.tellmonapp.handler.ErrorHandle
import hu.garvibex.tellmonapp.helpers.ErrorDialog
import hu.garvibex.tellmonapp.models.Server
import hu.garvibex.tellmonapp.services.ApiServices

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.custom.onUiThread
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class AddNewServerActivity : AppCompatActivity() {

    /**
     * Holds the "ip" and "port" keys of the target server, taken from the QR JSON or rebuilt from
     * the stored row.
     */
    lateinit var serverDataObj: JSONObject
    /**
     * Watchdog timer for the pending request; it is cancelled on success, on error and in
     * onDestroy.
     */
    var counter: CountDownTimer? = null
    private var qrData: String? = null
    var serverID : Int? = -1
    private var btnSave: Button? = null
    /**
     * Set only when a serverID is received, so that Save takes the edit path instead of the add
     * path.
     */
    private var shouldUpdateServerItem = false
    var nameET: AutoCompleteTextView? = null
    var pinET: AutoCompleteTextView? = null
    var ipAndPortShow: TextView? = null
    var savedServer: Server? = null

    companion object {
        /**
         * Tag given to each status request so the watchdog can cancel it through
         * ApiServices.cancelRequestByTag.
         */
        const val SERVER_TAG = "SERVER_TAG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.add_new_server_layout)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)
        val view = supportActionBar?.customView
        val toolbarTitle = view?.findViewById<TextView>(R.id.toolbarTitle)
        val firstIcon = view?.findViewById<ImageView>(R.id.toolbarFisrtIcon)
        var firstDrawable = AppCompatResources.getDrawable(applicationContext,
                R.drawable.ic_arrow_back_white)
        firstIcon?.setImageDrawable(firstDrawable)
        // The back arrow in the custom toolbar closes the screen without setting a result.
        firstIcon?.setOnClickListener {
            finish()
        }
        toolbarTitle?.text = "TELLMon Servers"



        ipAndPortShow = findViewById(R.id.addServerIpAndPort)

        nameET = findViewById(R.id.addServerNameET)
        pinET = findViewById(R.id.addServerPinET)
        btnSave = findViewById(R.id.btnSaveServer)

        val bundle = intent.extras
        if(bundle != null) {
            // QR data takes priority over serverID; the QR text is shown as it is and must parse
            // as JSON, or the JSONObject constructor throws.
            if (bundle.getString("QRDATA")!= null) {
                qrData = bundle.getString("QRDATA")
                ipAndPortShow?.text = qrData
                serverDataObj = JSONObject(qrData)
            } else if (bundle.getInt("serverID") != -1) {
                serverID = bundle.getInt("serverID")
                shouldUpdateServerItem = true

                doAsync {
                    val db: TellmonRoomDatabase = TellmonRoomDatabase.getDatabase(applicationContext)
                    val serverDao = db.serverDao()
                    savedServer = serverDao.getServerById(serverID!!)

                    // Views may only be touched on the main thread, so the loaded row is applied
                    // here; if no row matches the id, the fields stay empty and serverDataObj is
                    // not set.
                    onUiThread {
                        if(savedServer != null) {
                            serverDataObj = JSONObject()
                            serverDataObj.put("ip", savedServer?.ip)
                            serverDataObj.put("port", savedServer?.port)
                            val ipAndPort = findViewById<TextView>(R.id.addServerIpAndPortTitle)
                            ipAndPort?.text = savedServer?.name
                            ipAndPortShow?.text = savedServer?.ip + ":" + savedServer?.port

                            nameET?.setText(savedServer?.name, TextView.BufferType.EDITABLE)
                            // The PIN field is prefilled with the stored hash rather than a PIN,
                            // which is why the Save path checks its length.
                            pinET?.setText(savedServer?.hashPin, TextView.BufferType.EDITABLE)
                        }
                    }
                }
            }
        }

        val dialog = ProgressDialog(this)
        dialog.setTitle("")
        // cnt is declared outside the click listener, so its count carries across clicks; it is
        // reset to zero only when it reaches 5.
        var cnt = 0;

        btnSave?.setOnClickListener {
            // The timer ticks once per second, but it is stopped by hand on the fifth tick. This
            // gives the request about five seconds before the error dialog appears, well short of
            // the 30-second span.
            counter = object : CountDownTimer(30000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    cnt++
                    if (cnt == 5) {
                        cnt = 0
                        cancel()
                        dialog.dismiss()

                        // Show error
                        val errorDialog = ErrorDialog.showDialog(this@AddNewServerActivity,
                                "Error",
                                "Something went wrong",
                                null,
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    dialogInterface?.dismiss()
                                }
                        )
                        errorDialog.show()

                        // Cancel request by tag
                        ApiServices.cancelRequestByTag(applicationContext, SERVER_TAG)
                    }

                }

                override fun onFinish() {

                }
            }


            // The timer and the progress dialog start before the request is sent, so each exit
            // path below must cancel the timer and dismiss the dialog.
            counter?.start()
            dialog.show()


            if(shouldUpdateServerItem == true){
                doAsync {
                    val db: TellmonRoomDatabase = TellmonRoomDatabase.getDatabase(applicationContext)
                    val serverDao = db.serverDao()
                    // The row is read again on this click instead of reusing savedServer, so this
                    // path uses the stored hashPin as it is at the time of the click.
                    val server = serverDao.getServerById(serverID!!)

                    activityUiThread {
                        if(server != null) {


                            val params = JSONObject()
                            var pin: String ?= ""
                            // Text longer than 8 characters is taken to be the untouched stored
                            // hash and is sent lowercased without hashing again. Shorter text,
                            // such as a new PIN "1234" (4 characters), is hashed first.
                            if (pinET?.text!!.toString().length > 8){
                                pin = server.hashPin?.toLowerCase()
                            }else{
                                pin = pinET?.text.toString().toSHA256()?.toLowerCase()
                            }

                            params.put("pin", pin)
                            // The request goes to the address held in serverDataObj. In the
                            // callback, success means no exception, a non-empty JSON object and no
                            // "error" key.
                            ApiServices.post(applicationContext, createURL(serverDataObj), params, SERVER_TAG) { json, e ->

                                if (e == null && json!!.length() > 0 && !json.has("error")) {
                                    dialog.dismiss()
                                    //It means that the PIN code is correct in case of adding a server
                                    doAsync {
                                        // Look up the server by its ip and port and update it on a separate thread
                                        val db: TellmonRoomDatabase = TellmonRoomDatabase.getDatabase(applicationContext)
                                        val serverDao = db.serverDao()
                                        // The row is found by ip and port rather than by serverID;
                                        // the !! means a missing row throws on this background
                                        // thread.
                                        val server = serverDao.getServerByIpAndPort(serverDataObj.getString("ip"), serverDataObj.getInt("port"))!!


                                        server.name  = nameET?.text.toString()
                                        // The same length rule as the request applies, so a
                                        // prefilled hash is kept and a short new PIN is stored as
                                        // its hash.
                                        if(pinET?.text!!.toString().length > 8) {

                                            server.hashPin = server.hashPin
                                        }else{

                                            server.hashPin  = pinET?.text.toString().toSHA256()
                                        }

                                        db.serverDao().updateServer(server)

                                        activityUiThread {
                                            dialog.dismiss()
                                            counter?.cancel()
                                            // Result code 25 tells the calling activity that a
                                            // server was saved.
                                            setResult(25)
                                            finish()
                                        }
                                    }
                                } else {
                                    counter?.cancel()
                                    dialog.dismiss()
                                    // A reply that carries "error" clears the PIN field so the
                                    // user can enter it again.
                                    if(json!!.has("error")){
                                        pinET?.setText("")
                                        pinET?.clearFocus()
                                    }

                                    // The raw "error" value is mapped to a display message;
                                    // optString gives an empty string when the key is absent.
                                    val errMsg = ErrorHandle.getErrorMessage(applicationContext, json.optString("error"))
                                    val errorDialog = ErrorDialog.showDialog(this@AddNewServerActivity, "Error", errMsg, null, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                                    errorDialog.show()
                                }

                            }
                        }
                    }

                }
            }else {
                // Send request to the server with PIN
                val params = JSONObject()
                // In add mode the typed PIN is always hashed and lowercased before it is sent.
                val pin = pinET?.text.toString().toSHA256()?.toLowerCase()
                params.put("pin", pin)

                ApiServices.post(applicationContext, createURL(serverDataObj), params, SERVER_TAG) { json, e ->
                    if (json == null) {
                        // A null reply means no usable response arrived. A connection toast is
                        // shown and the callback returns early, leaving the timer running until
                        // its fifth tick or until onDestroy.
                        Log.e("addserver response: ",json.toString())
                        dialog.dismiss()
                        Toast.makeText(applicationContext,  getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show()
                        return@post
                    }

                    if (json != null && json.length() > 0 && !json.has("error") && e == null) {
                        dialog.dismiss()
                        //It means that the PIN code is correct in case of adding a server
                        doAsync {
                            // Look up the server by its ip and port and save it on a separate thread
                            val db: TellmonRoomDatabase = TellmonRoomDatabase.getDatabase(applicationContext)
                            val serverDao = db.serverDao()
                            // The ip and port lookup keeps one row per server: scanning an
                            // existing server's code again updates that row instead of adding a
                            // duplicate.
                            val server = serverDao.getServerByIpAndPort(serverDataObj.getString("ip"), serverDataObj.getInt("port"))

                            if (server == null) {
                                // The stored hash comes from toSHA256 without lowercasing, while
                                // the value sent in the request was lowercased.
                                val server = saveServer(serverDataObj.getString("ip"), nameET?.text.toString(), serverDataObj.getInt("port"), pinET?.text.toString().toSHA256())
                                db.serverDao().insertServer(server)
                            } else {
                                server.name = nameET?.text.toString()
                                server.hashPin = pinET?.text.toString().toSHA256()
                                db.serverDao().updateServer(server)
                            }

                            activityUiThread {
                                dialog.dismiss()
                                counter?.cancel()
                                setResult(25)
                                finish()
                            }
                        }
                    } else {
                        counter?.cancel()
                        dialog.dismiss()
                        // json is non-null here because of the early return above, so has() and
                        // optString() are reached only with a real reply.
                        if(json.has("error")){
                            pinET?.setText("")
                            pinET?.clearFocus()
                        }

                        val errMsg = ErrorHandle.getErrorMessage(applicationContext, json.optString("error"))
                        val errorDialog = ErrorDialog.showDialog(this@AddNewServerActivity, "Error", errMsg, null, DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                        errorDialog.show()
                    }
                }
            }

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the watchdog so it cannot show a dialog or cancel requests after the activity is
        // gone.
        counter?.cancel()
    }

    fun createURL(json: JSONObject): String {
        return "http://" + json.getString("ip") + ":" + json.getInt("port") + "/mobileapp/getStatus"
    }

    /**
     * Only builds the Server object with its four fields set; the caller does the insert itself.
     */
    fun saveServer(ip: String, name: String, port: Int, hashPin: String): Server {
        val server = Server()
        server.ip = ip
        server.name = name
        server.port = port
        server.hashPin = hashPin

        return server
    }

}
