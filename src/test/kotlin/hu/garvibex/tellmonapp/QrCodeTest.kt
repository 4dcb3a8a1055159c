/*
 * Checks that history rows and server rows draw QR codes that decode back to their data, and that
 * tapping a code opens a titled dialog with the image. It also checks that sharing writes a PNG,
 * sends it through a FileProvider content URI with read permission, and deletes the file when the
 * dialog closes. qrText decodes a row's bitmap with ZXing's reader, which proves the drawn code
 * can be read and not merely that an image is there.
 */
package hu.garvibex.tellmonapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import hu.garvibex.tellmonapp.activities.ServerChooserActivity
import hu.garvibex.tellmonapp.helpers.QRCodeHelper
import hu.garvibex.tellmonapp.models.Device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class QrCodeTest : AppTest() {

    private fun firstRow(activity: Activity, list: Int): View {
        // Rows appear after an asynchronous load, and the list may not exist until its fragment is
        // shown, hence the null fallback to zero.
        waitFor("a row") { (activity.findViewById<RecyclerView>(list)?.childCount ?: 0) > 0 }
        return activity.findViewById<RecyclerView>(list).getChildAt(0)
    }

    /** Reads a row's QR code as the scanner reads one. */
    private fun View.qrText(): String {
        val bitmap = (findViewById<ImageView>(R.id.qrcode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The ARGB pixels become a luminance source, and HybridBinarizer turns it into the black
        // and white matrix the reader decodes; an unreadable code makes decode throw.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    private fun openDialog(row: View, title: String): Dialog {
        row.findViewById<View>(R.id.qrcode).performClick()
        val dialog = latestDialog()!!
        assertEquals(title, dialog.findViewById<TextView>(R.id.qrCodeDialogTitle).text.toString())
        assertTrue(dialog.findViewById<ImageView>(R.id.qrCodeDialogImage).drawable is BitmapDrawable)
        return dialog
    }

    private fun shareAndDismiss(dialog: Dialog, from: Activity) {
        // FileProvider keeps its folders for the process; here each test has folders of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The file the dialog is expected to write; its size and its later removal are both
        // checked.
        val file = File(application().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temporary_file.png")
        dialog.findViewById<View>(R.id.fabqrCodeDialogShareButton).performClick()
        assertTrue(file.length() > 0)
        var chooser: Intent? = null
        // Each poll takes the next started intent, until one of them is the share chooser.
        waitFor("the share chooser") { shadowOf(from).nextStartedActivity?.also { chooser = it }?.action == Intent.ACTION_CHOOSER }
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", image.scheme)
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Querying the URI through the app's resolver proves the provider maps it back to the same
        // file name and size.
        application().contentResolver.query(image, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(file.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        dialog.dismiss()
        // Idling lets the dismiss handling run, and the temporary file must then be gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
    }

    @Test
    fun historyAndServerRowsShowAndShareTheirQrCodes() {
        saveServer(8080, "Home")
        inDatabase { it.devicesForHistoryDao().insertDevice(Device("DEV-1001", "127.0.0.1", 8080, true, "0")) }
        val main = mainActivity()
        val device = firstRow(main, R.id.historyRecyclerView)
        // The history code holds the hardware ID as text.
        assertEquals("DEV-1001", QRCodeHelper.getFormattedHWIDFromQRCode(device.qrText()))
        shareAndDismiss(openDialog(device, "DEV-1001"), main)

        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_servers
        val server = firstRow(main, R.id.serversRecyclerView)
        // A server's code is JSON with ip and port, the same form the add-server scan accepts.
        val data = JSONObject(server.qrText())
        assertEquals("127.0.0.1", data.getString("ip"))
        assertEquals(8080, data.getInt("port"))
        // Only the history dialog is shared here; the chooser test covers sharing from a server
        // row.
        openDialog(server, "Home").dismiss()
    }

    @Test
    fun chooserRowsOpenTheirQrCodes() {
        saveServer(8080, "Home")
        val chooser = start<ServerChooserActivity>(Intent(application(), ServerChooserActivity::class.java).putExtra("hardwareID", "DEV-1001"))
        shareAndDismiss(openDialog(firstRow(chooser, R.id.serversRecyclerView), "Home"), chooser)
    }
}
