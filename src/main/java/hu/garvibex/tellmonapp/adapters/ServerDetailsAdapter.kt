/*
 * Binds a list of ServerDetails entries to item_server_details rows, copying seven fields of each
 * entry into the row's TextViews. The holder only caches those views, and setList replaces the
 * list and redraws every row.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.models.ServerDetails

class ServerDetailsAdapter(context: Context) : RecyclerView.Adapter<ServerDetailsAdapter.Holder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Public and mutable; setList assigns the caller's list itself rather than a copy, and the
     * adapter reads it again at each bind.
     */
    var dataList: ArrayList<ServerDetails> = ArrayList()

    inner class Holder(v: View) : RecyclerView.ViewHolder(v){
        val serverSignalValue: TextView = v.findViewById(R.id.serverSignalValue)
        val serverLanIpValue: TextView = v.findViewById(R.id.serverLanIpValue)
        val serverDeviceNumberValue: TextView = v.findViewById(R.id.serverDeviceNumberValue)
        val serverOuterIpValue: TextView = v.findViewById(R.id.serverOuterIpValue)
        val serverGSMIpValue: TextView = v.findViewById(R.id.serverGSMIpValue)
        val serverRegistedDeviceNumberValue: TextView = v.findViewById(R.id.serverRegistedDeviceNumberValue)
        val serverVersionValue: TextView = v.findViewById(R.id.serverVersionValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.item_server_details, parent, false))
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Each field is assigned directly from the item with no formatting, so each value is shown
     * exactly as stored.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = dataList[position]
        holder.serverDeviceNumberValue.text = item.deviceNr
        holder.serverGSMIpValue.text = item.gsmIp
        holder.serverLanIpValue.text = item.lanIp
        holder.serverOuterIpValue.text = item.outerIp
        holder.serverRegistedDeviceNumberValue.text = item.registeredNr
        holder.serverSignalValue.text = item.signalStrength
        holder.serverVersionValue.text = item.version
    }

    /**
     * Replaces the list and calls notifyDataSetChanged, so every visible row is rebound and no
     * per-item change animation runs.
     */
    internal fun setList(list: ArrayList<ServerDetails>){
        this.dataList = list
        notifyDataSetChanged()
    }
}
