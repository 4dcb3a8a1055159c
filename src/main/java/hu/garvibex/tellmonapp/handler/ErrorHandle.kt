package hu.garvibex.tellmonapp.handler

import android.content.Context
import hu.garvibex.tellmonapp.R
import org.json.JSONException
import org.json.JSONObject

object ErrorHandle {
    /**
     * The message shown for an error text: a server's whole JSON answer gives its "error" text,
     * and an empty text gives the connection error.
     */
    fun getErrorMessage(context: Context, error: String): String {
        val message = try {
            JSONObject(error).optString("error", error)
        } catch (e: JSONException) {
            error
        }
        return if (message.isBlank()) context.getString(R.string.error_server_connection) else message
    }
}
