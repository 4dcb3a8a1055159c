/*
 * Exercises server management under Robolectric against test servers. It covers adding a server
 * from a scanned JSON code with a name and PIN, and refusing a wrong PIN, a server already saved
 * and codes lacking ip or port. It also covers editing and deleting from a row's menu, where
 * deleting also drops that server's tested devices, the status screen, and the errors for refused,
 * closed, silent and empty answers. serversTab opens the servers tab and waits for its fragment,
 * and addOffice goes from scan to save to the returned result so the list reloads. One test checks
 * that the scanner keeps its camera through a bad code and releases it when paused.
 */
package hu.garvibex.tellmonapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import hu.garvibex.tellmonapp.stub.MonitorServer
import hu.garvibex.tellmonapp.activities.ServerChooserActivity
import hu.garvibex.tellmonapp.activities.ServerDetailsActivity
import hu.garvibex.tellmonapp.models.Device
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import hu.garvibex.tellmonapp.activities.AddNewServerActivity
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.extensions.toSHA256
import hu.garvibex.tellmonapp.fragments.ServerListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.hardware.Camera
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import hu.garvibex.tellmonapp.activities.QrCodeScannerActivity
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraWrapper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Test

class ServerJobsTest : AppTest() {

    private fun serversTab(): MainActivity {
        val main = mainActivity()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_servers
        waitFor("servers tab") { main.supportFragmentManager.findFragmentById(R.id.content) is ServerListFragment }
        return main
    }

    private fun serverRows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.serversRecyclerView)

    private fun AddNewServerActivity.save(name: String, pin: String) {
        nameET!!.setText(name)
        pinET!!.setText(pin)
        findViewById<Button>(R.id.btnSaveServer).performClick()
    }

    /** Scans the stand-in's code, saves it as "Office" and checks the reloaded list of [from]. */
    private fun addOffice(from: AppCompatActivity, server: MonitorServer) {
        scan(from, """{"ip":"127.0.0.1","port":${server.port}}""")
        val add = next<AddNewServerActivity>(from)
        add.save("Office", PIN)
        // returnResult hands the add screen's result back to the opener so its list can reload.
        returnResult(from, add)
        val rows = serverRows(from)
        waitFor("the new row") { rows.childCount == 1 }
        assertEquals("Office", rows.getChildAt(0).findViewById<TextView>(R.id.serverItemName).text.toString())
    }

    @Test
    fun addsAServerFromItsQrCode() {
        val server = startServer()
        val main = serversTab()
        main.floatingButton!!.performClick()
        addOffice(main, server)
        // The stored PIN is the SHA-256 of what was typed, not the typed text.
        val saved = inDatabase { it.serverDao().getAllServer() }.single()
        assertEquals(server.port, saved.port)
        assertEquals(PIN.toSHA256(), saved.hashPin)
    }

    @Test
    fun refusesAWrongPinASavedServerAndACodeWithoutAddress() {
        val server = startServer()
        val main = serversTab()
        main.floatingButton!!.performClick()
        scan(main, """{"ip":"127.0.0.1","port":${server.port}}""")
        val add = next<AddNewServerActivity>(main)
        add.save("Office", "9999")
        // The server's refusal text shows in a dialog, the PIN field is cleared and the add screen
        // stays open.
        waitFor("the error dialog") { latestDialog()?.message() == "Wrong PIN" }
        assertEquals("", add.pinET!!.text.toString())
        assertFalse(add.isFinishing)

        // Scanning the same ip and port again, now that a server with them is saved, stops at a
        // toast.
        saveServer(server.port)
        main.floatingButton!!.performClick()
        scan(main, """{"ip":"127.0.0.1","port":${server.port}}""")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "You already have this server" }

        // Codes missing ip or port, plain text and broken JSON all get the same toast, and the
        // scanner stays open for another try.
        for (text in listOf("""{"ip":"127.0.0.1"}""", """{"port":8080}""", "plain text", "{not json")) {
            ShadowToast.reset()
            main.floatingButton!!.performClick()
            assertFalse(scan(main, text).isFinishing)
            assertEquals("Bad qrcode", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun editsAServerFromItsRowMenu() {
        val server = startServer()
        saveServer(server.port, "Home")
        val main = serversTab()
        val rows = serverRows(main)
        waitFor("the row") { rows.childCount == 1 }
        rows.getChildAt(0).findViewById<View>(R.id.serverItemOptionalButton).performClick()
        rows.getChildAt(0).findViewById<View>(R.id.edit).performClick()
        val edit = next<AddNewServerActivity>(main)
        // The edit screen fills in the saved server after loading it, so the test waits before
        // changing the name.
        waitFor("the saved name") { edit.nameET!!.text.toString() == "Home" }
        edit.nameET!!.setText("Office")
        edit.findViewById<Button>(R.id.btnSaveServer).performClick()
        returnResult(main, edit)

        waitFor("the renamed row") { rows.getChildAt(0).findViewById<TextView>(R.id.serverItemName).text.toString() == "Office" }
        val saved = inDatabase { it.serverDao().getAllServer() }.single()
        assertEquals("Office", saved.name)
        // Saving without retyping the PIN keeps the stored hash.
        assertEquals(PIN.toSHA256(), saved.hashPin)
    }

    @Test
    fun deletesAServerWithItsTestedDevices() {
        val home = saveServer(8001, "Home")
        saveServer(8002, "Office")
        inDatabase {
            it.devicesForHistoryDao().insertDevice(Device("DEV-1", "127.0.0.1", 8001, true, "0"))
            it.devicesForHistoryDao().insertDevice(Device("DEV-2", "127.0.0.1", 8002, true, "0"))
        }
        val main = serversTab()
        val rows = serverRows(main)
        waitFor("the rows") { rows.childCount == 2 }
        // The row is found by name, because the test does not fix the row order.
        val row = (0 until 2).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.serverItemName).text.toString() == home.name }
        row.findViewById<View>(R.id.serverItemOptionalButton).performClick()
        row.findViewById<View>(R.id.delete).performClick()
        waitFor("the confirmation") { latestDialog() != null }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Deleting Home also removes DEV-1, stored with Home's port, while DEV-2 stays.
        waitFor("the delete") { inDatabase { it.serverDao().getAllServer() }.map { it.name } == listOf("Office") }
        waitFor("the device delete") { inDatabase { it.devicesForHistoryDao().getAllDevices() }.map { it.deviceId } == listOf("DEV-2") }
        waitFor("one row") { rows.adapter!!.itemCount == 1 }
    }

    @Test
    fun showsTheStatusOfATappedServer() {
        val server = startServer()
        saveServer(server.port)
        val main = serversTab()
        val rows = serverRows(main)
        waitFor("the row") { rows.childCount == 1 }
        rows.getChildAt(0).findViewById<View>(R.id.serverItemName).performClick()
        val details = next<ServerDetailsActivity>(main)
        val figures = details.findViewById<RecyclerView>(R.id.serverStatusRecyclerView)
        // The status answer fills a single row of figures.
        waitFor("the figures") { figures.childCount == 1 }
        val row = figures.getChildAt(0)
        fun text(id: Int) = row.findViewById<TextView>(id).text.toString()
        assertEquals("2", text(R.id.serverDeviceNumberValue))
        assertEquals("2.4.1", text(R.id.serverVersionValue))
        assertEquals("192.0.2.30", text(R.id.serverLanIpValue))
        assertEquals("3", text(R.id.serverSignalValue))
        assertEquals("127.0.0.1:${server.port}", details.findViewById<TextView>(R.id.serverIpAndPortDetails).text.toString())
    }

    @Test
    fun statusErrorsEndInADialogOrTheConnectionToast() {
        val server = startServer()
        // A server saved with a PIN the test server refuses.
        val wrongPin = saveServer(server.port, pin = "0000")
        val wrong = start<ServerDetailsActivity>(Intent(application(), ServerDetailsActivity::class.java).putExtra("serverId", wrongPin.id))
        waitFor("the PIN error") { latestDialog()?.message() == "Wrong PIN" }
        latestDialog()!!.dismiss()
        assertFalse(wrong.isFinishing)

        // A server that is started and then stopped leaves a port with nothing listening, so the
        // request fails to connect and ends in a toast rather than a dialog.
        val stopped = saveServer(startServer().also { it.stop() }.port, "Stopped")
        start<ServerDetailsActivity>(Intent(application(), ServerDetailsActivity::class.java).putExtra("serverId", stopped.id))
        waitFor("the connection toast") { ShadowToast.getTextOfLatestToast() == "Could not connect to the server" }

        // A silent server ends in the generic dialog text instead.
        withSilentServer { port ->
            val silent = saveServer(port, "Silent")
            start<ServerDetailsActivity>(Intent(application(), ServerDetailsActivity::class.java).putExtra("serverId", silent.id))
        }
        assertEquals("Something went wrong", latestDialog()!!.message())
    }

    /**
     * withEmptyAnswers provides a port whose answers have no body. The add, edit and status
     * screens each show the connection error, and on the status screen the negative button closes
     * the screen.
     */
    @Test
    fun emptyAnswersEndInTheConnectionError() = withEmptyAnswers { port ->
        val add = start<AddNewServerActivity>(Intent(application(), AddNewServerActivity::class.java)
            .putExtra("QRDATA", """{"ip":"127.0.0.1","port":$port}"""))
        add.save("Office", PIN)
        waitFor("the add screen's error") { latestDialog()?.message() == "Could not connect to the server" }
        latestDialog()!!.dismiss()
        assertFalse(add.isFinishing)

        val saved = saveServer(port)
        val edit = start<AddNewServerActivity>(Intent(application(), AddNewServerActivity::class.java).putExtra("serverID", saved.id))
        waitFor("the saved name") { edit.nameET!!.text.toString() == "Home" }
        edit.findViewById<Button>(R.id.btnSaveServer).performClick()
        waitFor("the edit screen's error") { latestDialog()?.message() == "Could not connect to the server" }
        latestDialog()!!.dismiss()

        val details = start<ServerDetailsActivity>(Intent(application(), ServerDetailsActivity::class.java).putExtra("serverId", saved.id))
        waitFor("the status error") { latestDialog()?.message() == "Could not connect to the server" }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the status screen to close") { details.isFinishing }
    }

    /**
     * A raw socket accepts the request but stays silent at first. Idling 30 seconds of looper time
     * must produce exactly one generic error dialog. The reply written afterwards must then be
     * ignored: the add screen stays open and no server is saved.
     */
    @Test
    fun aSilentServerGivesOneErrorAndItsLateAnswerIsDropped() = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { socket ->
        socket.soTimeout = 10_000
        // The socket's timeout bounds accept, so a request that never arrives cannot hang the
        // test.
        val add = start<AddNewServerActivity>(Intent(application(), AddNewServerActivity::class.java)
            .putExtra("QRDATA", """{"ip":"127.0.0.1","port":${socket.localPort}}"""))
        add.save("Office", PIN)
        // The connection is kept open while the looper's clock advances, so the failure comes from
        // the request timing out rather than from a closed socket.
        socket.accept().use { connection ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            assertEquals(listOf("Something went wrong"), ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { it.message() })
            val body = """{"version":"2.4.1"}"""
            connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
            // Real time passes so the late reply can cross the socket and would be handled if it
            // were still accepted.
            idleForRealTime(1_500)
        }
        assertFalse(add.isFinishing)
        assertTrue(inDatabase { it.serverDao().getAllServer() }.isEmpty())
    }

    @Test
    fun theScannerKeepsItsCameraForABadCodeAndReleasesItWhenPaused() {
        // Starts the scanner with the SERVER reason extra.
        val controller = Robolectric.buildActivity(QrCodeScannerActivity::class.java, Intent().putExtra("REASON", "SERVER")).setup()
        fun camera(): Camera? {
            // The camera is read from private fields through reflection, because neither class
            // exposes it.
            val view = QrCodeScannerActivity::class.java.getDeclaredField("mScannerView").apply { isAccessible = true }.get(controller.get())
            val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }.get(view)
            return (wrapper as CameraWrapper?)?.mCamera
        }
        waitFor("the camera") { camera() != null }
        val first = camera()!!
        // A bad code must not reopen the camera: the same Camera object is still held afterwards.
        controller.get().handleResult(Result("plain text", null, null, BarcodeFormat.QR_CODE))
        idleForRealTime(1_000)
        assertSame(first, camera())

        // Pausing releases the camera, and resuming opens a new one that is not released.
        controller.pause()
        assertTrue(shadowOf(first).isReleased)
        controller.resume()
        waitFor("the camera again") { camera() != null }
        assertFalse(shadowOf(camera()!!).isReleased)
    }

    @Test
    fun addsAServerFromTheChoosersPanel() {
        val server = startServer()
        val chooser = start<ServerChooserActivity>(Intent(application(), ServerChooserActivity::class.java).putExtra("hardwareID", "DEV-1001"))
        // The chooser's panel leads into the same add path, and the new server appears in the
        // chooser's own list.
        chooser.findViewById<View>(R.id.addServerPanel).performClick()
        addOffice(chooser, server)
    }
}
