/*
 * Sends JSON POST requests through one lazily created Volley queue and reports each outcome to a
 * single callback as a JSON body plus an error text. post first calls NukeSSLCerts.nuke to set the
 * default HTTPS socket factory and host name check. It then adds the request to the queue, tagged
 * if a tag is given, so cancelRequestByTag can drop it later. On success the callback gets the
 * response and null. On a server error with a JSON body it gets that body and its text; otherwise
 * it gets an object with the raw body under "error", if any, and the Volley message.
 */
package hu.garvibex.tellmonapp.services

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import hu.garvibex.tellmonapp.R
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

object ApiServices {
    /**
     * One queue for every request, so that cancelRequestByTag reaches the requests that post sent.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Built from the application context, so the cached queue holds no activity; the first caller
     * creates it and every later call reuses it.
     */
    private fun getRequestQueue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    fun post(
        context: Context,
        url: String,
        params: JSONObject?,
        tag: String? = null,
        completionHandler: (JSONObject?, String?) -> Unit
    ) {
        NukeSSLCerts.nuke()
        val requestQueue = getRequestQueue(context)
        // The anonymous subclass exists only to override getHeaders.
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Method.POST, url, params,
                Response.Listener { response ->
                    Log.d("", "/post request OK! Response: $response")
                    // A null second argument is how the callback tells success from failure.
                    completionHandler(response, null)
                },
                Response.ErrorListener { error: VolleyError ->
                    var json: JSONObject
                    try{
                        if(error != null && error.networkResponse != null){
                            val networkResponse: NetworkResponse = error.networkResponse
                            // Only a ServerError body is decoded here; other error types with a
                            // network response fall through to the generic branch below.
                            if(networkResponse != null && error is ServerError){
                                try {
                                    // The charset comes from the Content-Type header, with utf-8
                                    // when none is named; for example "application/json;
                                    // charset=ISO-8859-1" decodes the body as Latin-1.
                                    val charset = Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"))
                                    json = JSONObject(String(networkResponse.data, charset))
                                    Log.e("Volley server error-> ", String(networkResponse.data, charset))
                                    completionHandler(json, json.toString())
                                    // Returning here skips the generic branch, so the callback
                                    // runs once per error.
                                    return@ErrorListener
                                }
                                catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    // Handle a malformed json response
                                    e.printStackTrace()
                                }

                            }
                        }
                        VolleyLog.e("", "/post request fail! Error: " + error.message)
                        Log.e("ApiServices", "/post request fail! Error: " + error.message)
                        Log.e("ApiServices", "/post request fail! Error: $error")
                        // A fresh object is built when the body is not JSON or no server response
                        // exists, so the callback never receives a null body from this branch.
                        json = JSONObject()
                        if(error.networkResponse != null)
                            // Decoded with the platform default charset, not the header charset
                            // used above.
                            json.put("error", String(error.networkResponse.data))
                        completionHandler(json, error.message)
                    }catch (ex: Exception){
                        // Any exception thrown in this handler, including one from
                        // completionHandler itself, ends here and is shown only as a short toast.
                        Toast.makeText(context, context.getString(R.string.error_server_connection), Toast.LENGTH_SHORT).show()
                    }
                }) {
            /**
             * Passing some request headers
             */
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // Without a tag the request cannot be reached by cancelRequestByTag.
        if(tag != null) {
            jsonObjectRequest.setTag(tag)
        }
        requestQueue.add(jsonObjectRequest)
    }

    fun cancelRequestByTag(context: Context, tag: String){
        val requestQueue = getRequestQueue(context)
        // Cancels every queued or running request with an equal tag; Volley delivers no response
        // for a cancelled request, so its completionHandler is not called.
        requestQueue.cancelAll(tag)
        Log.e("Canceled request", tag)
    }
}
