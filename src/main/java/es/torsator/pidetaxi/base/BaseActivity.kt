package es.torsator.pidetaxi.base

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.enums.ActivationMethod
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.enums.UnregisteredActivites
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMPresenter
import es.torsator.pidetaxi.screens.activation.email.EmailActivationActivity
import es.torsator.pidetaxi.screens.activation.sms.SMSActivationActivity
import es.torsator.pidetaxi.screens.login.LoginActivity
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.screens.main.dialog.NoInternetConnectionDialog
import es.torsator.pidetaxi.screens.payments.user_payments.listing.UserPaymentsActivity
import es.torsator.pidetaxi.screens.profile.ProfileActivity
import es.torsator.pidetaxi.screens.resetpassword.ResetPasswordActivity
import es.torsator.pidetaxi.screens.settings.SettingsActivity
import es.torsator.pidetaxi.screens.splash.SplashActivity
import es.torsator.pidetaxi.screens.taxionthefly.TaxiOnTheFlyActivity
import es.torsator.pidetaxi.screens.trips.listing.host.TripsActivity
import es.torsator.pidetaxi.service.NetworkChangeLiveData
import es.torsator.pidetaxi.service.NetworkChangeReceiver
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.ContextWrapper
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.language.LangUtility
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.DialogUtils
import kotlinx.android.synthetic.main.activity_base.*
import java.util.HashMap

/**
 * The base Activity class for the complete application. All activities should extend from this.
 */
abstract class BaseActivity<V : BaseView, T : BasePresenter<in V>>
    : AppCompatActivity(), BaseView, NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    protected abstract var mPresenter: T

    protected var globalPickupLocation: Address? = null

    /**
     * get Content layout in order to inflate them with setupUI method
     */
    protected abstract fun getContentLayout(): Int

    /**
     * get ToolBar Type to initialize toolbar with appropriate Type
     */
    protected abstract var toolbarType:ToolbarType

    private lateinit var toolbar: Toolbar

    private lateinit var toggle: ActionBarDrawerToggle

    private var noInternetConnectionDialog: NoInternetConnectionDialog? = null

    private lateinit var registerFCMPresenter: RegisterFCMPresenter

    /**
     * initialize Base Activity Receiver to handle invalid fcm logout event
     */
    private val baseActivityReceiver: BaseActivityReceiver by lazy {
        BaseActivityReceiver()
    }

    /**
     * initialize receiver to handle offline logout event
     */
    private val logoutOfflineReceiver: LogoutOfflineReceiver by lazy {
        LogoutOfflineReceiver()
    }

    // Network Status Changes Listeners
    private val myConnectivityReceiver: NetworkChangeReceiver by lazy {
        NetworkChangeReceiver()
    }

    private val networkChangeLiveData: NetworkChangeLiveData by lazy {
        NetworkChangeLiveData.instance
    }

    private val networkChangeLiveDataObserver: Observer<Boolean> by lazy {
        Observer<Boolean> { isConnected -> onNetworkChange(isConnected) }
    }

    /**
     * handle local language localization on each sub class automatically
     */
    override fun attachBaseContext(baseContext: Context) {
        // The locale override is applied while the base context is attached, before any resource
        // is read, so every getString in subclasses uses the chosen language.
        val newOverride = LangUtility.checkLocalizationForUI(baseContext)
        super.attachBaseContext(ContextWrapper.wrap(baseContext, newOverride))
    }

    /**
     * onCreate method is responsible for all initializations and initial view setup
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity_base must be set first; llMainView, drawerLayout, navView and the progress
        // overlay all come from it.
        setContentView(R.layout.activity_base)
        // The cast is unchecked, so every subclass must itself implement V; a mismatch only fails
        // when the presenter first calls a V method.
        mPresenter.attachView(this as V)

        /**
         * initialize Toolbar based on  ToolbarType
         */
        initToolbar()

        /**
         * Inflate Dynamic Content on each Activity
         */
        setupUI()

        /**
         * initialise click listeners
         */
        initClickListeners()

        /**
         * Initialize NetworkChangeReceiver
         */
        initNetworkChange()

        /**
         * observe for any network change
         */
        observeNetworkStatus()

        /**
         * Initialize RegisterFCM presenter to
         * De-register FCM clients on Logout
         */
        initRegisterFCMPresenter()
    }

    /**
     * register custom broadcast receiver for All Activities Except (Login and SignUp Activities)
     */
    override fun onResume() {
        super.onResume()
        // Membership is matched by the class's simple name, so renaming an activity changes
        // whether it gets these receivers.
        if (!UnregisteredActivites.arrayOfUnRegisteredActivities.contains(
                this::class.java.simpleName
            )
        ) {
            // Registered in onResume and removed in onPause, so only the resumed activity reacts
            // to a logout broadcast and the logout runs once, not once per activity in the back
            // stack.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                baseActivityReceiver,
                IntentFilter().apply {
                    addAction("es.torsator.pidetaxi.Finish")
                })


            LocalBroadcastManager.getInstance(this).registerReceiver(
                logoutOfflineReceiver,
                IntentFilter().apply {
                    addAction("es.torsator.pidetaxi.FinishOFFLINE")
                })
        }
    }

    /**
     * unregister custom broadcast receiver for All Activities Except (Login and SignUp Activities)
     */
    override fun onPause() {
        super.onPause()
        if (!UnregisteredActivites.arrayOfUnRegisteredActivities.contains(
                this::class.java.simpleName
            )
        ) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(baseActivityReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutOfflineReceiver)
        }
    }

    /**
     * Setup UI with activity content depending on activity's usage
     */
    private fun setupUI() {
        // No parent is passed to inflate, so layout_ attributes on the content layout's root are
        // not applied.
        // A content layout that fills the screen therefore has a RelativeLayout root, whose
        // match_parent child takes the whole height.
        findViewById<LinearLayout>(R.id.llMainView).addView(
            layoutInflater.inflate(
                getContentLayout(),
                null
            )
        )

        showVersionName()
    }

    /**
     * close the screen when the home or close toolbar action is selected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow and the close action both finish this screen after hiding the keyboard.
            android.R.id.home, R.id.close -> {
                hideKeyboard()
                finish()
                return true
            } else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Init and handle any Toolbar Type
     */
    private fun initToolbar() {
        when (toolbarType) {
            ToolbarType.NONE -> {
                disableDrawer()
            }
            ToolbarType.HOME -> {
                /*Assign toolbar view to the layout to be inflated*/
                toolbar = layoutInflater.inflate(R.layout.layout_toolbar_home, null) as Toolbar
                findViewById<LinearLayout>(R.id.llMainView).addView(toolbar)
                setSupportActionBar(toolbar)
                // HOME hides the title; the drawer toggle supplies the navigation icon.
                supportActionBar?.setDisplayShowTitleEnabled(false)
                initDrawer()
            }
            ToolbarType.NORMAL -> {
                /*Assign toolbar view to the layout to be inflated*/
                toolbar = layoutInflater.inflate(R.layout.layout_toolbar_normal, null) as Toolbar
                findViewById<LinearLayout>(R.id.llMainView).addView(toolbar)
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowTitleEnabled(true)
                disableDrawer()
            }

            ToolbarType.NORMAL_WITH_CALL -> {
                /*Assign toolbar view to the layout to be inflated*/
                toolbar = layoutInflater.inflate(R.layout.layout_toolbar_normal_with_call, null) as Toolbar
                findViewById<LinearLayout>(R.id.llMainView).addView(toolbar)
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowTitleEnabled(true)
                disableDrawer()
            }
            ToolbarType.NO_TOOLBAR -> {
                // The menu listeners are still wired although the drawer is locked closed; the
                // lock blocks swipe gestures, and openDrawer can still open it from code.
                initMenu()
                disableDrawer()
            }
            ToolbarType.TRANSPARENT_BACK -> {
                /*Assign toolbar view to the layout to be inflated*/
                toolbar = layoutInflater.inflate(R.layout.layout_toolbar_transparent_back, null) as Toolbar
                findViewById<LinearLayout>(R.id.llMainView).addView(toolbar)
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowTitleEnabled(false)
                disableDrawer()
            }
            else -> { }
        }
    }

    fun showVersionName() {
        // The three format arguments are literals, so they change only here.
        tvVersionName.text = getString(R.string.version_name, "6.3.6",
            121.toString(),
            "taxiclickproduction")
    }

    /**
     * initialize NetworkChangeReceiver
     */
    private fun initNetworkChange() {
        val intentFilterNetChange = IntentFilter()
        intentFilterNetChange.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered once per instance here and unregistered in onDestroy, so the two must stay
        // paired.
        registerReceiver(myConnectivityReceiver, intentFilterNetChange)
    }

    /**
     * initialize Drawer
     */
    private fun initDrawer() {
        // getToolbar reads the lateinit toolbar, so initDrawer is only valid after the HOME branch
        // has assigned it.
        toggle = ActionBarDrawerToggle(
            this, drawerLayout, getToolbar(), R.string.open_drawer,
            R.string.close_drawer
        )
        drawerLayout.addDrawerListener(toggle)
        // Syncs the hamburger icon with the drawer's current open or closed state after the
        // listener is attached.
        toggle.syncState()
        initMenu()
    }

    /**
     * Init Drawer Menu Listener
     */
    private fun initMenu() {
        navView.setNavigationItemSelectedListener(this)
        val hView = navView.getHeaderView(0)
        val closeBtn = hView.findViewById(R.id.closeIv) as ImageView
        hView.findViewById<RelativeLayout>(R.id.profileLayout).setOnClickListener{
            navigateTo(ProfileActivity::class.java)
        }

        tvTerms.setOnClickListener(this)
    }

    /**
     * observe for any network status change
     */
    private fun observeNetworkStatus() {
        // Bound to this activity's lifecycle, so the observer is removed automatically when it is
        // destroyed.
        networkChangeLiveData.observe(this, networkChangeLiveDataObserver)
    }

    /**
     * check on any network changes and initiate or dismiss internet connection dialog depending on network status
     */
    internal fun onNetworkChange(isConnected: Boolean) {
        if (!isConnected) {
            // Each disconnect creates a new dialog and replaces the held reference; a reconnect
            // dismisses only the one currently held.
            noInternetConnectionDialog = NoInternetConnectionDialog(this)
            noInternetConnectionDialog?.show()
        }else{
            // Safe-call so a connected event before any disconnect does nothing.
            noInternetConnectionDialog?.dismiss()
        }
    }


    /**
     * Initialize RegisterFCM presenter used to de-register FCM clients on logout
     */
    private fun initRegisterFCMPresenter() {
        registerFCMPresenter = RegisterFCMPresenter()
        // registerFCMViewCallBack is declared further down, but property initializers run at
        // construction, before onCreate, so it is already set here.
        registerFCMPresenter.attachView(registerFCMViewCallBack)
    }

    /**
     * Initiate custom RegisterFCM View callback and override onDeRegisterSuccess method for handle user logout properly
     */
    private val registerFCMViewCallBack = object : RegisterFCMContract.View {
        override fun onDeRegisterSuccess() {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancelAll()
            LocalStorage.clearAllData()
            // Relaunches the app's launcher entry, then finishAffinity closes this task's
            // activities; local data and notifications are already cleared, so the new start sees
            // a logged-out state.
            startActivity(
                PideTaxiApp.context.getPackageManager()
                    .getLaunchIntentForPackage(PideTaxiApp.context.getPackageName())
            )
            finishAffinity()
        }

        // Local logout still happens when server de-registration fails, just without the session
        // message.
        override fun onDeRegisterFail() {
            logoutOffline(false)
        }
    }

    /**
     * disable Drawer onBase Activity init (Will be enabled where needed)
     */
    private fun disableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * open Drawer When hamburger icon is pressed (on Home Activity)
     */
    fun openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * set Toolbar Title
     *
     * @param stringId : title string id id R.string
     */
    protected fun setToolbarTitle(stringId: Int) {
        // No-op when no support action bar was set (NONE and NO_TOOLBAR).
        supportActionBar?.setTitle(stringId)
    }

    /**
     * Only HOME, NORMAL, NORMAL_WITH_CALL and TRANSPARENT_BACK assign the toolbar; calling this
     * for NONE or NO_TOOLBAR throws UninitializedPropertyAccessException.
     */
    protected fun getToolbar(): Toolbar {
        return toolbar
    }

    //regionBASE LISTENERS

    override fun showLoading() {
        rlProgressOverlay.visible()
    }

    override fun showError(message: Int?) {
        // A null resource id shows nothing.
        message?.let {
            showDialog(getString(it))
        }
    }

    override fun hideLoading() {
        rlProgressOverlay.gone()
    }

    override fun showMessage(message: String) {
        showDialog(message)
    }

    override fun showMessage(message: Int?) {
        message?.run{
            showDialog(getString(this))
        }
    }

    override fun showError(message: String?) {
        message?.run{
            showDialog(this)
        }

    }

    override fun showError(title: String?, message: String) {
        showDialogWithTitle(title, message)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // The drawer is closed before navigating so it is not left open when the user comes back.
        drawerLayout.closeDrawer(GravityCompat.START)
        when (menuItem.itemId) {
            R.id.navMenuPayments -> {
                navigateTo(UserPaymentsActivity::class.java)
            }
            R.id.navMyAccount -> {
                navigateTo(ProfileActivity::class.java)
            }
            R.id.navMenuTrips -> {
                navigateTo(TripsActivity::class.java)
            }
            R.id.navMenuSettings -> {
                navigateTo(SettingsActivity::class.java)
            }
            R.id.navMenuTaxiOnTheFly -> {
                navigateTo(TaxiOnTheFlyActivity::class.java)
            }
            R.id.navMenuLogout -> {
                logout()
            }
            else -> {
            }
        }
        // Returning true marks the tapped item as selected in the navigation view, including for
        // logout and unknown ids.
        return true
    }

    override fun onClick(v: View?) {
        when (v) {
            // Matches the clicked view by identity against the views in this activity's hierarchy.
            findViewById<RelativeLayout>(R.id.profileLayout) -> {
                navigateTo(ProfileActivity::class.java)
            }
            tvTerms -> {
                drawerLayout.closeDrawer(GravityCompat.START)
                // This assigns the activity's own intent property, so bundle afterwards reads
                // from this view intent rather than the launching one.
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.terms_url)))
                startActivity(intent)
            }
        }
    }

    /**
     * release receivers and detach the presenter
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(myConnectivityReceiver)
        mPresenter.detachView()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(baseActivityReceiver)
    }

    /**
     * Show a Dialog with message and an OK button
     * @param message: the body of dialog
     */

    protected fun showDialog(message: String) {
        // Skipped while finishing, and a BadTokenException from a window that is already gone is
        // swallowed, so a late error leaves no dialog.
        try {
            if (!isFinishing) {
                AlertDialog.Builder(this).setMessage(message).setPositiveButton(
                    getString(R.string.btn_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                ).show()
            }
        } catch (e: WindowManager.BadTokenException) {
        }
    }

    /**
     * Show a Dialog with message, title and a "got it" button
     * @param title: the title header of dialog
     * @param message: the body of dialog
     */
    protected fun showDialogWithTitle(title: String?, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message).setPositiveButton(
                getString(R.string.btn_got_it),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            ).show()
    }

    /**
     * Show a Dialog informing the user that something went wrong an some feature couldn't proceed as expected after confirmation dialog it will be disgarded
     */
    protected fun showCouldntProceedError() {
        showDialogWithAction(
            getString(R.string.error_couldnt_proceed_please_try_again_later),
            object : ConfirmationDialogListener {
                // Empty listener: pressing OK only dismisses the dialog.
                override fun onClick() {
                }
            }
        )
    }

    /**
     * Show a Dialog with message whose OK button notifies the given listener
     * @param confirmationDialogListener: custom callback handle button click
     */
    protected fun showDialogWithAction(message: String, confirmationDialogListener: ConfirmationDialogListener) {
        // The positive button dismisses the dialog on its own before the listener is called.
        AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(
                getString(R.string.btn_ok),
                DialogInterface.OnClickListener { _, _ -> confirmationDialogListener.onClick() }
            ).show()
    }

    /**
     * Show Remove Confirmation Dialog Capable Dialog with message
     * @param confirmationDialogListener: the interface callback for confirmation dialog
     */
    protected fun showConfirmationDialog(
        confirmationDialogListener: ConfirmationDialogListener
    ) {
        DialogUtils.showConfirmationDialog(
            this,
            R.string.msg_are_you_sure_to_remove,
            R.string.btn_no_keep_it,
            R.string.btn_remove,
            confirmationDialogListener
        )
    }

    /**
     * Show Confirmation Dialog Capable Dialog with message
     * @param negativeConfirmationDialogListener: the interface callback for confirmation dialog
     * @param positiveConfirmationDialogListener
     */
    protected fun showConfirmationDialog(
        msg: Int,
        okBtnRes: Int,
        cancelBtnRes: Int,
        negativeConfirmationDialogListener: ConfirmationDialogListener,
        positiveConfirmationDialogListener: ConfirmationDialogListener? = null
    ) {
        DialogUtils.showConfirmationDialog(
            this,
            msg,
            okBtnRes,
            cancelBtnRes,
            negativeConfirmationDialogListener,
            positiveConfirmationDialogListener
        )
    }

    fun navigateTo(screen: Class<out Activity>) {
        startActivity(Intent(this, screen))
    }

    fun navigateTo(screen: Class<out Activity>, shouldFinish: Boolean) {
        startActivity(Intent(this, screen))
        // The keyboard is hidden before finish so it does not stay up over the next screen.
        shouldFinish.run {
            if (this) {
                this@BaseActivity.hideKeyboard()
                finish()
            }
        }
    }

    fun navigateToActivationActivity(applicationActivationMethod:String?, mBundle:Bundle){
        // A null or unrecognised method starts nothing and keeps this activity open.
        when (applicationActivationMethod) {
            ActivationMethod.SMS.value -> {
                openSMSActivation(mBundle)
                hideKeyboard()
                finish()
            }
            ActivationMethod.EMAIL.value -> {
                openEmailActivation(mBundle)
                hideKeyboard()
                finish()
            }
        }
    }

    fun navigateToWithResult(screen: Class<out Activity>, requestCode: Int) {
        startActivityForResult(Intent(this, screen), requestCode)
    }

    fun navigateToWithResult(screen: Class<out Activity>, bundle: Bundle, requestCode: Int) {
        val intent = Intent(this, screen)
        // "bundle" is the shared key read by bundle and getDataResult; senders and readers must
        // use the same key.
        intent.putExtra("bundle", bundle)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Only sets the result; the caller still has to finish for it to be delivered.
     */
    fun setDataResult(bundle: Bundle) {
        val intent = Intent()
        intent.putExtra("bundle", bundle)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Returns null when the result intent carries no "bundle" extra.
     */
    fun getDataResult(intent: Intent): Bundle? {
        if (intent.getBundleExtra("bundle") != null) {
            return intent.getBundleExtra("bundle")
        }
        return null
    }

    fun navigateTo(screen: Class<out Activity>, bundle: Bundle) {
        val intent = Intent(this, screen)
        intent.putExtra("bundle", bundle)
        startActivity(intent)
    }


    fun navigateToWithIntentExtras(screen: Class<out Activity>, map:HashMap<String,String>){
        val intent = Intent(this, screen)
        // Each entry becomes a String extra; an empty map starts the screen with no extras.
        for (entry in map)
            intent.putExtra(entry.key,entry.value)
        startActivity(intent)
    }

    fun navigateToWithFinish(screen: Class<out Activity>, bundle: Bundle) {
        val intent = Intent(this, screen)
        intent.putExtra("bundle", bundle)
        startActivity(intent)
        hideKeyboard()
        finish()
    }

    fun navigateToWithFinishAndResult(screen: Class<out Activity>, bundle: Bundle,requestCode: Int) {
        val intent = Intent(this, screen)
        intent.putExtra("bundle", bundle)
        startActivityForResult(intent, requestCode)
        finish()
    }

    /**
     * Null when there is no intent or it has no "bundle" extra.
     */
    val bundle: Bundle?
        get() {
            if (intent != null) {
                return if (intent.getBundleExtra("bundle") != null) {
                    intent.getBundleExtra("bundle")
                } else null
            }
            return null
        }

    fun goToMain(){
        finishAll(Intent(this, MainActivity::class.java))
    }

    fun goToLogin(){
        finishAll(Intent(this, LoginActivity::class.java))
    }

    fun goToSplash() {
        finishAll(Intent(this, SplashActivity::class.java))
    }

    /**
     * public method to navigate user back to login page and De-register
     * FCM clients on logging out
     */
    fun logout() {
        // Asynchronous; the actual logout happens in registerFCMViewCallBack when the presenter
        // reports success or failure.
        registerFCMPresenter.deRegisterClientForFCM()
    }

    /**
     * Used when navigation should finish everything and open only a certain intent.
     * @param intent An intent with the desired data
     */
    protected fun finishAll(intent: Intent) {
        // Finishing first and then starting leaves the new intent as the only screen of this task.
        finishAffinity()

        startActivity(intent)

    }

    protected fun openSMSActivation(bundle: Bundle) {
        navigateTo(SMSActivationActivity::class.java, bundle)
    }

    protected fun openEmailActivation(bundle: Bundle) {
        navigateTo(EmailActivationActivity::class.java, bundle)
    }

    protected fun openLogin() {
        navigateTo(LoginActivity::class.java, true)
    }

    protected fun openResetPassword() {
        navigateTo(ResetPasswordActivity::class.java)
    }

    /**
     * Broadcast Receiver to handle invalid fcm event from other sub classes
     */
    inner class BaseActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action is checked again because onReceive can still be called with any intent;
            // only the logout action triggers logout.
            if (intent?.action == "es.torsator.pidetaxi.Finish") {
                logout()
            }
        }
    }

    /**
     * logout User client from application without any posited effect on server side
     * flag is used to indicate either user should receive a message or not
     * @param withMessage flag to indicate on messag appearance after logout
     */
    private fun logoutOffline(withMessage: Boolean) {
        Thread(Runnable { }).start()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancelAll()
        LocalStorage.clearAllData()

        // The dialog cannot be cancelled, so the relaunch only happens when the user presses its
        // button; storage is cleared before it appears.
        if (withMessage) {
            val msg = resources.getString(R.string.label_error_session_invalidated)

            DialogUtils.showDialogWithActionNotCancelable(
                this,
                msg,
                object : ConfirmationDialogListener {
                    override fun onClick() {
                        startActivity(
                            PideTaxiApp.context.getPackageManager()
                                .getLaunchIntentForPackage(PideTaxiApp.context.getPackageName())
                        )
                        finishAffinity()
                    }
                })

        } else {
            startActivity(
                PideTaxiApp.context.getPackageManager()
                    .getLaunchIntentForPackage(PideTaxiApp.context.getPackageName())
            )
            finishAffinity()

        }
    }

    /**
     * Broadcast Receiver to handle offline logouts
     */
    inner class LogoutOfflineReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "es.torsator.pidetaxi.FinishOFFLINE") {
                // The offline broadcast always shows the session-invalidated message before
                // relaunching.
                logoutOffline(true)
            }
        }
    }

    private fun initClickListeners() {}

    //endregion

}
