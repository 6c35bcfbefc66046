/*
 * Runs a single screen that walks the user through language choice, terms acceptance and a one-tap
 * theme update, with all state kept in the "MyPrefs" SharedPreferences file. On creation the saved
 * theme is applied, then the language dialog or the stored language leads to the terms dialog or
 * straight to initializeApp. setLocale and initializeApp both inflate the layout and set which
 * buttons show, depending on whether the "com.logigo.logigostore" package is installed and
 * enabled. The click handlers take a View and end in afterLayoutUpdate, which saves the theme,
 * sets the wallpaper, requests a launcher shortcut and, after two seconds, shows a dialog that
 * closes the activity.
 */
package br.com.galralix

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.IOException
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Many methods reassign this to the same "MyPrefs" file before reading it, so none of them
     * depends on another having run first.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var buttonNewInstall: Button
    private lateinit var buttonUpdateLayout: Button
    private lateinit var buttonClose: Button
    /**
     * Lets the body of installNewButtonClick run only once per activity instance; nothing shown
     * sets it back to true.
     */
    private var isFirstInstallButtonClick = true
    /**
     * Set only in installNewButtonClick, when the user profile is unlocked.
     */
    private var isFirstUpdatePerformed = false
    /**
     * Starts as "en" and is replaced by the dialog choice or by the stored "language" value.
     */
    private var languageCode: String = "en"


    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so the stored style is in place before any view is
        // created.
        applySavedTheme()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // On a first launch no layout exists until a language is picked, because setLocale is what
        // calls setContentView.
        showLanguageSelectionDialog() // Chamando o diálogo de seleção de idioma
    }

    /**
     * Reads and clears the flag in one step, so it returns true at most once for the lifetime of
     * the stored preferences.
     */
    private fun isFirstLaunch(): Boolean {
        val isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true)

        if (isFirstLaunch) {
            sharedPreferences.edit().putBoolean("isFirstLaunch", false).apply()
        }
        return isFirstLaunch
    }


    private fun initializeApp() {
        setContentView(R.layout.activity_main)
        // setLocale inflates the layout again and sets its own button visibility, so the lookups
        // and visibility rules below must come after it or they would act on replaced views and be
        // overwritten.
        setLocale(languageCode)

        val rootView = findViewById<View>(R.id.main)
        // Pads the root by the system bar sizes, because edge-to-edge drawing otherwise lets
        // content sit under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        buttonNewInstall = findViewById(R.id.buttonNewInstall)
        buttonUpdateLayout = findViewById(R.id.buttonUpdateLayout)
        buttonClose = findViewById(R.id.buttonClose)
        buttonUpdateLayout.text = getString(R.string.set_new_theme1)
        buttonClose.text = getString(R.string.button_close)

        val termsAccepted = sharedPreferences.getBoolean("termsAccepted", false)

        // Exibir ou ocultar botões com base na aceitação dos termos e do app
        if (termsAccepted) {
            // Both checks must pass; an installed but disabled package counts as not available.
            val isLogigoEnabled = isLogigoEnabled(this) && isPackageInstalled("com.logigo.logigostore")
            // Overrides what setLocale just set: with terms accepted and the package available,
            // setLocale shows Close, but this branch hides it.
            if (isLogigoEnabled) {
                buttonNewInstall.visibility = View.VISIBLE
                buttonUpdateLayout.visibility = View.GONE
                buttonClose.visibility = View.GONE

            } else {
                buttonNewInstall.visibility = View.GONE
                buttonUpdateLayout.visibility = View.VISIBLE
                buttonClose.visibility = View.VISIBLE
            }
        } else {
            // Caso os termos não tenham sido aceitos, ocultar todos os botões até aceitar os termos
            buttonNewInstall.visibility = View.GONE
            buttonUpdateLayout.visibility = View.GONE
            buttonClose.visibility = View.GONE
        }



        getVersionMessage(this)

    }

    /**
     * Chooses the start path: first launch shows the language list, otherwise the stored language
     * is applied and the terms dialog or initializeApp follows.
     */
    private fun showLanguageSelectionDialog() {
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

        val isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true)

        if (isFirstLaunch) {
            val languages = arrayOf("English", "Português", "Español")

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_language))
                .setItems(languages) { dialog, which ->

                    languageCode = when (which) {
                        0 -> "en"
                        1 -> "pt"
                        2 -> "es"
                        else -> "es"
                    }
                    // Saves the code and rebuilds the layout behind the dialog before the terms
                    // dialog opens.
                    setLocale(languageCode)
                    dialog.dismiss()

                    // Atualiza o SharedPreferences para marcar que já definiu o idioma
                    sharedPreferences.edit().putBoolean("isFirstLaunch", false).apply()

                    // Exibir a tela de aceite dos termos de uso
                    showTermsOfUseDialog()
                }
                .create()
                .show()
        } else {
            // Verificar se os termos já foram aceitos
            languageCode = sharedPreferences.getString("language", "en") ?: "en"
            // Re-applying the stored language here also rebuilds the layout in that language
            // before either dialog or app setup runs.
            setLocale(languageCode)
            // A user who closed the terms dialog earlier skips the language list next time but
            // sees the terms dialog again.
            if (!sharedPreferences.getBoolean("termsAccepted", false)) {
                setLocale(languageCode)
                // Exibir a tela de aceite dos termos de uso
                showTermsOfUseDialog()
            } else {
                setLocale(languageCode)
                // Se os termos já foram aceitos, carregar o app
                initializeApp()
            }
        }
    }


    /**
     * Only accepting stores termsAccepted and moves on; the negative button and cancelling the
     * dialog (back or tapping outside) both close the activity.
     */
    private fun showTermsOfUseDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.terms_of_use_title))
        dialogBuilder.setMessage(getString(R.string.terms_of_use_message))
        dialogBuilder.setPositiveButton(getString(R.string.button_accept)) { dialog, which ->
            // Armazenar a aceitação no SharedPreferences
            sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once, so initializeApp reads true right
            // away even though the disk write is asynchronous.
            sharedPreferences.edit().putBoolean("termsAccepted", true).apply()

            // Após aceitar os termos, carrega a aplicação
            initializeApp()
        }
        dialogBuilder.setNegativeButton(getString(R.string.button_cancel)) { dialog, which ->
            // Fecha a aplicação se não aceitar
            finish()
        }
        dialogBuilder.setOnCancelListener { finish() }
        dialogBuilder.create().show()
    }



    /**
     * Sets the default locale and the resource configuration before any getString call, so texts
     * below and in the rebuilt layout come out in the chosen language.
     */
    private fun setLocale(languageCode: String) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)

        resources.updateConfiguration(config, resources.displayMetrics)

        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("language", languageCode)  // Salva o código do idioma
        editor.apply()

        // Inflating again is how the new locale reaches the views; all button references must be
        // fetched afresh from this new hierarchy.
        setContentView(R.layout.activity_main)
        setupWindowInsets()

        buttonNewInstall = findViewById(R.id.buttonNewInstall)
        buttonUpdateLayout = findViewById(R.id.buttonUpdateLayout)
        buttonClose = findViewById(R.id.buttonClose)
        buttonNewInstall.text = getString(R.string.install_new_update) // Atualizar texto
        buttonUpdateLayout.text = getString(R.string.set_new_theme1)
        buttonClose.text = getString(R.string.button_close)

        // Its returned text is not used here.
        getVersionMessage(this)

        val isLogigoEnabled = isLogigoEnabled(this) && isPackageInstalled("com.logigo.logigostore")
        // In both package branches Close stays visible and exactly one of the install and update
        // buttons is shown.
        if (packageName == "br.com.galralix" || packageName == "br.com.galralix.dev") {
            // Recuperar o idioma do SharedPreferences
            // With nothing saved this falls back to "en", which lands in the branch that shows
            // buttons. Only a stored value other than en, pt or es hides them all.
            val savedLanguage = sharedPreferences.getString("language", "en")

            // This reads back the code written just above, since apply() updates the in-memory
            // values immediately.
            when (savedLanguage) {
                "en", "pt", "es" -> {
                    if (isLogigoEnabled) {
                        buttonNewInstall.visibility = View.VISIBLE
                        buttonUpdateLayout.visibility = View.GONE
                        buttonClose.visibility = View.VISIBLE
                    } else {
                        buttonNewInstall.visibility = View.GONE
                        buttonUpdateLayout.visibility = View.VISIBLE
                        buttonClose.visibility = View.VISIBLE
                    }
                }
                else -> {
                    buttonNewInstall.visibility = View.GONE
                    buttonUpdateLayout.visibility = View.GONE
                    buttonClose.visibility = View.GONE
                }
            }
        } else {
            // Para outros packages diferentes do br.com.galralix
            if (isLogigoEnabled) {
                buttonNewInstall.visibility = View.VISIBLE
                buttonUpdateLayout.visibility = View.GONE
                buttonClose.visibility = View.VISIBLE
            } else {
                buttonNewInstall.visibility = View.GONE
                buttonUpdateLayout.visibility = View.VISIBLE
                buttonClose.visibility = View.VISIBLE
            }
        }
    }



    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; the returned info is
     * ignored, so only the presence of the package matters.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * Reports the enabled flag from ApplicationInfo; a missing package or any other exception
     * gives false.
     */
    private fun isLogigoEnabled(context: Context): Boolean {
        val packageName = "com.logigo.logigostore"
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
            applicationInfo.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            false
        }
    }


    /**
     * Installs the same system-bar padding listener as initializeApp, for the layout that
     * setLocale has just inflated.
     */
    private fun setupWindowInsets() {
        val rootView = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    /**
     * Shows a spinner on every click, but the install steps run only on the first click of this
     * activity instance.
     */
    fun installNewButtonClick(view: View) {
        showLoading(this)

        getVersionMessage(this)

        if (isFirstInstallButtonClick) {
            isFirstInstallButtonClick = false

            try {
                val applicationPackageName = "com.logigo.logigostore"
                // Opens the system app details screen for the package; it does not wait, so the
                // steps below run while that screen is in front.
                stopApplication(applicationPackageName)

                buttonNewInstall.isEnabled = false

                getVersionMessage(this)

                // Always true below Android 7.0; this only sets a flag or shows a toast.
                if (isUserUnlocked(this)) {
                    isFirstUpdatePerformed = true
                } else {
                    buttonNewInstall.isEnabled = false
                    val message = getString(R.string.update_performed)
                    showToast(message)
                }

                afterLayoutUpdate()

            } catch (e: Exception) {
                // Puts the exception message into the string's format argument; it may be null.
                val errorMessage = getString(R.string.error_disable_application, e.message)
                showToast(errorMessage)
                // Removes the spinner this click added, since afterLayoutUpdate did not finish.
                hideLoading(this)
            }
        }
    }



    /**
     * Disables the tapped view to stop repeated taps while the update and the two-second wait are
     * running.
     */
    fun updateLayoutClick(view: View) {
        view.isEnabled = false // Desabilita o botão ao clicar
        showLoading(this)

        // Executa as ações para atualizar o layout
        afterLayoutUpdate()

        // Reabilita o botão após 2 segundos; o diálogo de conclusão fecha a atividade
        Handler().postDelayed({
            view.isEnabled = true
        }, 2000) // Tempo de atraso de 2 segundos
    }

    fun closeClick(view: View) {
        finish()
    }

    /**
     * Adds an indeterminate ProgressBar centred over android.R.id.content and tinted red by
     * multiplying its drawable; the context must be an AppCompatActivity or the cast throws.
     */
    fun showLoading(context: Context) {
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true

        val drawable = progressBar.indeterminateDrawable
        drawable.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER

        val parentLayout =
            (context as AppCompatActivity).findViewById<ViewGroup>(android.R.id.content)
        parentLayout.addView(progressBar, params)
    }

    /**
     * Removes whatever child of the content view was added last, so show and hide calls must be
     * paired in reverse order for the right bar to be removed.
     */
    fun hideLoading(context: Context) {
        val parentLayout =
            (context as AppCompatActivity).findViewById<ViewGroup>(android.R.id.content)
        parentLayout.removeViewAt(parentLayout.childCount - 1)
    }

    /**
     * Stores the style resource ID that applySavedTheme reads at the next creation.
     */
    private fun saveThemeToSharedPreferences() {
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.putInt(
            "currentTheme",
            R.style.AppTheme_New
        ) // Salvar o recurso de estilo do novo tema
        editor.apply()
    }

    /**
     * The default equals the saved value, so the same style applies whether or not a theme was
     * ever saved.
     */
    private fun applySavedTheme() {
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val savedTheme = sharedPreferences.getInt(
            "currentTheme",
            R.style.AppTheme_New
        ) // Usar o novo tema como valor padrão

        setTheme(savedTheme)
    }


    fun afterLayoutUpdate() {
        // This bar is removed synchronously at the end of this method; the delayed hideLoading
        // then removes one more child, which is the bar that the calling click handler added.
        showLoading(this)

        saveThemeToSharedPreferences()

        // Affects only views inflated after this call; the current screen keeps its look until the
        // activity is recreated.
        setTheme(R.style.AppTheme_New)

        // Runs before the shortcut and the dialog, so wallpaper errors show as toasts but do not
        // stop the rest.
        changeWallpaper()

        createShortcut()

        // Hides the install button so it cannot be tapped again while the completion dialog is
        // pending.
        buttonNewInstall.visibility = View.GONE

        val versionMessage = getVersionMessage(this)
        // The message is built now and shown after the two-second delay.
        val message = getString(R.string.theme_updated_message) + "\n\n" + versionMessage
        Handler().postDelayed({

            hideLoading(this)

            val builder = AlertDialog.Builder(this)
            builder.setMessage(message)
                .setPositiveButton(R.string.concluded) { dialog, _ ->
                    dialog.dismiss()
                    finish() // Fechar a atividade
                }
                .setCancelable(false)
                .show()
        }, 2000)
        // Refetches the buttons and resets their texts after the wallpaper and shortcut steps.
        buttonUpdateLayout = findViewById(R.id.buttonUpdateLayout)
        buttonClose = findViewById(R.id.buttonClose)


        buttonUpdateLayout.text = getString(R.string.set_new_theme1)
        buttonClose.text = getString(R.string.button_close)

        hideLoading(this)
    }

    /**
     * Sends the legacy launcher install-shortcut broadcast once, guarded by isShortcutCreated; the
     * flag is stored right after sending, whether or not a launcher acted on it.
     */
    private fun createShortcut() {
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

        // Verifica se o atalho já foi criado
        val isShortcutCreated = sharedPreferences.getBoolean("isShortcutCreated", false)

        if (!isShortcutCreated) {
            val shortcutIntent = Intent(this, MainActivity::class.java)
            shortcutIntent.action = Intent.ACTION_MAIN

            // The main and ".dev" package names get the launcher icon; any other package name uses
            // ico_theme.
            val iconResId =
                if (packageName == "br.com.galralix" || packageName == "br.com.galralix.dev") {
                    R.mipmap.ic_launcher
                } else {
                    R.mipmap.ico_theme
                }

            val addIntent = Intent().apply {
                putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_name))
                putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this@MainActivity, iconResId)
                )
                action = "com.android.launcher.action.INSTALL_SHORTCUT"
            }

            sendBroadcast(addIntent)

            // Marca que o atalho já foi criado
            sharedPreferences.edit().putBoolean("isShortcutCreated", true).apply()
        }
    }

    private fun changeWallpaper() {
        val wallpaperManager = WallpaperManager.getInstance(this)
        try {
            val drawable = ContextCompat.getDrawable(
                this, R.drawable.background
            )

            // A null drawable shows a load-error toast; an IOException from setBitmap shows the
            // error toast with its message.
            if (drawable != null) {
                wallpaperManager.setBitmap((drawable as BitmapDrawable).bitmap)
            } else {
                val message = getString(R.string.wallpaper_load_error)
                showToast(message)
            }
        } catch (e: IOException) {
            val errorMessage = getString(R.string.wallpaper_set_error, e.message)
            showToast(errorMessage)
        }
    }

    /**
     * Runs the toast on the UI thread, right away when already on it, so callers on any thread can
     * use it.
     */
    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On Android 7.0 and above asks UserManager whether the current user is unlocked; a missing
     * service gives false.
     */
    private fun isUserUnlocked(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val userManager =
                context.getSystemService(Context.USER_SERVICE) as? UserManager

            userManager?.isUserUnlocked(Process.myUserHandle()) ?: false
        } else {
            true
        }
    }

    /**
     * Only opens the app details settings screen for the given package, leaving any stop action to
     * the user.
     */
    private fun stopApplication(packageName: String) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    /**
     * Picks a suffix by API level, e.g. SDK 21 is at least KITKAT (19) and below M (23), giving
     * the base text plus " 4.2"; SDK 23 and above gives " 6.0", and below 19 returns "- 4" without
     * the base text.
     */
    private fun getVersionMessage(context: Context): String {
        val androidVersion = Build.VERSION.SDK_INT

        val versionCodeNew = Build.VERSION_CODES.M
        val versionCodeOld = Build.VERSION_CODES.KITKAT
        val baseVersionMessage = getString(R.string.version_message)
        return when {
            androidVersion >= versionCodeNew -> "$baseVersionMessage 6.0"
            androidVersion >= versionCodeOld && androidVersion < versionCodeNew -> "$baseVersionMessage 4.2"
            else -> "- 4"
        }
    }
}
