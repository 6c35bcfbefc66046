package br.com.galralix

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start, not a test: `mvn -q test -Dtest=Launch` opens MainActivity as the launcher does and
 * prints its first screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() runs onCreate through onResume; the first screen is a dialog, so this cast fails
        // if none opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println(shadowOf(dialog).title)
        shadowOf(dialog).items.forEach { println("  $it") }
    }
}
