/*
 * Shows a list of tested devices as swipeable rows, each with a date, the device id, a success or
 * failure icon and a QR code of the id. setHistoryList supplies the backing list. Clicking a row's
 * optional button swipes that row open, and selectedItem remembers which row is open so that
 * opening another rebinds the first one. The id and edit icons open other activities for a result,
 * while the delete icon asks for confirmation, deletes the device from the Room database off the
 * main thread and then removes the row.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.activities.MinimalDeviceTestActivity
import hu.garvibex.tellmonapp.activities.ServerChooserActivity
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.fragments.DeviceTestListFragment
import hu.garvibex.tellmonapp.extensions.toPX
import hu.garvibex.tellmonapp.helpers.CreateQRCodeHelper
import hu.garvibex.tellmonapp.helpers.DateFormatHelper
import hu.garvibex.tellmonapp.models.Device
import hu.garvibex.tellmonapp.views.MySwipeLayout
import hu.garvibex.tellmonapp.views.QRCodeDialog

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.uiThread

class SimpleHistoryAdapter(var context: Context) :
        RecyclerView.Adapter<SimpleHistoryAdapter.MyViewHolder>() {

    /**
     * Keys accepted by animateMargin's state parameter; any other string makes it do nothing.
     */
    companion object {
        const val ANIMATE_START = "START"
        const val ANIMATE_BACK = "BACK"
    }

    private val inflater = LayoutInflater.from(context)
    private var historyList = ArrayList<Device>()
    /**
     * Only ever uses the key "position", which holds the index of the row currently swiped open;
     * an empty map means no row is open.
     */
    private val selectedItem = HashMap<String, Int>()

    inner class MyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: MySwipeLayout = v.findViewById(R.id.swipeContainerItemHistory)
        val dateView: TextView = v.findViewById(R.id.itemSimpleHistoryDate)
        val deviceId: TextView = v.findViewById(R.id.itemSimpleHistoryName)
        val deviceStateIcon: ImageView = v.findViewById(R.id.itemStateIconSimpleHistory)
        val optionalButton: ImageView = v.findViewById(R.id.itemOptionalSimpleHistory)
        val deviceEditIcon: ImageView = v.findViewById(R.id.edit)
        val deviceDeleteIcon: ImageView = v.findViewById(R.id.delete)
        val qrcode: ImageView = v.findViewById(R.id.qrcode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(inflater.inflate(R.layout.swipe_test_device_item, parent, false))
    }

    override fun getItemCount() = historyList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val device = historyList[position]
        holder.dateView.text = DateFormatHelper.getDate(device.date.toLong())
        holder.deviceId.text = device.deviceId

        holder.deviceStateIcon.apply {
            imageResource = setStateIcon(device.isSucces)
        }

        // Local to this binding and captured by the listener below, so every rebind of the row
        // starts it again at true.
        var shouldPull = true

        // Toggles the swipe-open state of this row; a previously opened other row gets rebound
        holder.optionalButton.setOnClickListener {
            // Because "position" is the map's only key, a non-empty map guarantees the lookups
            // below are non-null.
            if (selectedItem.size > 0) {
                if (selectedItem["position"]?.equals(position)!!.not()) {
                    notifyItemChanged(selectedItem["position"]!!)
                }
            }

            when {
                shouldPull -> {
                    holder.container.animateSwipeLeft()
                    selectedItem["position"] = position
                }
                selectedItem["position"] == position -> {
                    holder.container.animateReset()
                    selectedItem.remove("position")
                }
            }

            // Flips on every click, even when neither branch above ran.
            shouldPull = !shouldPull
        }

        // The hosting activity hands the results on to DeviceTestListFragment, which tells them
        // apart by request code.
        holder.deviceId.setOnClickListener {
            holder.container.animateReset()
            (context as AppCompatActivity).startActivityForResult(Intent(context, MinimalDeviceTestActivity::class.java).putExtra("hardwareID", device.deviceId), DeviceTestListFragment.DEVICE_TEST_REQUEST_CODE)
        }

        holder.deviceEditIcon.setOnClickListener {
            holder.container.animateReset()
            (context as AppCompatActivity).startActivityForResult(Intent(context, ServerChooserActivity::class.java).putExtra("hardwareID", device.deviceId), DeviceTestListFragment.SERVER_LIST_REQUEST_CODE)
        }

        // The delete runs through anko's doAsync so the database call stays off the main thread,
        // and the list change, dismiss and reset happen back on the UI thread.
        holder.deviceDeleteIcon.setOnClickListener {
            deleteDialog { dialogInterface, _ ->
                doAsync {
                    TellmonRoomDatabase.getDatabase(context).devicesForHistoryDao().deleteDeviceById(device.deviceId)
                    uiThread {
                        // Uses the position captured when this row was bound; removeAt rebinds the
                        // following rows so that their captured positions move down by one.
                        removeAt(position)
                        dialogInterface.dismiss()
                        holder.container.animateReset()
                    }
                }
            }.show()
        }

        // Builds a fresh QR bitmap of the device id on every bind. The click listener below builds
        // another one for the dialog.
        CreateQRCodeHelper.createQRCode(device.deviceId).apply {
            val bitmapDrawable = BitmapDrawable(context.resources, this)
            holder.qrcode.setImageDrawable(bitmapDrawable)
        }

        holder.qrcode.apply {
            backgroundColorResource = R.color.btnActive

            setOnClickListener {
                val qr = CreateQRCodeHelper.createQRCode(device.deviceId)
                QRCodeDialog.showQRCodeDialog(this@SimpleHistoryAdapter.context, device.deviceId, qr!!).show()
            }
        }

    }

    /**
     * Calls reset on the swipe container whenever a recycled row comes back on screen.
     */
    override fun onViewAttachedToWindow(holder: MyViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.container.reset()
    }

    /**
     * Keeps the caller's list object rather than a copy, so removeAt also shrinks the caller's
     * list. The full refresh then rebinds every row.
     */
    internal fun setHistoryList(list: ArrayList<Device>) {
        historyList = list
        notifyDataSetChanged()
    }

    /**
     * Example: removing index 1 from four items leaves three. The range call then rebinds items
     * from index 1 onward, so their click listeners capture their new indexes.
     */
    fun removeAt(position: Int) {
        historyList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, historyList.size)
    }

    /**
     * The negative button only dismisses the dialog. The positive button hands the dialog and the
     * button to the caller's listener, which must dismiss the dialog itself.
     */
    private fun deleteDialog(listenerDelete: DialogInterface.OnClickListener): AlertDialog.Builder {
        return AlertDialog.Builder(context)
                .setTitle("Delete")
                .setMessage("DELETE")
                .setNegativeButton(android.R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(android.R.string.yes, listenerDelete)
    }

    /**
     * Each Animation's applyTransformation ignores interpolatedTime and sets the same layout
     * params on every frame. START gives margins of -120 and 125 through toPX and BACK gives zero
     * margins, both with a height of 60 through toPX.
     */
    private fun animateMargin(state: String, view: MyViewHolder?) {
        val layout = view?.container
        when (state) {
            ANIMATE_START -> {
                val animation = object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60.toPX())
                        params.marginStart = -120.toPX()
                        params.marginEnd = 125.toPX()
                        layout?.layoutParams = params
                    }
                }
                animation.duration = 1500
                layout?.startAnimation(animation)
            }
            ANIMATE_BACK -> {
                val animation = object : Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 60.toPX())
                        params.marginStart = 0.toPX()
                        params.marginEnd = 0.toPX()
                        layout?.layoutParams = params
                    }
                }
                animation.duration = 1500
                layout?.startAnimation(animation)
            }
        }
    }

    /**
     * Maps a device's isSucces flag to the success or failure drawable shown in the state icon.
     */
    private fun setStateIcon(state: Boolean): Int {
        return if (state) R.drawable.check_circle_succes else R.drawable.check_circle_failed
    }

}
