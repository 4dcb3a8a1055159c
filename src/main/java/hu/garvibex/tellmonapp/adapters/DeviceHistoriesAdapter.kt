/*
 * Shows a list of device history entries, one row each, with the entry's date, its device id and a
 * success or failure icon. Each bind looks up the row's server in the Room database off the main
 * thread and stores it on the view holder, where the tap handlers read it later. Successful rows
 * expand on tap into a details panel with that server's name and address. Failed rows instead show
 * retest controls, which open ServerChooserActivity or post a device-info request to the server.
 * setHistoryList swaps the whole list and redraws every row.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.ServerChooserActivity
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.extensions.setAllOnClickListener
import hu.garvibex.tellmonapp.extensions.toSHA256
import hu.garvibex.tellmonapp.handler.ErrorHandle
import hu.garvibex.tellmonapp.helpers.DateFormatHelper
import hu.garvibex.tellmonapp.models.Device
import hu.garvibex.tellmonapp.models.Server
import hu.garvibex.tellmonapp.services.ApiServices

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class DeviceHistoriesAdapter(val context: Context, var succesServer: Server? = null) : RecyclerView.Adapter<DeviceHistoriesAdapter.MyViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Replaced as a whole by setHistoryList; it starts empty, so getItemCount returns 0 until the
     * first list arrives.
     */
    private var itemList = emptyList<Device>()

    /**
     * Holds the row's views and the server found for the row, so the async lookup and the click
     * handlers share one place per row.
     */
    inner class MyViewHolder(v: View): RecyclerView.ViewHolder(v){
        val mainContainer: ConstraintLayout = v.findViewById(R.id.historyItemMain)
        val subContainer: ConstraintLayout = v.findViewById(R.id.historyItemDetails)
        
        val deviceStatusIcon: ImageView = v.findViewById(R.id.itemHistoryStatusIcon)
        val deviceIpPortAddress: TextView = v.findViewById(R.id.itemHistoryIPAddress)
        val deviceWriteIcon: ImageView = v.findViewById(R.id.itemHistoryWriteIcon)
        val itemHistoryReIcon: ImageView = v.findViewById(R.id.itemHistoryReIcon)
        val openArrow: ImageView = v.findViewById(R.id.itemHistoryBottomArrow)
        val itemHistoryReText: TextView = v.findViewById(R.id.itemHistoryRetesting)
        val deviceHistoryDate: TextView = v.findViewById(R.id.itemHistoryDate)
        val historyErrorGroup: Group = v.findViewById(R.id.historyErrorGroup)

        //device details
        val historyServerName: TextView = v.findViewById(R.id.itemHistorySubName)
        val historyServerIPPORT: TextView = v.findViewById(R.id.itemHistorySubIPAndPort)
        val itemHistorySubIcon: ImageView = v.findViewById(R.id.itemHistorySubIcon)
        val retestingGroup: Group = v.findViewById(R.id.retestingFields)
        // The server of the device bound last, set on the main thread once it is looked up.
        var server: Server? = null

    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(inflater.inflate(R.layout.history_list_item,parent,false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val device = itemList[position]
        // The expand state lives only in this bind's click-listener closure, so every rebind of a
        // recycled holder starts collapsed, which matches the subPanelUI call below.
        var isShow = true
        
        // Collapses the details panel first, since a recycled holder may still show the panel
        // opened for an earlier row.
        subPanelUI(holder, false,null)
        
        holder.deviceHistoryDate.text = DateFormatHelper.getDate(device.date.toLong())
        // Sets the retest controls, the arrow and the status icon for the success or failure case.
        hideMainItems(holder, device.isSucces, device)
        holder.deviceIpPortAddress.text = device.deviceId

        // Cleared before the lookup so a recycled holder does not keep the previous row's server
        // while the query runs.
        holder.server = null
        doAsync {
            val server = TellmonRoomDatabase.getDatabase(context).serverDao().getServerByIP(device.serverIp, device.serverPort)
            // The result is kept only if the holder is still at the position it was bound for; if
            // it was rebound to another row in the meantime, the server it found is dropped.
            uiThread { if (holder.adapterPosition == position) holder.server = server }
        }

        // Only successful rows can expand; with isSucces false the listener is removed below, so a
        // tap does nothing.
        if(device.isSucces){
            holder.mainContainer.setOnClickListener {
                if(isShow){
                    // Reads the row's server at tap time, when the database lookup above may have
                    // finished.
                    subPanelUI(holder, true,holder.server)
                    isShow = false
                }else{
                    isShow = true
                    subPanelUI(holder, false, null)
                }
            }
        } else {
            // Needed because a holder recycled from a successful row would otherwise keep that
            // row's expand listener.
            holder.mainContainer.setOnClickListener(null)
        }

        holder.itemHistorySubIcon.setOnClickListener {
            context.startActivity(Intent(context, ServerChooserActivity::class.java)
                .putExtra("hardwareID",device.deviceId))
        }

        // Opens the same screen as the sub icon and also collapses the details panel.
        holder.retestingGroup.setAllOnClickListener{
            context.startActivity(Intent(context, ServerChooserActivity::class.java)
                .putExtra("hardwareID",device.deviceId))
            subPanelUI(holder, false, null)
        }

    }

    /**
     * Stores the given list reference and redraws all rows, since no item-level change is
     * reported.
     */
    internal fun setHistoryList(list: List<Device>){
        this.itemList = list
        notifyDataSetChanged()
    }

    /**
     * With state true it hides the retest icon, the retest text, the write icon and the error
     * group, and shows the expand arrow. With false it does the reverse and wires the error group
     * to a retest request. device is read only inside that listener.
     */
    private fun hideMainItems(holder: MyViewHolder, state: Boolean, device: Device? = null) {
        if(state){
            holder.itemHistoryReIcon.visibility = View.GONE
            holder.itemHistoryReText.visibility = View.GONE
            holder.deviceWriteIcon.visibility = View.GONE
            holder.historyErrorGroup.visibility = View.GONE
            holder.openArrow.visibility = View.VISIBLE
        }else{
            holder.itemHistoryReIcon.visibility = View.VISIBLE
            holder.itemHistoryReText.visibility = View.VISIBLE
            holder.deviceWriteIcon.visibility = View.VISIBLE
            holder.historyErrorGroup.visibility = View.VISIBLE
            holder.openArrow.visibility = View.GONE
            holder.historyErrorGroup.setAllOnClickListener {
                // A half turn about the icon's centre, from 0° to 180° over 5000 ms at constant
                // speed; it is cancelled when the request succeeds.
                val anim = RotateAnimation(
                    0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                anim.duration = 5000
                anim.interpolator = LinearInterpolator()
                holder.itemHistoryReIcon.animation = anim

                val json = JSONObject()
                json.put("hwId", device?.deviceId)
                // The pin sent is the SHA-256 of the server's stored hashPin in lowercase, read
                // from holder.server at tap time, so it depends on the async lookup having
                // finished.
                val sha = holder.server?.hashPin?.toSHA256()?.lowercase()
                json.put("pin", sha)
                val url = "https://${holder.server?.ip}:${holder.server?.port}/mobileapp/getDeviceInfo"

                // On error a toast shows the message from ErrorHandle and the animation is left
                // running; with no error the animation is cancelled. The response body is not
                // used.
                ApiServices.post(context, url, json) { _, err ->
                    err?.run {
                        Toast.makeText(context, ErrorHandle.getErrorMessage(context, this), Toast.LENGTH_SHORT).show()
                    }?:run {
                        anim.cancel()
                    }
                }
            }
        }
        holder.deviceStatusIcon.setImageResource(setStateIcon(state))
    }

    /**
     * With isShow true it fills in the server name and "ip:port" and shows the panel; with false
     * it only hides the panel. In both cases the arrow switches to the filled drawable when the
     * panel is open and the plain one when it is closed.
     */
    private fun subPanelUI(holder: MyViewHolder, isShow: Boolean, server: Server?) {
        if(isShow){
            holder.subContainer.visibility = View.VISIBLE
            holder.historyServerName.text = server?.name
            holder.historyServerIPPORT.text = "${server?.ip}:${server?.port}"
        }else{
            holder.subContainer.visibility = View.GONE
        }
        holder.openArrow.setImageResource(setArrowState(isShow))
    }

    private fun setArrowState(isOpen: Boolean): Int {
        return if(isOpen) R.drawable.item_bottom_arrow_fill else R.drawable.item_bottom_arrow
    }

    private fun setStateIcon(state: Boolean): Int {
        return if(state) R.drawable.check_circle_succes else R.drawable.check_circle_failed
    }
}
