/*
 * Shows Channel records as collapsible rows in a RecyclerView, each with a numbered header and a
 * hidden details panel. setChannelList replaces the whole list and redraws. onCreateViewHolder
 * inflates a row and ViewHolder looks up its views once. onBindViewHolder then copies the channel
 * fields into those views, formats the power reading, collapses the details and attaches a click
 * handler that toggles them.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.models.Channel

class ChannelAdapter(val context: Context) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 and no rows are drawn until setChannelList is
     * called.
     */
    private var list: ArrayList<Channel> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        val view = inflater.inflate(R.layout.channel_item_in_details, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = list[position]
        holder.type.text = channel.type
        holder.channelID.text = channel.id
        holder.userID.text = channel.userId
        holder.deviceStatus.text = channel.deviceStatus
        holder.deviceLFQ.text = channel.deviceLFQ.toString()
        holder.deviceDailyReconnects.text = channel.deviceDailyReconnects.toString()
        holder.deviceLastMessage.text = channel.deviceLastMessage
        holder.deviceLastIP.text = channel.deviceLastIp
        holder.deviceSIMID.text = channel.deviceSimId
        holder.deviceGSMSignalStrength.text = channel.deviceGSMSignalStrength.toString()
        // devicePower is divided by 1000 and shown with two decimals, so 1500 becomes "1.50";
        // String.format uses the default locale, so the separator may be a comma.
        holder.devicePower.text =
            "${String.format("%.2f", (channel.devicePower.toFloat() / 1000.0f))}"
        holder.deviceWiFiStrength.text = channel.deviceWifiStrength.toString()

        // Rows are numbered from one, so position 0 fills the channelInfo string resource with 1.
        holder.mainTitle.text = context.resources.getString(R.string.channelInfo, position + 1)
        Log.e("channel item: ", channel.toString())


        // The flag starts true on every bind, with the details closed, so the first click on a row
        // opens its details and the next click closes them.
        var show = true
        // Row views are recycled, so the panel and arrow are reset here; without this a row could
        // show the open state left by another channel.
        holder.channelDetailsContainer.visibility = GONE
        holder.mainArrow.setImageResource(setArrowState(false))
        // The listener is replaced on every bind and captures only this bind's flag, so a reused
        // holder does not inherit an earlier toggle.
        holder.mainContainer.setOnClickListener {
            if (show) {
                holder.channelDetailsContainer.visibility = VISIBLE
                holder.mainArrow.setImageResource(setArrowState(true))
                show = false
            } else {
                holder.channelDetailsContainer.visibility = GONE
                holder.mainArrow.setImageResource(setArrowState(false))
                show = true
            }
        }
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val mainTitle: TextView = v.findViewById(R.id.channelItemMainName)

        val mainContainer: ConstraintLayout = v.findViewById(R.id.channelItemMainContainer)
        val mainArrow: ImageView = v.findViewById(R.id.channelItemMainArrow)

        val channelDetailsContainer: ConstraintLayout = v.findViewById(R.id.channelDetailsContainer)

        val type: TextView = v.findViewById(R.id.channelTypeValue)

        val channelID: TextView = v.findViewById(R.id.channelIdValue)
        val userID: TextView = v.findViewById(R.id.channelUserIDValue)

        val deviceStatus: TextView = v.findViewById(R.id.channelDeviceStatusValue)
        val deviceLFQ: TextView = v.findViewById(R.id.channelDeviceLFQValue)
        val deviceDailyReconnects: TextView =
            v.findViewById(R.id.channelDeviceDailyReconnectsValue)
        val deviceLastMessage: TextView =
            v.findViewById(R.id.channelDeviceLastMessageValue)
        val deviceLastIP: TextView = v.findViewById(R.id.channelDeviceLastIPValue)
        val deviceSIMID: TextView = v.findViewById(R.id.channelDeviceSIMIDValue)
        val deviceGSMSignalStrength: TextView =
            v.findViewById(R.id.channelDeviceGSMSignalStrengthValue)
        val devicePower: TextView = v.findViewById(R.id.channelDevicePowerValue)
        val deviceWiFiStrength: TextView =
            v.findViewById(R.id.channelDeviceWiFiStrengthValue)
    }

    /**
     * Keeps the caller's list object, not a copy, and redraws every row because no changed range
     * is reported.
     */
    internal fun setChannelList(list: ArrayList<Channel>) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Returns the filled arrow drawable for an open row and the plain arrow for a closed one.
     */
    private fun setArrowState(isOpen: Boolean): Int {
        return if (isOpen)
            R.drawable.item_bottom_arrow_fill
        else
            R.drawable.item_bottom_arrow
    }

}
