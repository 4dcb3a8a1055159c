/*
 * Builds a dialog that shows a QR code image with a title and can share that image as a PNG
 * through a chooser. Sharing writes the bitmap to temporary_file.png in the app's external
 * Pictures directory, finds it again by name and sends it as a content URI from this app's
 * FileProvider. Dismissing the dialog deletes the first file whose name contains "temporary_file".
 * showQRCodeDialog does not show the dialog, so the caller must call show on the returned Dialog.
 */
package hu.garvibex.tellmonapp.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.StrictMode
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import hu.garvibex.tellmonapp.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class QRCodeDialog {
    companion object {
        val root = Environment.getExternalStorageDirectory().absolutePath

        fun showQRCodeDialog(
            context: Context,
            text: String,
            image: Bitmap,
        ): Dialog {
            val dialog = Dialog(context).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                // The back key dismisses the dialog, which runs the file cleanup below.
                setCancelable(true)
                setContentView(R.layout.qrcode_dialog)

                window?.setBackgroundDrawableResource(android.R.color.transparent)

                // If the layout lacks one of these ids, that step does nothing instead of
                // throwing.
                findViewById<ImageView>(R.id.qrCodeDialogImage)?.setImageBitmap(image)
                findViewById<FloatingActionButton>(R.id.fabqrCodeDialogShareButton)?.setOnClickListener{
                    shareImage(context, image)
                }
                findViewById<TextView>(R.id.qrCodeDialogTitle)?.text = text

                // Runs on every dismiss, whether or not the image was shared; with no temporary
                // file present it does nothing.
                setOnDismissListener{ dialog ->
                    val imageFile = getTmpFile(context)
                    if(imageFile != null && imageFile.exists()) {
                        imageFile.delete()
                    }
                }
            }

            return dialog
        }

        private fun shareImage(context: Context, image: Bitmap){
            val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
            // A builder with nothing set yields an empty VM policy, which replaces any VM policy
            // set earlier for the process.
            StrictMode.setVmPolicy(builder.build())

            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/png"
            val bytes = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            // writeFile replaces temporary_file.png with the PNG bytes, and getTmpFile finds it
            // again from the directory listing.
            writeFile(context, getByteArrayFromBitmap(image))
            val file = getTmpFile(context)
            if(file != null)
                send(context, file)
        }

        private fun getTmpFile(context: Context): File?{
            var foundFile: File? = null
            // getExternalFilesDir returns null when external storage is unavailable, and then !!
            // throws; an empty or unreadable directory yields null.
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()?.forEach { file ->
                if(foundFile == null && file.name.contains("temporary_file")){
                    foundFile = file
                }
            }
            return foundFile
        }

        private fun writeFile(context: Context?, bFile: ByteArray?) {
            if(context == null) return
            var file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.path + File.separator + "temporary_file.png")
            // Any file left from an earlier share is removed first, so the new bytes replace it.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            val o = FileOutputStream(file)
            o.write(bFile)
            o.close()
        }

        private fun getByteArrayFromBitmap(bitmap: Bitmap): ByteArray {
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return baos.toByteArray()
        }

        private fun send(context: Context, file: File){
            try {
                val mime: MimeTypeMap = MimeTypeMap.getSingleton()
                // For "temporary_file.png", ext is "png", which maps to "image/png".
                val ext: String = file.getName().substring(file.getName().lastIndexOf(".") + 1)
                val type: String? = mime.getMimeTypeFromExtension(ext)
                val intent: Intent = Intent(Intent.ACTION_SEND)
                intent.type = type
                // The receiving app reads the file through this app's FileProvider.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
                // Lets the chosen app read the content URI without any storage permission of its
                // own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, "Share using"))
            } catch (ex: Exception) {
                // Any failure, such as no matching FileProvider, is shown as a toast with the
                // exception message.
                Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
