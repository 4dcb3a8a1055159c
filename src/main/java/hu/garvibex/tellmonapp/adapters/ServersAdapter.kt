/*
 * Shows a list of servers in a RecyclerView, one row per server with its name, "ip:port" and a QR
 * code built from a JSON object holding the port and ip. The row works in one of two modes, chosen
 * by showSelectBox on each bind. In select mode a checkbox reports toggles to the listener.
 * Otherwise a menu button swipes the row open to reveal edit and delete, and tapping the name or
 * address opens the details screen. Delete first queries devices on a background thread, then asks
 * for confirmation on the UI thread, then deletes on a background thread and drops the row.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.AddNewServerActivity
import hu.garvibex.tellmonapp.activities.ServerDetailsActivity
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.extensions.toPX
import hu.garvibex.tellmonapp.helpers.CreateQRCodeHelper
import hu.garvibex.tellmonapp.models.Server
import hu.garvibex.tellmonapp.views.MySwipeLayout
import hu.garvibex.tellmonapp.views.QRCodeDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * showSelectBox is read on every bind, so changing it only affects rows bound after the change;
 * listener may be null, and then checkbox toggles are only recorded locally.
 */
class ServersAdapter(
    var context: Context,
    var showSelectBox: Boolean = false,
    var listener: AddServerToDevice? = null
) :
    RecyclerView.Adapter<ServersAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var serverList = ArrayList<Server>()
    /**
     * Holds at most one entry, under the key "position": the index of the row whose swipe menu is
     * currently open.
     */
    private var selectedItem = HashMap<String, Int>()
    /**
     * Ids of the servers whose box is checked, so that a recycled row shows its own server's box.
     */
    private val checkedServerIds = HashSet<Int>()

    companion object {
        const val ANIMATE_START="START"
        const val ANIMATE_BACK="BACK"
    }

    /**
     * Callbacks fired by the select-mode checkbox, once per toggle, with the row's server.
     */
    interface AddServerToDevice {
        fun addServer(item: Server)
        fun removeServer(item: Server)
    }

    /**
     * Caches the view lookups of one swipe_server_item row so binding does not search the layout
     * again.
     */
    inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val serverItemContainer = v.findViewById<ConstraintLayout>(R.id.serverItemContainer)
        val swipeContainerItemHistory = v.findViewById<MySwipeLayout>(R.id.swipeContainerItemHistory)
        val serverName = v.findViewById<TextView>(R.id.serverItemName)
        val serverPortAndIP = v.findViewById<TextView>(R.id.serverItemIpAndPort)
        val serverSelectBox = v.findViewById<CheckBox>(R.id.serverItemCheckBox)
        val edit = v.findViewById<ImageView>(R.id.edit)
        val delete = v.findViewById<ImageView>(R.id.delete)
        val optionalMenuBtn = v.findViewById<ImageView>(R.id.serverItemOptionalButton)
        val qrcode = v.findViewById<ImageView>(R.id.qrcode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = inflater.inflate(R.layout.swipe_server_item, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return serverList.size
    }



    override fun onBindViewHolder(viewHolder: MyViewHolder, position: Int) {

        val server = serverList[position]
        viewHolder.serverName.text = server.name
        viewHolder.serverPortAndIP.text = "${server.ip}:${server.port}"
        // Per-bind flag captured by this row's click lambdas: true means the next menu tap opens
        // the row. Every rebind starts it at true again.
        var pull=true

        // Check adapter [showSelectBox] value and set server item interactive controls
        if (showSelectBox) {
            viewHolder.optionalMenuBtn.visibility = View.GONE
            // Checking the box calls addServer and unchecking calls removeServer. With no
            // listener, nothing happens. The box first shows this server's own state, with no
            // listener set, since a recycled row keeps the box of the server it showed before.
            viewHolder.serverSelectBox.setOnCheckedChangeListener(null)
            viewHolder.serverSelectBox.isChecked = server.id in checkedServerIds
            viewHolder.serverSelectBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    checkedServerIds.add(server.id)
                    listener?.addServer(server)
                } else {
                    checkedServerIds.remove(server.id)
                    listener?.removeServer(server)
                }
            }
        } else {
            viewHolder.serverSelectBox.visibility = View.GONE
            viewHolder.optionalMenuBtn.visibility = View.VISIBLE
            viewHolder.optionalMenuBtn.setOnClickListener {
                // Before acting on this row, a different open row is rebound through
                // notifyItemChanged. For example, with row 2 open, a tap on row 5's menu rebinds
                // row 2, then swipes row 5 and records 5.
                if(selectedItem.isNotEmpty()){
                    if(!selectedItem["position"]?.equals(position)!!){
                        val pos=selectedItem["position"]!!
                        notifyItemChanged(pos)
                    }
                }
                if(pull){
                    viewHolder.swipeContainerItemHistory.animateSwipeLeft()
                    selectedItem["position"]=position
                    pull=false
                }else if(!pull){
                    // The row is only swiped back when it is the recorded open row; otherwise pull
                    // just flips to true so the next tap opens it again.
                    if(selectedItem["position"]==position){
                        viewHolder.swipeContainerItemHistory.animateReset()
                        selectedItem.remove("position")
                    }
                    pull=true
                }
            }


            val clickTextViews = arrayOf(viewHolder.serverName,viewHolder.serverPortAndIP)
            clickTextViews.forEach {
                it.setOnClickListener {
                    context.startActivity(
                        Intent(context, ServerDetailsActivity::class.java)
                            .putExtra("serverId", server.id)
                    )

                }
            }
            // Closes the menu and clears the open-row record before leaving. The cast throws a
            // ClassCastException unless context is an AppCompatActivity, and the hosting activity
            // receives the result under request code 25.
            viewHolder.edit.setOnClickListener {
                viewHolder.swipeContainerItemHistory.animateReset()
                pull = true
                selectedItem.remove("position")
                (context as AppCompatActivity).startActivityForResult(
                    Intent(context, AddNewServerActivity::class.java)
                        .putExtra("serverID", server.id),
                    25
                )
            }
            // delete the server (and its devices) after confirmation
            viewHolder.delete.setOnClickListener {
                viewHolder.swipeContainerItemHistory.animateReset()
                pull = true
                selectedItem.remove("position")
                // The device lookup by this server's ip and port runs off the main thread, and its
                // result picks the dialog text; the dialog itself must be built in uiThread.
                doAsync {
                    val dao = TellmonRoomDatabase.getDatabase(context).devicesForHistoryDao()
                    val devicesByServer = dao.getDeviceByServerdatas(server.ip, server.port)
                    val message = if (devicesByServer.isNotEmpty()) {
                        "Aru you sure to delete this server? It will delete the all devices what connected by this servers"
                    } else {
                        "Are you sure to delete this server?"
                    }

                    uiThread {
                        deleteDialog(message,
                            DialogInterface.OnClickListener { dialog, which ->
                                doAsync {
                                    // Confirmed deletion runs on another background thread.
                                    // Devices are removed only if the earlier lookup found any,
                                    // and removeAt below runs on the UI thread right away without
                                    // waiting for these deletes.
                                    val database = TellmonRoomDatabase.getDatabase(context)
                                    database.serverDao().deleteServersById(server.id)

                                    if (devicesByServer.isNotEmpty()) {
                                        database.devicesForHistoryDao().deleteDeviceByServer(server.ip, server.port)
                                    }
                                }
                                removeAt(position)
                                dialog.dismiss()
                            }).show()

                    }
                }

            }
        }

        // The QR code holds only port and ip, as JSON text, so scanning it gives the connection
        // data and not the name.
        var data=JSONObject()
        data.put("port",server.port)
        data.put("ip",server.ip)
        val qrcode=CreateQRCodeHelper.createQRCode(data.toString())
        val drawable=BitmapDrawable(context.resources,qrcode)
        viewHolder.qrcode.setImageDrawable(drawable)
        viewHolder.qrcode.setBackgroundColorResource(R.color.btnActive)
        viewHolder.qrcode.setOnClickListener {
            // A tap builds the bitmap again from the same JSON and opens the dialog only when
            // creation returned non-null.
            val qrcode=CreateQRCodeHelper.createQRCode(data.toString())
            if(qrcode!=null){
                QRCodeDialog.showQRCodeDialog(context,server.name,qrcode).show()
            }
        }
    }

    /**
     * Removes the row and animates its removal. The range change rebinds the rows from position
     * onward so their click lambdas capture their new indexes; for example, removing index 1 of 5
     * rebinds from index 1 with count 4.
     */
    fun removeAt(position: Int) {
        serverList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, serverList.size)
    }

    /**
     * Returns the builder, not a shown dialog; the caller must call show(). "No" only dismisses,
     * and "Yes" runs listenerdelete.
     */
    internal fun deleteDialog(
        message: String = "",
        listenerdelete: DialogInterface.OnClickListener?
    ): AlertDialog.Builder {
        return AlertDialog.Builder(context)
            .setTitle("Delete")
            .setMessage(message)
            .setNegativeButton(android.R.string.no) { dialog, which -> dialog.dismiss() }
            .setPositiveButton(android.R.string.yes, listenerdelete)
    }

    internal fun setList(list: ArrayList<Server>) {
        // The adapter keeps the caller's list object itself, so removeAt also shrinks that list.
        // checkedServerIds is left as it was.
        serverList = list
        notifyDataSetChanged()
    }

    // Slides the item container to reveal (START) or hide (BACK) the edit/delete buttons
    private fun animateMargin(state:String, view: MyViewHolder?) {
        // Any other state does nothing.
        if(state==ANIMATE_START){
            // Every frame sets the same end layout, whatever interpolatedTime is, so the container
            // takes its final margins on the first frame and then stays there for the rest of the
            // run.
            val a = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        60.toPX()
                    )
                    // Gives a 60-unit-high row a start margin of -120 and an end margin of 125,
                    // each passed through toPX, which pushes the container left to uncover the
                    // buttons.
                    params.marginStart = (-120).toPX()
                    params.marginEnd = 125.toPX()
                    view?.serverItemContainer?.layoutParams = params
                }
            }
            // Runs for 1500 ms.
            a.setDuration(1500)
            view?.serverItemContainer?.startAnimation(a)
        }else if(state==ANIMATE_BACK){
            val a = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        60.toPX()
                    )
                    // Zero margins put the container back in its resting place, which hides the
                    // buttons again.
                    params.marginStart = 0.toPX()
                    params.marginEnd = 0.toPX()
                    view?.serverItemContainer?.layoutParams = params
                }
            }
            a.setDuration(1500)
            view?.serverItemContainer?.startAnimation(a)
        }
    }
}
