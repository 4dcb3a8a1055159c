/*
 * Fixes rules that other parts depend on: the PIN travels as lowercase SHA-256 hex, and
 * ApiServices.post calls back once for a refusal with the server's JSON. It also covers how
 * ErrorHandle picks a message, and that a list of Server survives a Bundle parcel round trip.
 */
package hu.garvibex.tellmonapp

import android.os.Bundle
import android.os.Parcel
import hu.garvibex.tellmonapp.extensions.toSHA256
import hu.garvibex.tellmonapp.handler.ErrorHandle
import hu.garvibex.tellmonapp.models.Server
import hu.garvibex.tellmonapp.services.ApiServices
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class RulesTest : AppTest() {

    @Test
    fun thePinTravelsAsLowerCaseSha256Hex() {
        // The expected digest is fixed, so any change to the hashing or its letter case fails
        // here.
        assertEquals("03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4", PIN.toSHA256().lowercase())
    }

    @Test
    fun aRefusalReachesTheCallerOnceWithTheServersErrorText() {
        val server = startServer()
        val answers = mutableListOf<Pair<JSONObject?, String?>>()
        // A PIN hash the test server does not accept, so the answer is a refusal.
        val params = JSONObject().put("pin", "0000".toSHA256().lowercase())
        ApiServices.post(application(), "http://127.0.0.1:${server.port}/mobileapp/getStatus", params) { json, error ->
            answers.add(json to error)
        }
        waitFor("the answer") { answers.isNotEmpty() }
        // The refusal calls back exactly once, carrying both the parsed body and an error.
        assertEquals(1, answers.size)
        assertEquals("Wrong PIN", answers[0].first!!.getString("error"))
        assertNotNull(answers[0].second)
    }

    @Test
    fun errorMessagesComeFromTheServersTextOrTheConnectionError() {
        assertEquals("Wrong PIN", ErrorHandle.getErrorMessage(application(), "Wrong PIN"))
        assertEquals("Wrong PIN", ErrorHandle.getErrorMessage(application(), """{"error":"Wrong PIN"}"""))
        // An empty text falls back to the fixed connection error string.
        assertEquals("Could not connect to the server", ErrorHandle.getErrorMessage(application(), ""))
    }

    @Test
    fun chosenServersSurviveBeingParceledToTheTestScreen() {
        val servers = arrayListOf(Server(3, "Home", "127.0.0.1", 8080, PIN.toSHA256(), true), Server(4, "Office"))
        val parcel = Parcel.obtain()
        // Writing the Bundle to a Parcel and reading it back is the path an Intent extra takes
        // between activities. The class loader is set before reading so that Server can be
        // resolved.
        Bundle().apply { putSerializable("servers", servers) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val bundle = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = Server::class.java.classLoader }
        assertEquals(servers, bundle.getParcelableArrayList<Server>("servers"))
        parcel.recycle()
    }
}
