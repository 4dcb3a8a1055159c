/*
 * Drives the device testing paths end to end under Robolectric. A scanned hardware ID goes from
 * the main screen to ServerChooserActivity and then to MinimalDeviceTestActivity, which queries a
 * server started by the test and stores the result in the history database. Other tests cover the
 * error toasts and dialogs, reruns, edits and deletes from history rows, the chooser's per-row
 * check boxes after rebinding, DeviceHistoriesAdapter's per-row panels and DeviceTestActivity's
 * channel list. The helpers read a RecyclerView's children, a TextView's text and the resource an
 * ImageView's drawable came from, and record reads the stored entry for the device ID these tests
 * use.
 */
package hu.garvibex.tellmonapp

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hu.garvibex.tellmonapp.adapters.DeviceHistoriesAdapter
import hu.garvibex.tellmonapp.adapters.ServersAdapter
import org.robolectric.Robolectric
import hu.garvibex.tellmonapp.activities.DeviceTestActivity
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.activities.MinimalDeviceTestActivity
import hu.garvibex.tellmonapp.activities.ServerChooserActivity
import hu.garvibex.tellmonapp.models.Device
import hu.garvibex.tellmonapp.models.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DeviceJobsTest : AppTest() {

    /**
     * Lists the RecyclerView's attached child views rather than the adapter's items, so a count
     * reflects only what has been laid out.
     */
    private fun rows(view: View, id: Int) = view.findViewById<RecyclerView>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The resource ID the drawable was created from, read through Robolectric's shadow, which
     * shows which icon the code picked.
     */
    private fun ImageView.resource() = shadowOf(drawable).createdFromResId

    private fun historyRows(main: MainActivity) = rows(main.window.decorView, R.id.historyRecyclerView)

    /**
     * Null when no history entry exists for this ID, which is what the delete path waits for.
     */
    private fun record(): Device? = inDatabase { it.devicesForHistoryDao().getDeviceInHistoryById("DEV-1001") }

    /**
     * Opens MinimalDeviceTestActivity directly with a one-server list and a device ID, skipping
     * the scan and chooser steps.
     */
    private fun minimalTest(server: Server, deviceId: String) = start<MinimalDeviceTestActivity>(
        Intent(application(), MinimalDeviceTestActivity::class.java)
            .putExtra("servers", arrayListOf(server)).putExtra("deviceId", deviceId)
    )

    @Test
    fun testsAScannedDeviceThroughTheChosenServer() {
        val server = startServer()
        saveServer(server.port)
        val main = mainActivity()
        // Waiting for the empty text makes sure the history has loaded before the floating button
        // is used.
        waitFor("the history to load") { main.findViewById<View>(R.id.emptyDevices).visibility == View.VISIBLE }
        main.floatingButton!!.performClick()
        // The scanned text is passed on as the hardware ID, and the chooser must show that same
        // ID.
        scan(main, "DEV-1001")
        val chooser = next<ServerChooserActivity>(main)
        assertEquals("DEV-1001", chooser.findViewById<TextView>(R.id.readDeviceHWID).text.toString())
        waitFor("the server row") { rows(chooser.window.decorView, R.id.serversRecyclerView).size == 1 }
        // A server must be ticked; with none ticked, the chooser shows a toast instead of moving
        // on, as deviceTestErrors checks.
        rows(chooser.window.decorView, R.id.serversRecyclerView)[0].findViewById<CheckBox>(R.id.serverItemCheckBox).performClick()
        chooser.findViewById<View>(R.id.fabTestServer).performClick()
        val test = next<MinimalDeviceTestActivity>(chooser)

        val screen = test.window.decorView
        // The device name arrives with the server's answer, so its appearance marks the end of the
        // request.
        waitFor("the test result") { screen.text(R.id.minimalTestDeviceName) == "GSM gateway" }
        assertEquals("Connected", screen.text(R.id.minimalTestDeviceConnectedState))
        assertEquals(R.drawable.icn_test_success, test.findViewById<ImageView>(R.id.minimalTestDeviceConnectedIcon).resource())
        assertEquals("DEV-1001", screen.text(R.id.minimalTestDeviceIDValue))
        waitFor("the channels") { rows(screen, R.id.minimalDetailsRecyclerView).size == 3 }
        val channels = rows(screen, R.id.minimalDetailsRecyclerView)
        // The expected order is numeric; plain text order would put CH 10 first.
        assertEquals(listOf("CH 2", "CH 9", "CH 10"), channels.map { it.text(R.id.simpleDetailsChannelIDValue) })
        val wifi = channels[0]
        // The voltage shows with two decimals and a V unit, and this channel's power, signal and
        // connection images are each checked by resource.
        assertEquals("5.20 V", wifi.text(R.id.simpleDetailsChannelVoltageNumericValue))
        assertEquals(R.drawable.power00, wifi.findViewById<ImageView>(R.id.simpleDetailsChannelVoltageValueImg).resource())
        assertEquals(R.drawable.signal_00, wifi.findViewById<ImageView>(R.id.simpleDetailsChannelGSMSignalValue).resource())
        assertEquals(R.drawable.icn_test_failed, wifi.findViewById<ImageView>(R.id.simpleDetailsChannelConnectedStatus).resource())
        // The third channel maps to a different power image than the first, so the
        // voltage-to-image choice is checked at two points.
        assertEquals(R.drawable.power005, channels[2].findViewById<ImageView>(R.id.simpleDetailsChannelVoltageValueImg).resource())

        // A successful test stores the entry with the chosen server's port and the success flag
        // set.
        val saved = record()!!
        assertEquals(server.port, saved.serverPort)
        assertTrue(saved.isSucces)

        // Refreshing restarts the screen: this instance finishes and a new one starts with the
        // same device ID.
        test.onRefresh()
        assertTrue(test.isFinishing)
        assertEquals("DEV-1001", nextIntent<MinimalDeviceTestActivity>(test).getStringExtra("deviceId"))
    }

    @Test
    fun deviceTestErrors() {
        val main = mainActivity()
        waitFor("the history to load") { main.findViewById<View>(R.id.emptyDevices).visibility == View.VISIBLE }
        main.floatingButton!!.performClick()
        // With no saved server, pressing the floating button gives this toast.
        assertEquals("Before you test a device , please add at least one server", ShadowToast.getTextOfLatestToast())

        val server = startServer()
        val saved = saveServer(server.port)
        val chooser = start<ServerChooserActivity>(Intent(application(), ServerChooserActivity::class.java).putExtra("hardwareID", "DEV-1001"))
        chooser.findViewById<View>(R.id.fabTestServer).performClick()
        // Pressing the test button with no server ticked gives this toast.
        assertEquals("Please select at least one server", ShadowToast.getTextOfLatestToast())

        minimalTest(saved, "DEV-9")
        // For an ID it does not know, the server answers with an error text, and the dialog shows
        // that text as it is.
        waitFor("the server's error") { latestDialog()?.message() == "Unknown device: DEV-9" }
        latestDialog()!!.dismiss()

        // A server that never answers ends in the generic error text rather than a server message
        // or the connection error.
        withSilentServer { port -> minimalTest(saved.copy(port = port), "DEV-1001") }
        assertEquals("Something went wrong", latestDialog()!!.message())
    }

    @Test
    fun historyRowsTestAgainEditAndDelete() {
        val server = startServer()
        saveServer(server.port)
        // A stored failed entry whose time is epoch milliseconds kept as text.
        inDatabase { it.devicesForHistoryDao().insertDevice(Device("DEV-1001", "127.0.0.1", server.port, false, "1700000000000")) }
        val main = mainActivity()
        waitFor("the history row") { historyRows(main).size == 1 }
        var row = historyRows(main)[0]
        // Only a prefix of the formatted time is compared, because the local time zone can change
        // the rest.
        assertTrue(row.text(R.id.itemSimpleHistoryDate).startsWith("2023.11.1"))
        assertEquals(R.drawable.check_circle_failed, row.findViewById<ImageView>(R.id.itemStateIconSimpleHistory).resource())

        // Tapping the name reruns the test. The entry is updated in place, so the history still
        // holds one record.
        row.findViewById<View>(R.id.itemSimpleHistoryName).performClick()
        val test = next<MinimalDeviceTestActivity>(main)
        waitFor("the new result") { record()!!.isSucces }
        assertEquals(1, inDatabase { it.devicesForHistoryDao().getAllDevices() }.size)
        test.finish()
        // returnResult hands the finished screen's result back to the main screen, after which the
        // reloaded row's icon turns to success.
        returnResult(main, test)
        waitFor("the reloaded row") {
            historyRows(main).firstOrNull()?.findViewById<ImageView>(R.id.itemStateIconSimpleHistory)?.resource() == R.drawable.check_circle_succes
        }

        row = historyRows(main)[0]
        // The options button exposes the row's edit and delete actions; edit opens the chooser for
        // the same hardware ID.
        row.findViewById<View>(R.id.itemOptionalSimpleHistory).performClick()
        row.findViewById<View>(R.id.edit).performClick()
        assertEquals("DEV-1001", nextIntent<ServerChooserActivity>(main).getStringExtra("hardwareID"))

        // Delete asks for confirmation, and confirming removes both the database record and the
        // row.
        row.findViewById<View>(R.id.delete).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the delete") { record() == null && historyRows(main).isEmpty() }
    }

    @Test
    fun aRecycledChooserRowShowsItsOwnServersBox() {
        // Two servers, so one holder can be bound to each position in turn.
        saveServer(8001, "Home")
        saveServer(8002, "Office")
        val chooser = start<ServerChooserActivity>(Intent(application(), ServerChooserActivity::class.java).putExtra("hardwareID", "DEV-1001"))
        val list = chooser.findViewById<RecyclerView>(R.id.serversRecyclerView)
        waitFor("the server rows") { list.childCount == 2 }
        val adapter = list.adapter as ServersAdapter
        // A holder created and bound by hand acts as a recycled row. After ticking position 0,
        // binding position 1 must clear the box and binding 0 again must restore it. This shows
        // the check state is kept per server and not in the view.
        val row = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(row, 0)
        val chosen = row.serverName.text.toString()
        row.serverSelectBox.performClick()
        adapter.onBindViewHolder(row, 1)
        assertFalse(row.serverSelectBox.isChecked)
        adapter.onBindViewHolder(row, 0)
        assertTrue(row.serverSelectBox.isChecked)
        // Only the server ticked through the hand-bound holder is passed on, so the test button
        // reads the adapter's selection.
        chooser.findViewById<View>(R.id.fabTestServer).performClick()
        val servers = nextIntent<MinimalDeviceTestActivity>(chooser).getSerializableExtra("servers") as List<*>
        assertEquals(listOf(chosen), servers.map { (it as Server).name })
    }

    @Test
    fun detailedHistoryRowsKeepTheirOwnServerAndState() {
        saveServer(8001, "Home")
        saveServer(8002, "Office")
        // DeviceHistoriesAdapter is tested in a plain activity with a RecyclerView of its own,
        // apart from the app's screens.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        host.setContentView(list)
        val adapter = DeviceHistoriesAdapter(host)
        list.adapter = adapter
        adapter.setHistoryList(listOf(Device("DEV-1", "127.0.0.1", 8001, true, "0"), Device("DEV-2", "127.0.0.1", 8002, true, "0")))
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        // Opens a row's panel, reads the server name and closes the panel again, so every read
        // starts from the same state.
        fun panelName(row: View): String {
            row.findViewById<View>(R.id.historyItemMain).performClick()
            return row.text(R.id.itemHistorySubName).also { row.findViewById<View>(R.id.historyItemMain).performClick() }
        }
        // DEV-1, stored with port 8001, must show Home, and DEV-2, stored with port 8002, must
        // show Office.
        waitFor("each row's server") { rows().let { it.size == 2 && it.map(::panelName) == listOf("Home", "Office") } }

        // After the list is replaced by one failed device, its row shows the retry icon and a tap
        // does not open the details.
        adapter.setHistoryList(listOf(Device("DEV-3", "127.0.0.1", 8001, false, "0")))
        waitFor("the failed row") { rows().size == 1 }
        val failed = rows()[0]
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.itemHistoryReIcon).visibility)
        failed.findViewById<View>(R.id.historyItemMain).performClick()
        assertEquals(View.GONE, failed.findViewById<View>(R.id.historyItemDetails).visibility)
    }

    @Test
    fun detailedTestListsTheDeviceAndItsChannels() {
        val server = startServer()
        saveServer(server.port, "Home")
        inDatabase { it.devicesForHistoryDao().insertDevice(Device("DEV-1001", "127.0.0.1", server.port, false, "0")) }
        // Started directly with a hardware ID that has a stored history entry on the test server's
        // port.
        val test = start<DeviceTestActivity>(Intent(application(), DeviceTestActivity::class.java).putExtra("hardwareID", "DEV-1001"))
        val screen = test.window.decorView
        waitFor("the device") { rows(screen, R.id.statusRecyclerView).size == 1 }
        assertEquals("Home", screen.text(R.id.deviceDetailsServerName))
        assertEquals("127.0.0.1:${server.port}", screen.text(R.id.deviceDetailsServerIpPort))
        assertEquals("GSM gateway", screen.text(R.id.deviceDetailsHW))
        val device = rows(screen, R.id.statusRecyclerView)[0]
        assertEquals("DEV-1001", device.text(R.id.tellDeviceHWValue))
        waitFor("the channels") { rows(device, R.id.channelInfoRecyclerView).size == 3 }
        val channel = rows(device, R.id.channelInfoRecyclerView)[0]
        // Channel rows here are named Channel and a number, unlike the CH labels on the minimal
        // screen.
        assertEquals("Channel 1", channel.text(R.id.channelItemMainName))
        val details = channel.findViewById<View>(R.id.channelDetailsContainer)
        // The header toggles the details: the first tap shows them and the second hides them.
        channel.findViewById<View>(R.id.channelItemMainContainer).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        channel.findViewById<View>(R.id.channelItemMainContainer).performClick()
        assertEquals(View.GONE, details.visibility)
        // The detailed test also turns the failed entry inserted above into a successful one.
        assertTrue(record()!!.isSucces)
    }
}
