/*
 * Shows a list of Channel records as RecyclerView rows, one row per channel. setList swaps in a
 * new list and asks for a full rebind. onBindViewHolder then fills each row, turning status, GSM
 * signal and power into drawables through private helpers and also showing power as a number.
 * Holder finds the row's views once, when a row is created, so binding only sets values.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.models.Channel

class SimpleDetailsAdapter(val context: Context) : RecyclerView.Adapter<SimpleDetailsAdapter.Holder>() {
    var dataList= arrayListOf<Channel>()
    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleDetailsAdapter.Holder {
        val view = inflater.inflate(R.layout.simple_device_details_item, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int { return dataList.size }

    override fun onBindViewHolder(holder: SimpleDetailsAdapter.Holder, position: Int) {
        holder.connectedState.setImageResource(setConnectedState(dataList[position].deviceStatus))
        holder.channelID.text = context.getString(R.string.ch, dataList[position].id)
        holder.channelType.text = dataList[position].type
        holder.clientId.text = dataList[position].userId
        holder.gsmSignal.setImageResource(setChannelGSMStrenghtIcon(dataList[position].deviceGSMSignalStrength))
        holder.voltageImg.setImageResource(setChannelVoltageIcon(dataList[position].devicePower))
        holder.voltageNumericValue.text = context.getString(R.string.device_voltage_numeric, String.format("%.2f", dataList[position].devicePower / 1000.0F))
    }

    internal fun setList(list: ArrayList<Channel>) {
        // The adapter keeps the caller's list object, and notifyDataSetChanged rebinds every
        // visible row.
        dataList = list
        notifyDataSetChanged()
    }

    /**
     * Only the exact string "connected" shows the success icon. Any other value, including a
     * different letter case, shows the failed icon.
     */
    private fun setConnectedState(state: String): Int {
        return if (state == "connected") { R.drawable.icn_test_success } else { R.drawable.icn_test_failed }
    }

    /**
     * Signal levels outside 0 to 4 return 0, which is not a drawable id.
     */
    private fun setChannelGSMStrenghtIcon(state: Int) : Int {
        return when(state) {
            0 -> R.drawable.signal_00;1 -> R.drawable.signal_01;2 -> R.drawable.signal_02;3 -> R.drawable.signal_03;4 -> R.drawable.signal_04; else -> 0
        }
    }

    /**
     * Branches are checked in order, so 9500 fails the first two tests and gets power002, while
     * 12000 and above get power005.
     */
    private fun setChannelVoltageIcon(state: Int): Int {
        return when {
            state < 6000 -> R.drawable.power00
            state < 9000 -> R.drawable.power001
            state < 10000 -> R.drawable.power002
            state < 11000 -> R.drawable.power003
            state < 12000 -> R.drawable.power004
            else -> R.drawable.power005
        }
    }

    /**
     * Each lookup runs once per inflated row. The row layout must contain every id, or the cast
     * fails.
     */
    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val channelID: TextView = v.findViewById(R.id.simpleDetailsChannelIDValue)
        val channelType: TextView = v.findViewById(R.id.simpleDetailsChannelTypeValue)
        val connectedState: ImageView = v.findViewById(R.id.simpleDetailsChannelConnectedStatus)
        val clientId: TextView = v.findViewById(R.id.simpleDetailsChannelClientIDValue)
        val gsmSignal: ImageView = v.findViewById(R.id.simpleDetailsChannelGSMSignalValue)
        val voltageImg: ImageView = v.findViewById(R.id.simpleDetailsChannelVoltageValueImg)
        val voltageNumericValue: TextView = v.findViewById(R.id.simpleDetailsChannelVoltageNumericValue)
    }
}
