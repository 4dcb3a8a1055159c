/*
 * Shows TELLDevice records in a RecyclerView, each row listing the device's hardware ID and type,
 * firmware, channel count and online flag, with a nested list of its channels below. addList
 * replaces the data and redraws. onBindViewHolder fills the text views and builds a fresh
 * ChannelAdapter for the row's inner RecyclerView.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.models.TELLDevice

class DetailsAdapter(var context: Context) : RecyclerView.Adapter<DetailsAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var itemList: ArrayList<TELLDevice> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.device_test_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val device = itemList[position]
        holder.hwID.text = device.deviceId
        holder.hwType.text = device.hardwareType
        holder.firmware.text = device.deviceFirmware
        holder.channelsNum.text = device.deviceChannelNum.toString()
        holder.isOnline.text = device.isOnline.toString()



        holder.channelInfoRecyclerView.visibility = VISIBLE
        // A new layout manager and adapter are set on every bind, so a recycled row never keeps
        // the previous device's channels.
        holder.channelInfoRecyclerView.layoutManager = LinearLayoutManager(context)
        // Nested scrolling is turned off so the inner list moves with the outer list instead of
        // scrolling on its own.
        holder.channelInfoRecyclerView.setNestedScrollingEnabled(false)
        val adapter = ChannelAdapter(context)
        holder.channelInfoRecyclerView.adapter = adapter
        // When the device has no channels, the new adapter keeps its empty list and the inner list
        // shows no rows.
        if (device.channelInfo!!.size > 0)
            adapter.setChannelList( device.channelInfo!!)
        holder.channelInfoRecyclerView.setHasFixedSize(true)
        holder.channelInfoRecyclerView.setNestedScrollingEnabled(false)


    }

    inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val hwID: TextView = v.findViewById(R.id.tellDeviceHWValue)
        val hwType: TextView = v.findViewById(R.id.tellDeviceHWTypeValue)
        val firmware: TextView = v.findViewById(R.id.tellDeviceFirmwareValue)
        val channelsNum: TextView = v.findViewById(R.id.tellDeviceChannelsValue)
        val isOnline: TextView = v.findViewById(R.id.tellDeviceIsOnlineValue)
        val channelInfoRecyclerView: RecyclerView = v.findViewById(R.id.channelInfoRecyclerView)
    }

    /**
     * Stores the caller's list itself and redraws all rows.
     */
    internal fun addList(list: ArrayList<TELLDevice>) {
        this.itemList = list
        notifyDataSetChanged()
    }

}
