package br.com.galralix

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun firstLaunchAsksForLanguage() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val dialog = shadowOf(latestDialog())
        assertEquals("Select a language", dialog.title)
        assertEquals(listOf("English", "Português", "Español"), dialog.items.map { it.toString() })
    }
}
