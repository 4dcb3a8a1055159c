package hu.garvibex.tellmonapp.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatHelper {
    /**
     * Epoch milliseconds as the local date and time, such as "2026.12.17 16:47".
     */
    fun getDate(millis: Long): String = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(Date(millis))
}
