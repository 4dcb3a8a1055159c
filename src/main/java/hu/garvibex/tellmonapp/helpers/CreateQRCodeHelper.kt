package hu.garvibex.tellmonapp.helpers

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object CreateQRCodeHelper {
    private const val SIZE = 256

    /**
     * A black on white QR code of the text, or null when the text can't be encoded.
     */
    fun createQRCode(text: String): Bitmap? {
        return try {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
            val pixels = IntArray(SIZE * SIZE) { if (matrix[it % SIZE, it / SIZE]) Color.BLACK else Color.WHITE }
            Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
        } catch (e: WriterException) {
            null
        }
    }
}
