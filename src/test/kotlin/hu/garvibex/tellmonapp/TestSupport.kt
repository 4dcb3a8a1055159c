package hu.garvibex.tellmonapp

import android.os.Looper
import hu.garvibex.tellmonapp.database.TellmonRoomDatabase
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app in Robolectric; each test starts with an empty database.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @After
    fun closeDatabase() {
        val field = TellmonRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as TellmonRoomDatabase?)?.close()
        field.set(null, null)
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
}
