/*
 * A full-screen camera activity that scans one QR code and returns its text to the calling
 * activity as a result. onCreate builds the scanner view, requests camera permission and reads the
 * "REASON" extra. onResume registers this activity as the result handler and starts the camera,
 * and onPause and onDestroy stop it. handleResult decides between returning a result and rejecting
 * the code, in which case a toast is shown and scanning resumes.
 */
package hu.garvibex.tellmonapp.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.Result
import hu.garvibex.tellmonapp.helpers.QRCodeHelper
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONException
import org.json.JSONObject

class QrCodeScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    companion object {
        /**
         * Request code sent with the camera permission request and matched in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CAMERA = 1
        /**
         * Camera index passed to startCamera in onResume.
         */
        private const val camId = 0
    }


    /**
     * Set from the "REASON" extra in onCreate; when there are no extras it stays null, which sends
     * every scan down the JSON branch of handleResult.
     */
    private var porpuse: String? = null

    private var mScannerView: ZXingScannerView? = null
    /**
     * Holds the last JSON object parsed from a scan; nothing in this class clears it between
     * scans.
     */
    var qrDataJSONOBJ: JSONObject? = null


    override fun handleResult(result: com.google.zxing.Result?) {
        // A null or empty decode is ignored and the camera is not resumed here.
        if (result == null || result.text == "") {
            return
        }
        Log.e("qr code: ", result.text)
        // JSON is parsed only when the text contains "{", so qrDataJSONOBJ stays null or keeps an
        // earlier scan's object for plain-text codes. A text that is not JSON gives an empty object.
        if (result.toString().contains("{")) {
            qrDataJSONOBJ = try { JSONObject(result.toString()) } catch (e: JSONException) { JSONObject() }
        }

        // For "DEVICE", any non-empty code is accepted without a JSON check and returned with
        // result code 20 under "hardwareID", formatted by QRCodeHelper.
        if (porpuse == "DEVICE") {
            // The intent is only handed back through setResult; ServerChooserActivity is not
            // started from here.
            val i = Intent(applicationContext, ServerChooserActivity::class.java)
            i.putExtra("hardwareID", QRCodeHelper.getFormattedHWIDFromQRCode(result.toString()))
            setResult(20, i)
            finish()
        } else {
            if (result.toString().contains("{")) {
                if (qrDataJSONOBJ!!.has("port")) {
                    if (qrDataJSONOBJ!!.has("ip")) {
                        val i = Intent()
                        // The raw scanned text is returned, not the parsed object, so the caller
                        // parses it again.
                        i.putExtra("data", result.toString())
                        setResult(11, i)
                        finish()
                    } else {
                        Toast.makeText(applicationContext, "Bad qrcode", Toast.LENGTH_SHORT).show()
                        resetQRCameraView()
                    }
                } else {
                    Toast.makeText(applicationContext, "Bad qrcode", Toast.LENGTH_SHORT).show()
                    resetQRCameraView()
                }

            } else {
                Toast.makeText(applicationContext, "Bad qrcode", Toast.LENGTH_SHORT).show()
                resetQRCameraView()
            }
        }
    }

    /**
     * Registers this handler again and resumes the camera's preview so another code can be scanned
     * after a rejected one.
     */
    private fun resetQRCameraView() {
        if (mScannerView == null) {
            mScannerView = ZXingScannerView(this)
            setContentView(mScannerView)
        }
        mScannerView!!.setResultHandler(this)
        mScannerView!!.resumeCameraPreview(this)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        mScannerView = ZXingScannerView(this) // Programmatically initialize the scanner view
        setContentView(mScannerView) // Set the scanner view as the content view

        // Below API 23 the camera permission is granted at install time, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                requestPermission()
            }
        }


        val extras = intent.extras
        if (extras != null) {
            porpuse = extras.getString("REASON")
        }
    }

    private fun checkPermission(): Boolean {
        Log.e("permissionCheck", "checkPermission")
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        Log.e("permissionCheck", "requestPermission")
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty grantResults array means the request was interrupted, and nothing is done.
            REQUEST_CAMERA -> if (grantResults.size > 0) {
                // Camera permission denied: offer to ask again
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            // Only when the system would show a rationale: OK asks again and
                            // Cancel finishes the activity. Otherwise the denial is left as is and
                            // the scanner stays open without a camera.
                            showMessageOKCancel("", DialogInterface.OnClickListener { dialog, which ->
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                                }
                            })
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * The Cancel button always finishes the activity, whatever the caller's OK listener does.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> finish() })
            .create()
            .show()
    }

    override fun onBackPressed() {
        // The preview and the camera are stopped before finishing so the camera is released before
        // the activity leaves the screen.
        mScannerView!!.stopCameraPreview()
        mScannerView!!.stopCamera()
        finish()
        super.onBackPressed()

    }

    override fun onResume() {
        super.onResume()

        // Recreates the scanner view if it was cleared, so the calls below always have a view.
        if (mScannerView == null) {
            mScannerView = ZXingScannerView(this);
            setContentView(mScannerView);
        }
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera(camId)
    }

    /**
     * Releases the camera while another app is in front; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        mScannerView!!.stopCamera()
        // Clearing the field makes a later onResume or resetQRCameraView build a new view.
        mScannerView = null
    }
}
