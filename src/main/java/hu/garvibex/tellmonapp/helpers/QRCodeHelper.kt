package hu.garvibex.tellmonapp.helpers

object QRCodeHelper {
    /**
     * A device's QR code holds its hardware ID as text, so the ID is that text without the white
     * space around it.
     */
    fun getFormattedHWIDFromQRCode(text: String): String = text.trim()
}
