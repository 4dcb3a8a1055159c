package hu.garvibex.tellmonapp

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import hu.garvibex.tellmonapp.activities.MainActivity
import hu.garvibex.tellmonapp.activities.QrCodeScannerActivity
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import hu.garvibex.tellmonapp.extensions.toSHA256
import hu.garvibex.tellmonapp.models.Server
import hu.garvibex.tellmonapp.stub.MonitorServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture

const val PIN = "1234"

/**
 * Runs the app in Robolectric; each test starts with an empty database, and a stand-in
 * monitoring server on a free loopback port when it asks for one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private val servers = mutableListOf<MonitorServer>()

    /** Room refuses the main thread, as on a device. */
    fun <T> inDatabase(block: (TellmonRoomDatabase) -> T): T =
        CompletableFuture.supplyAsync { block(TellmonRoomDatabase.getDatabase(RuntimeEnvironment.getApplication())) }.get()

    @Before
    fun grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun cleanUp() {
        servers.forEach { it.stop() }
        val field = TellmonRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as TellmonRoomDatabase?)?.close()
        field.set(null, null)
    }

    fun startServer(): MonitorServer =
        MonitorServer(0, PIN, File("stubs/server/sample-data.json")).also { servers.add(it) }

    /** A server saved as the add screen saves it. */
    fun saveServer(port: Int, name: String = "Home", pin: String = PIN): Server {
        val server = Server(name = name, ip = "127.0.0.1", port = port, hashPin = pin.toSHA256())
        server.id = inDatabase { it.serverDao().insertServer(server) }.toInt()
        return server
    }

    /** Runs the main looper until the condition holds: background work and HTTP answers post to it. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun application() = RuntimeEnvironment.getApplication()

    fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    inline fun <reified T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The next [T] that [from] started, as the system would start it. */
    inline fun <reified T : Activity> next(from: Activity): T = start(nextIntent<T>(from))

    inline fun <reified T : Activity> nextIntent(from: Activity): Intent {
        var intent: Intent? = null
        waitFor("${T::class.java.simpleName} to start") {
            intent = shadowOf(from).nextStartedActivity
            intent?.component?.className == T::class.java.name
        }
        return intent!!
    }

    /** The scanner that [from] started reads [text] as the camera would hand it over. */
    fun scan(from: AppCompatActivity, text: String): QrCodeScannerActivity {
        val scanner = next<QrCodeScannerActivity>(from)
        scanner.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        if (scanner.isFinishing) returnResult(from, scanner)
        return scanner
    }

    fun returnResult(from: AppCompatActivity, child: Activity) {
        waitFor("${child.javaClass.simpleName} to finish") { child.isFinishing }
        shadowOf(from).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Runs the main looper for [millis] of real time, while other threads answer or open things. */
    fun idleForRealTime(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [screen] against a server that takes the connection and never answers, then lets 6 s pass. */
    fun withSilentServer(screen: (port: Int) -> Unit) =
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use {
            screen(it.localPort)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        }

    /** Runs [screen] against a server that answers every call with an empty JSON object. */
    fun withEmptyAnswers(screen: (port: Int) -> Unit) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("{}".toByteArray()) } }
        server.start()
        try { screen(server.address.port) } finally { server.stop(0) }
    }

    /** The system's broadcast after the active network changes. */
    fun networkBroadcast(connected: Boolean) {
        shadowOf(application().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) else null
        )
        application().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Dialog.message(): String = findViewById<TextView>(android.R.id.message).text.toString()
}
