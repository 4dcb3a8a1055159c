/*
 * Shows the live status of one saved server. It looks up the server by the "serverId" extra in the
 * Room database on a background thread, then on the UI thread shows its name and ip:port and posts
 * its lowercased hashPin to the server's status URL. The reply is turned into a single
 * ServerDetails row in the list. A progress dialog and a CountDownTimer start before the lookup,
 * and each reply path cancels the timer and dismisses the dialog first, so the timer's error
 * dialog only appears if no reply has come by its fifth tick.
 */
package hu.garvibex.tellmonapp.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.adapters.ServerDetailsAdapter
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.handler.ErrorHandle
import hu.garvibex.tellmonapp.helpers.ErrorDialog
import hu.garvibex.tellmonapp.models.ServerDetails
import hu.garvibex.tellmonapp.services.ApiServices
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class ServerDetailsActivity : AppCompatActivity() {

    private var serverName: TextView? = null
    private var serverIpAndport: TextView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Shared by onCreate and the request callback, which swaps in the one-item result list.
     */
    var adapter: ServerDetailsAdapter? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Kept as a field so the reply callbacks and onDestroy can cancel it.
     */
    var counter: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.server_status_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)
        val sup = supportActionBar?.customView

        val tv = sup?.findViewById<TextView>(R.id.toolbarTitle)
        tv?.text = "Server test"

        val img = AppCompatResources.getDrawable(applicationContext, R.drawable.ic_arrow_back_white)
        val back = sup?.findViewById<ImageView>(R.id.toolbarFisrtIcon)
        back?.setImageDrawable(img)
        back?.setOnClickListener {
            // Hands result code 30 back to the calling activity before closing.
            setResult(30)
            finish()
        }

        serverName = findViewById(R.id.serverNameDetails)
        serverIpAndport = findViewById(R.id.serverIpAndPortDetails)
        recyclerView = findViewById(R.id.serverStatusRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(applicationContext)
        adapter = ServerDetailsAdapter(applicationContext)
        recyclerView?.adapter = adapter
        progressDialog = ProgressDialog(this)
        progressDialog?.setTitle("")
        progressDialog?.show()
        // The timer object captures and changes this local variable; the activity keeps no other
        // tick count.
        var count = 0

        // Shows an error once five ticks pass without a response
        counter = object : CountDownTimer(30000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                count++

                if (count == 5) {
                    progressDialog?.dismiss()
                    try {
                        // The listener passed here closes the activity when the dialog button is
                        // pressed.
                        ErrorDialog.showDialog(this@ServerDetailsActivity, "Error", "Something went wrong", { dialog, _ ->
                            finish()
                            dialog.dismiss()
                        }, null).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFinish() {
                // This resets the count, but nothing restarts the timer, so no further ticks
                // follow.
                count = 0
            }
        }
        counter?.start()

        val extras = intent.extras
        // Without extras, or if no server has the given id, no request is sent and only the timer
        // ends the wait.
        if (extras != null) {
            doAsync {
                val server =
                    TellmonRoomDatabase.getDatabase(applicationContext).serverDao()
                        .getServerById(extras.getInt("serverId"))
                runOnUiThread {
                    if (server != null) {
                        serverName?.text = server.name
                        serverIpAndport?.text = "${server.ip}:${server.port}"

                        val json = JSONObject()

                        // The server expects the pin in lowercase under the "pin" key.
                        json.put("pin", server.hashPin.toLowerCase())

                        ApiServices.post(applicationContext, createUrl(server.ip, server.port), json) { response, error ->
                            if (error == null && response?.length() != 0) {
                                Log.e("server res: ", "$response")
                                val list = arrayListOf<ServerDetails>()
                                // The adapter always gets a list of exactly one entry built from
                                // the whole reply.
                                list.add(ServerDetails.createServerFromResponse(response)!!)
                                adapter?.setList(list)
                                progressDialog?.dismiss()
                                counter?.cancel()
                            } else {
                                // A missing error (an empty reply) or a JSON parse failure gets
                                // the generic connection message. Other errors show the reply's
                                // own "error" field, passed through ErrorHandle.
                                if (error == null || error.contains("JSONException")) {
                                    counter?.cancel()
                                    progressDialog!!.dismiss()
                                    val message = ErrorHandle.getErrorMessage(applicationContext, getString(R.string.error_server_connection))
                                    ErrorDialog.showDialog(this@ServerDetailsActivity, "Error", message, null) { dialog, _ ->
                                        finish()
                                        dialog.dismiss()
                                    }.show()
                                } else {
                                    counter?.cancel()
                                    progressDialog!!.dismiss()
                                    val message = ErrorHandle.getErrorMessage(applicationContext, response!!.getString("error"))
                                    ErrorDialog.showDialog(this@ServerDetailsActivity, "Error", message, null) { dialog, _ ->
                                        finish()
                                        dialog.dismiss()
                                    }.show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks from reaching the dialogs after the activity is gone.
        counter?.cancel()
    }

    /**
     * Builds a plain HTTP address from the stored ip and port. For port 8080 the result ends in
     * ":8080/mobileapp/getStatus".
     */
    private fun createUrl(ip: String, port: Int): String {
        return "http://$ip:$port/mobileapp/getStatus"
    }

}
