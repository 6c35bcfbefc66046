/*
 * Drives MainActivity through Robolectric and checks each launch path against the "MyPrefs"
 * preferences. A first launch asks for a language and then shows the terms dialog; accepting shows
 * the main screen, and refusing finishes the activity. Helpers seed those preferences, install a
 * store package into the shadow package manager, click dialog buttons and drain the main looper,
 * so assertions see posted work already run. Later tests press the main-screen buttons and check
 * the wallpaper, shortcut broadcast, saved theme and delayed result dialog. Several tests launch
 * twice, relying on preferences written by the first launch being read by the second.
 */
package br.com.galralix

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Robolectric gives each test a fresh application, so these preferences start empty unless a
     * test writes them.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Must be the same file and mode MainActivity uses, since the tests read back "language",
     * "termsAccepted" and "currentTheme" that only the activity writes.
     */
    private val prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume, so any dialog shown at startup
     * is already visible to ShadowDialog.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The cast throws if no dialog has been shown yet, so a test fails at this call rather than on
     * a later null.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Item indexes follow the list order checked in firstLaunchAsksForLanguage: 0 is English, 1
     * Português, 2 Español.
     */
    private fun launchAndPickLanguage(item: Int) =
        launch().also { shadowOf(latestDialog()).clickOnItem(item) }

    /** A later launch of an app whose terms were accepted in English. */
    private fun launchMainScreen(): MainActivity {
        // commit() writes synchronously, so both flags are in place before launch() reads them;
        // the language stays unset, which the tests treat as English.
        prefs.edit().putBoolean("isFirstLaunch", false).putBoolean("termsAccepted", true).commit()
        return launch()
    }

    private fun installStore() {
        // Only the package name is set; the tests check whether MainActivity shows the install
        // button when this package exists.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = STORE })
    }

    private fun MainActivity.button(id: Int) = findViewById<Button>(id)

    private fun clickDialogButton(which: Int) {
        // Click handlers may post work such as dismiss callbacks; idling the looper runs it before
        // the caller asserts.
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Advances the main looper clock by two seconds, running the delayed message that removes the
     * progress bar and shows the result dialog.
     */
    private fun idlePastDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun showsProgressBar(activity: MainActivity): Boolean {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Only direct children of the content view are checked, since the activity adds its
        // progress bar there.
        return (0 until content.childCount).any { content.getChildAt(it) is ProgressBar }
    }

    /**
     * The ids are filtered in this fixed order, so tests can compare against an ordered list.
     */
    private fun visibleButtons(activity: MainActivity) =
        listOf(R.id.buttonNewInstall, R.id.buttonUpdateLayout, R.id.buttonClose)
            .filter { activity.button(it).visibility == View.VISIBLE }

    @Test
    fun firstLaunchAsksForLanguage() {
        launch()

        val dialog = shadowOf(latestDialog())
        assertEquals("Select a language", dialog.title)
        assertEquals(listOf("English", "Português", "Español"), dialog.items.map(Any::toString))
    }

    @Test
    fun pickingALanguageSwitchesTextsAndOpensTermsInIt() {
        val activity = launchAndPickLanguage(2)

        // Index 2 stores "es", and the open terms dialog and the layout's buttons switch to
        // Spanish at once.
        assertEquals("es", prefs.getString("language", null))
        assertEquals("Términos de uso", shadowOf(latestDialog()).title)
        assertEquals("Aceptar", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Cerrar", activity.button(R.id.buttonClose).text)
    }

    @Test
    fun acceptingTermsShowsMainScreen() {
        val activity = launchAndPickLanguage(0)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        assertTrue(prefs.getBoolean("termsAccepted", false))
        assertEquals(listOf(R.id.buttonUpdateLayout, R.id.buttonClose), visibleButtons(activity))
        assertEquals("Set new theme", activity.button(R.id.buttonUpdateLayout).text)
    }

    @Test
    fun cancellingTermsClosesApp() {
        val activity = launchAndPickLanguage(0)
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)

        assertTrue(activity.isFinishing)
        assertFalse(prefs.getBoolean("termsAccepted", false))

        // A relaunch in the same test still lacks accepted terms; cancelling its dialog, as the
        // back key would, also finishes the activity.
        val backed = launch()
        latestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(backed.isFinishing)
    }

    @Test
    fun laterLaunchSkipsLanguageAndAsksForTermsUntilAccepted() {
        prefs.edit().putBoolean("isFirstLaunch", false).commit()
        launch()
        assertEquals("Terms of use", shadowOf(latestDialog()).title)

        // Clears the remembered dialog so assertNull below proves the second launch showed none.
        ShadowDialog.reset()
        prefs.edit().putBoolean("termsAccepted", true).commit()
        val activity = launch()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf(R.id.buttonUpdateLayout, R.id.buttonClose), visibleButtons(activity))
    }

    @Test
    fun laterLaunchKeepsPickedLanguage() {
        launchAndPickLanguage(1)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        val activity = launch()
        assertEquals("Aplicar novo tema", activity.button(R.id.buttonUpdateLayout).text)
        assertEquals("Fechar", activity.button(R.id.buttonClose).text)
        assertEquals("pt", prefs.getString("language", null))
    }

    @Test
    fun launchRunsInSavedTheme() {
        val accent = TypedValue()
        // No theme is saved here, so the resolved accent shows which theme the activity applies
        // before any is stored.
        launch().theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true)

        assertEquals(app.getColor(R.color.accentColor), accent.data)
    }

    @Test
    fun mainScreenWithStoreShowsOnlyInstallButton() {
        installStore()
        val activity = launchMainScreen()

        // With the store package present, the theme and close buttons are hidden.
        assertEquals(listOf(R.id.buttonNewInstall), visibleButtons(activity))
    }

    @Test
    fun installNewUpdateOpensStoreDetailsAndUpdatesTheme() {
        installStore()
        val activity = launchMainScreen()
        val install = activity.button(R.id.buttonNewInstall)
        install.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:$STORE", started.dataString)
        // After one click the install button is disabled, the theme id is saved and one broadcast
        // has been sent.
        assertFalse(install.isEnabled)
        assertTrue(prefs.contains("currentTheme"))
        assertEquals(1, shadowOf(app).broadcastIntents.size)

        idlePastDelay()
        assertEquals("The theme was updated.\n\nAndroid version 6.0", shadowOf(latestDialog()).message)
        assertFalse(showsProgressBar(activity))
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun installNewUpdateReportsFailureAndLockedUser() {
        installStore()
        // With activity checks on, starting the unresolvable settings intent throws, and the toast
        // carries the exception message, which is the intent action.
        shadowOf(app).checkActivities(true)
        var activity = launchMainScreen()
        activity.button(R.id.buttonNewInstall).performClick()

        assertEquals(
            "Could not disable the application: ${Settings.ACTION_APPLICATION_DETAILS_SETTINGS}",
            ShadowToast.getTextOfLatestToast())
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // A single child means no progress bar was added after the failed start.
        assertEquals(1, content.childCount)

        shadowOf(app).checkActivities(false)
        // With checks off and the user reported as locked, the same click ends in the "Update
        // performed" toast instead.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        activity = launch()
        activity.button(R.id.buttonNewInstall).performClick()
        assertEquals("Update performed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setNewThemeSetsWallpaperShortcutAndTheme() {
        val activity = launchMainScreen()
        activity.button(R.id.buttonUpdateLayout).performClick()

        val wallpaper = shadowOf(WallpaperManager.getInstance(app))
        assertEquals(64, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
        val shortcut = shadowOf(app).broadcastIntents.single()
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.action)
        assertEquals("GalraLix", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        val icon = shortcut.getParcelableExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource::class.java)
        assertEquals("br.com.galralix:mipmap/ic_launcher", icon!!.resourceName)
        assertEquals(R.style.AppTheme_New, prefs.getInt("currentTheme", 0))
        assertTrue(showsProgressBar(activity))

        idlePastDelay()
        assertEquals("The theme was updated.\n\nAndroid version 6.0", shadowOf(latestDialog()).message)
        assertEquals(listOf(R.id.buttonUpdateLayout, R.id.buttonClose), visibleButtons(activity))
        assertFalse(showsProgressBar(activity))
        assertFalse(activity.isFinishing)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // With a theme now saved, a relaunch and a second click send no further broadcast; the
        // count stays at one.
        launch().button(R.id.buttonUpdateLayout).performClick()
        assertEquals(1, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun closeClosesApp() {
        val activity = launchMainScreen()
        activity.button(R.id.buttonClose).performClick()

        assertTrue(activity.isFinishing)
    }

    private companion object {
        /**
         * The package whose presence shows the install button and whose name forms the "package:"
         * URI of the settings intent.
         */
        const val STORE = "com.logigo.logigostore"
    }
}
