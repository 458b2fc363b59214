/*
 * Renders the user profile screen: account type and subscription state, sync and reload controls,
 * cloud imports, email verification, username change, logout and the two-factor flow. The fragment
 * is the passive view of an activity-scoped UserProfileViewModel, used here as a
 * ServiceCallbackPresenter. Click listeners forward to the presenter, and the presenter calls back
 * through the AppPresenter methods to change views, open dialogs or start screens. Most callbacks
 * run inside lifecycleScope.launchWhenStarted, so they wait until the fragment is started; the
 * rest call requireView() directly and need a created view. Two dialog views are inflated in each
 * onCreateView and reused by every dialog that shows them.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper
import com.server.auditor.ssh.client.fragments.userprofile.dialogs.UserProfile2FaDialog
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity
import com.server.auditor.ssh.client.models.PremiumAccount
import com.server.auditor.ssh.client.models.StudentAccount
import com.server.auditor.ssh.client.models.TeacherAccount
import com.server.auditor.ssh.client.models.TeamMemberAccount
import com.server.auditor.ssh.client.models.TeamOwnerAccount
import com.server.auditor.ssh.client.models.TeamTrialAccount
import com.server.auditor.ssh.client.navigation.ExpiredScreenHelper
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity
import com.server.auditor.ssh.client.onboarding.OnboardingActivity
import com.server.auditor.ssh.client.teammembers.AppPresenter
import com.server.auditor.ssh.client.teammembers.ServiceCallbackPresenter
import com.server.auditor.ssh.client.listeners.ItemCountProvider
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import com.server.auditor.ssh.client.ui.base.BaseFragment
import com.server.auditor.ssh.client.utils.EmailValidator
import com.server.auditor.ssh.client.utils.SnackbarUtils
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.utils.analytics.AnalyticsEvents
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderHelper
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper
import com.server.auditor.ssh.client.viewmodels.BillingViewModel
import com.server.auditor.ssh.client.widget.validation.TextValidator
import com.server.auditor.ssh.client.widget.validation.Validator

class UserProfileFragment : BaseFragment(), ItemCountProvider, SyncCallbackResultReceiver,
    AppPresenter {

    /**
     * The activity-scoped UserProfileViewModel, shared by fragments of the same activity;
     * attachView in onCreate links it to this view.
     */
    private lateinit var presenter: ServiceCallbackPresenter
    /**
     * Built with the activity in onCreate and used for the code entry, enable, disable and
     * progress steps of two-factor changes; showSuccessfulChangeUsername and hideProgressDialogs
     * dismiss it.
     */
    private lateinit var mUserProfile2FaDialog: UserProfile2FaDialog

    /**
     * Color resource ids, not color values; both stay 0 until setTextColors runs.
     */
    private var enabledColor: Int = 0
    private var disabledColor: Int = 0

    /**
     * Registered when the fragment is constructed, which the Activity Result API requires before
     * the fragment is created; it launches the cloud import and unsynced logout screens.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result is not used
        }

    /**
     * Inflated with no parent in onCreateView and reused by every change-username dialog, which is
     * why showChangeEmailDialog detaches it before each use.
     */
    private var changeEmailView: View? = null

    /**
     * Set from ExpiredScreenHelper.openExpiredScreen's result; once it is true, showTeamOwnerUI
     * and showTeamMemberUI stop opening the expired screen for this fragment instance.
     */
    private var isExpiryNotified = false

    /**
     * The password prompt shown before two-factor changes; initPasswordDialog builds it once from
     * passwordDialogView and takes progressBar and passwordEditText from that same view.
     */
    private var passwordDialog: AlertDialog? = null
    private var passwordDialogView: View? = null
    private var progressBar: ProgressBar? = null
    private var passwordEditText: MaterialEditText? = null
    /**
     * Holds the latest progress dialog, from showLogoutDialog or showProgressDialog, so that later
     * callbacks can dismiss it.
     */
    private var progressDialog: ProgressDialogHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses requireActivity() as the owner, so the presenter outlives this fragment and
        // survives its re-creation within the same activity.
        presenter = ViewModelProvider(requireActivity()).get(UserProfileViewModel::class.java)
        presenter.attachView(this)
        mUserProfile2FaDialog = UserProfile2FaDialog(activity)
        mUserProfile2FaDialog.setPresenter(presenter)
        presenter.registerReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        changeEmailView = inflater.inflate(R.layout.change_email_dialog, null)
        // Both dialog views are inflated before initPasswordDialog runs, because it reads
        // passwordDialogView.
        passwordDialogView = inflater.inflate(R.layout.request_password_before_2fa_dialog, null)

        val vm = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
        // Only a true value hides the purchase block; null and false leave it as it is.
        vm.subscriptionPurchased.observe(viewLifecycleOwner, Observer { t ->
            if (t != null && t) {
                hideBuySubscriptionLayout()
            }
        })

        // Called before the layout is returned; requireView() has no view to return at this point.
        presenter.onCreate()
        initPasswordDialog()
        return inflater.inflate(R.layout.user_info_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the 2FA, email and sync status each time the fragment resumes.
        presenter.show2faStatus()
        presenter.showEmailStatus()
        presenter.showSyncStatus()
    }

    override fun onServiceCallback(resultCode: Int, resultData: Bundle?) {
        // Callbacks without data are dropped before they reach the presenter.
        if (resultData != null) {
            presenter.onServiceCallback(resultCode, resultData)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.showSyncStatus()
        // Wires the fixed actions once for each view. Later calls can replace some of these
        // listeners, for example showTeamTrialUI rebinding the manage button.
        with(requireView()) {
            findViewById<LinearLayout>(R.id.user_2fa_layout_item).setOnClickListener {
                presenter.start2faChange()
            }
            findViewById<TextView>(R.id.buttonLogout).setOnClickListener {
                presenter.logout()
            }
            findViewById<LinearLayout>(R.id.verifyEmailLayout).setOnClickListener {
                presenter.verifyEmail()
            }
            findViewById<TextView>(R.id.buttonChangeUsername).setOnClickListener {
                presenter.startUsernameChange()
            }
            findViewById<TextView>(R.id.restore_subscription).setOnClickListener {
                presenter.restorePurchases()
            }
            findViewById<TextView>(R.id.team_subscription_manage_link).setOnClickListener {
                presenter.manageTeamSubscription()
            }
            findViewById<TextView>(R.id.link_to_account).setOnClickListener {
                presenter.openAccountPage()
            }
            findViewById<MaterialButton>(R.id.manage_team_plan_button).setOnClickListener {
                presenter.manageTeamPlan()
            }
        }
    }

    /**
     * Deferred until started, and nothing happens when no API key is stored. The account page
     * address is formatted with the user's name; when no installed app resolves the intent, the
     * address is shown in a dialog instead.
     */
    override fun showAccountManagementPage() {
        lifecycleScope.launchWhenStarted {
            val intent = Intent(Intent.ACTION_VIEW)
            val apiKey = TermiusStorage.getInstance().apiKey
            if (apiKey != null) {
                val url = getString(
                    R.string.billing_address_with_email,
                    "https://account.example/",
                    apiKey.username
                )
                intent.data = Uri.parse(url)
                if (activity != null && intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivity(intent)
                } else {
                    val alertDialogBuilder = AlertDialog.Builder(activity)
                    alertDialogBuilder.setTitle(R.string.message_could_not_open_browser)
                        .setMessage(url).setPositiveButton(android.R.string.ok, null).show()
                }
            }
        }
    }

    /**
     * Not deferred, so it needs a created view. The colors come from setTextColors: true picks
     * enabledColor and false picks disabledColor.
     */
    override fun setRestoreButtonEnabled(isEnabled: Boolean) {
        val restoreButton = requireView().findViewById<TextView>(R.id.restore_subscription)
        restoreButton.isEnabled = isEnabled
        if (isEnabled) {
            restoreButton.setTextColor(ContextCompat.getColor(requireContext(), enabledColor))
        } else {
            restoreButton.setTextColor(ContextCompat.getColor(requireContext(), disabledColor))
        }
    }

    /**
     * Each call also runs setupClickListeners, so hiding this block is what binds the sync, reload
     * and import actions.
     */
    private fun hideBuySubscriptionLayout() {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.buy_subscription_layout)
        layout.visibility = View.GONE
        setupClickListeners()
    }

    /**
     * Has the presenter load the prices before binding the monthly and yearly buttons.
     */
    private fun showSubscriptionButtons() {
        presenter.loadPrices()
        // Each call rebinds both buttons, replacing their earlier listeners.
        with(requireView().findViewById<LinearLayout>(R.id.monthly_subscription_button)) {
            setOnClickListener {
                presenter.buyMonthly()
            }
        }

        with(requireView().findViewById<LinearLayout>(R.id.yearly_subscription_button)) {
            setOnClickListener {
                presenter.buyYearly()
            }
        }
    }

    /**
     * Returns the activity as owner, so anything bound to it outlives this fragment's view.
     */
    override fun getActivityLifecycleOwner(): LifecycleOwner {
        return requireActivity()
    }

    /**
     * Blocks repeated verification taps: the layout is disabled and enabled again 10000 ms (10 s)
     * later. The delayed step looks the view up again through view?, so it does nothing if the
     * view is gone by then.
     */
    override fun disableVerifyEmailForAWhile() {
        val layout = requireView().findViewById<LinearLayout>(R.id.verifyEmailLayout)
        layout.isEnabled = false
        Handler().postDelayed({
            view?.findViewById<LinearLayout>(R.id.verifyEmailLayout)?.isEnabled = true
        }, 10000)
    }

    override fun hideChangePasswordButton() {
        requireView().findViewById<TextView>(R.id.buttonChangePassword).visibility =
            View.GONE
    }

    override fun hideSubscribeButtons() {
        // Hides the purchase block, which also rebinds the click listeners, and then the restore
        // link.
        lifecycleScope.launchWhenStarted {
            hideBuySubscriptionLayout()
            requireView().findViewById<TextView>(R.id.restore_subscription).visibility =
                View.GONE
        }
    }

    override fun showFreeLoggedInUI() {
        // Free plan: binds the buy buttons (which also asks the presenter for prices), labels the
        // plan, hides the progress bar, and tints the sync, reload and import rows with
        // disabledColor through applyThemeColors before enabling sync and reload.
        lifecycleScope.launchWhenStarted {
            showSubscriptionButtons()
            val progressView = requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.isIndeterminate = false
            requireView().findViewById<AppCompatTextView>(R.id.premium_title).text = "Free"
            requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar).visibility =
                View.GONE
            applyThemeColors()

            with(requireView().findViewById<LinearLayout>(R.id.sync_now_layout)) {
                isEnabled = true
            }
            requireView().findViewById<LinearLayout>(R.id.sync_now_layout).setOnClickListener {
                presenter.syncNow()
            }

            with(requireView().findViewById<TextView>(R.id.reload_button)) {
                isEnabled = true
            }
            requireView().findViewById<TextView>(R.id.reload_button).setOnClickListener {
                presenter.askToReload()
            }
        }
    }

    override fun showTeamTrialUI(premiumAccount: PremiumAccount, teamTrialAccount: TeamTrialAccount) {
        // The premium part is handed to showPremiumUI, which launches its own deferred block; this
        // block then fills the team trial section from teamTrialAccount.
        lifecycleScope.launchWhenStarted {
            showPremiumUI(
                premiumAccount.hasTrial,
                premiumAccount.days,
                premiumAccount.hours,
                premiumAccount.minutes,
                premiumAccount.percents
            )
            requireView().findViewById<AppCompatTextView>(R.id.team_trial_title).text =
                String.format(
                    getString(R.string.team_trial_subscription_name_format),
                    teamTrialAccount.teamName
                )
            requireView().findViewById<TextView>(R.id.team_trial_subscription_renewal_info_title).text =
                formatExpiryText(
                    teamTrialAccount.days,
                    teamTrialAccount.hours,
                    teamTrialAccount.minutes
                )

            val subscriptionProgressView =
                requireView().findViewById<ProgressBar>(R.id.progress_bar_team_trial_subscription)
            subscriptionProgressView.isIndeterminate = false
            subscriptionProgressView.max = 100
            subscriptionProgressView.progress = teamTrialAccount.percents

            // Holds a resolved color value despite its name. A nonzero colorScheme picks green,
            // otherwise blue.
            var colorResId = ContextCompat.getColor(
                requireContext(),
                R.color.palette_blue
            )

            val redColor = ContextCompat.getColor(
                requireContext(),
                R.color.palette_red
            )

            if (TermiusStorage.getInstance().colorScheme != 0) {
                colorResId = ContextCompat.getColor(
                    requireContext(),
                    R.color.palette_green
                )
            }
            // The same rule as updateProgressTint: days = 3 gives red, and days = 10 gives the
            // theme color.
            if (teamTrialAccount.days < 4) {
                subscriptionProgressView.progressTintList =
                    ColorStateList.valueOf(redColor)
            } else {
                subscriptionProgressView.progressTintList =
                    ColorStateList.valueOf(colorResId)
            }

            // Only exactly -1 switches to the expired look. That look forces a red, full bar at
            // progress 100, sets the expired title and owner text, and rebinds the manage button
            // to presenter.openTeamTrialExpiredScreen() in place of the listener set in
            // onViewCreated.
            if (teamTrialAccount.days == -1L) {
                val fullUserName = teamTrialAccount.ownerName
                val subscriptionInfoView =
                    requireView().findViewById<MaterialTextView>(R.id.team_trial_billing_info)
                val manageButtonView =
                    requireView().findViewById<MaterialButton>(R.id.manage_team_plan_button)
                subscriptionProgressView.progressTintList = ColorStateList.valueOf(
                    redColor
                )
                subscriptionProgressView.progress = 100

                requireView().findViewById<TextView>(R.id.team_trial_subscription_renewal_info_title).text =
                    getString(R.string.team_trial_account_screen_expired_title)

                subscriptionInfoView.text = getString(
                    R.string.team_trial_suspended_access_info,
                    fullUserName
                )

                manageButtonView.text =
                    getString(R.string.team_trial_manage_plan_button_title_expired)
                manageButtonView.icon = null
                manageButtonView.setOnClickListener { presenter.openTeamTrialExpiredScreen() }
            }
        }
    }

    override fun showChangePasswordButton() {
        // Not deferred; the button opens the change-password flow through the presenter.
        with(requireView().findViewById<TextView>(R.id.buttonChangePassword)) {
            visibility = View.VISIBLE
            setOnClickListener {
               changePassword()
            }
        }
    }

    override fun logout() {
        // Acts only while the fragment is added and its activity is neither finishing nor
        // destroyed; the start screen opens before this activity finishes.
        lifecycleScope.launchWhenStarted {
            if (isAdded) {
                val activity = requireActivity()

                if (!activity.isDestroyed && !activity.isFinishing) {
                    LogoutHelper.openStartScreen(activity)
                    activity.finish()
                }
            }
        }
    }

    override fun hidePurchaseOffer() {
       // Unlike hideBuySubscriptionLayout, this does not rebind the click listeners.
       with(requireView().findViewById<ConstraintLayout>(R.id.buy_subscription_layout)) {
           visibility = View.GONE
       }
    }

    override fun setReloadButtonEnabled(isEnabled: Boolean) {
        // The deferred counterpart of setRestoreButtonEnabled for the reload button, using the
        // same resource ids from setTextColors.
        lifecycleScope.launchWhenStarted {
            with(requireView().findViewById<TextView>(R.id.reload_button)) {
                this.isEnabled = isEnabled
                if (isEnabled) {
                    setTextColor(ContextCompat.getColor(requireContext(), enabledColor))
                } else {
                    setTextColor(ContextCompat.getColor(requireContext(), disabledColor))
                }
            }
        }
    }

    override fun showFeaturePromoScreen(position: Int) {
        lifecycleScope.launchWhenStarted {
            OnboardingActivity.startFeaturePromo(requireActivity(), position)
        }
    }

    override fun getItemCount(): Int = R.string.user_info_title

    /**
     * Stores color resource ids, not color values. They are later passed to
     * ContextCompat.getColor, so this must run before setRestoreButtonEnabled,
     * setReloadButtonEnabled or applyThemeColors. While they are still 0, getColor has no valid
     * resource to resolve.
     */
    override fun setTextColors(enabledColor: Int, disabledColor: Int) {
        this.enabledColor = enabledColor
        this.disabledColor = disabledColor
    }

    /**
     * Tints the sync row's children, the reload button and both import rows with disabledColor and
     * rebinds their actions. Every child of sync_now_layout must be a TextView, since each one is
     * cast. setTextColors must have run first.
     */
    private fun applyThemeColors() {
        with(requireView().findViewById<LinearLayout>(R.id.sync_now_layout)) {
            if (this != null) {
                for (index in 0 until this@with.childCount) {
                    (getChildAt(index) as TextView).setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            disabledColor
                        )
                    )
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.sync_now_layout).setOnClickListener {
            presenter.syncNow()
        }

        with(requireView().findViewById<TextView>(R.id.reload_button)) {
            isEnabled = true
            setTextColor(ContextCompat.getColor(requireContext(), disabledColor))
        }
        requireView().findViewById<TextView>(R.id.reload_button).setOnClickListener {
            presenter.askToReload()
        }

        with(requireView().findViewById<TextView>(R.id.importAWSLinLay)) {
            setTextColor(ContextCompat.getColor(requireContext(), disabledColor))
        }
        requireView().findViewById<TextView>(R.id.importAWSLinLay).setOnClickListener {
            presenter.importFromAws()
        }

        with(requireView().findViewById<TextView>(R.id.importDigitalOceanLinLay)) {
            setTextColor(ContextCompat.getColor(requireContext(), disabledColor))
        }
        requireView().findViewById<TextView>(R.id.importDigitalOceanLinLay).setOnClickListener {
            presenter.importFromDigitalOcean()
        }
    }

    override fun show2FaProgressDialog() {
        lifecycleScope.launchWhenStarted {
            // Only turns on the 2FA dialog's progress; show2FaErrorMessage turns it off again.
            mUserProfile2FaDialog.setProgressVisible(true)
        }
    }

    override fun showRequestCodeDialog() {
        lifecycleScope.launchWhenStarted {
            // Closes any progress dialog before asking for the code; the entered code goes to
            // presenter.submit2faCode.
            progressDialog?.dismiss()
            mUserProfile2FaDialog.showRequestCodeDialog(object : UserProfile2FaDialog.OnCodeEnteredListener {
                override fun onCodeEntered(authyCode: String) {
                    presenter.submit2faCode(authyCode)
                }
            })
        }
    }

    override fun showLogoutDialog() {
        // Not deferred. OK starts the logout through the sync service helper and shows a progress
        // dialog kept in progressDialog; both buttons then close this dialog. The click parameter
        // named dialog shadows the helper of the same name.
        val alertDialogBuilder = AlertDialog.Builder(activity)
        val dialog = AlertDialogBuilderHelper(alertDialogBuilder)

        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val app = SAFactory.getInstance()
                    app.syncServiceHelper.startExperimentalLogout()
                    progressDialog =
                        ProgressDialogHelper(resources.getString(R.string.progressdialog_logout))
                    progressDialog?.show(activity)
                }
            }
            dialog.cancel()
            dialog.dismiss()
        }

        dialog.prepareLogoutDialog()
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .create()
            .show()
    }

    override fun showLoadingState() {
        // Hides the purchase block, which also rebinds the click listeners, and keeps the progress
        // bar spinning until a show*UI call sets a real value.
        lifecycleScope.launchWhenStarted {
            hideBuySubscriptionLayout()
            requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar).isIndeterminate =
                true
        }
    }

    override fun showPurchaseOffer() {
        // Not deferred, so it needs a created view.
        val layout = requireView().findViewById<ConstraintLayout>(R.id.buy_subscription_layout)
        layout.visibility = View.VISIBLE
    }

    override fun show2FaErrorMessage(message: String) {
        lifecycleScope.launchWhenStarted {
            // Clears both progress indicators before the message is shown in the 2FA dialog.
            progressDialog?.dismiss()
            mUserProfile2FaDialog.setProgressVisible(false)
            mUserProfile2FaDialog.showError(message)
        }
    }

    override fun showPremiumUI(
        haveTrial: Boolean,
        days: Long,
        hours: Long,
        minutes: Long,
        percents: Int
    ) {
        // Paid or trial plan: shows the progress bar, expiry text, restore link and account link.
        // With haveTrial the purchase block stays hidden; without it the buy buttons, theme colors
        // and the sync and reload actions are set up. updateSubscriptionUi fills the expiry text
        // and the bar, and the restore button is enabled at the end.
        lifecycleScope.launchWhenStarted {
            // Hidden first whatever haveTrial is, so the listeners are bound in both branches.
            hideBuySubscriptionLayout()
            val progressView = requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.manager_of_team_info).visibility =
                View.GONE
            progressView.isIndeterminate = false
            requireView().findViewById<TextView>(R.id.textViewToday).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.restore_subscription).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.link_to_account).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.premium_title)
                .setText(R.string.premium_subscription_section_title)
            if (haveTrial) {
                hideBuySubscriptionLayout()
            } else {
                showSubscriptionButtons()
                applyThemeColors()
                requireView().findViewById<LinearLayout>(R.id.sync_now_layout).isEnabled = true
                requireView().findViewById<LinearLayout>(R.id.sync_now_layout).setOnClickListener {
                    presenter.syncNow()
                }
                requireView().findViewById<TextView>(R.id.reload_button).isEnabled = true
                requireView().findViewById<TextView>(R.id.reload_button).setOnClickListener {
                    presenter.askToReload()
                }
            }
            updateSubscriptionUi(days, hours, minutes, percents)
            setRestoreButtonEnabled(true)
            presenter.showSyncStatus()
        }
    }

    private fun updateSubscriptionUi(days: Long, hours: Long, minutes: Long, percents: Int) {
        // Non-negative days put formatExpiryText in both labels and the percent on a 0 to 100 bar;
        // for example, days = 5 and percents = 40 give the five-day text and a 40 percent bar.
        // Negative days show the expired text in red and offer the buy buttons, and the bar keeps
        // its previous value.
        if (days >= 0) {
            val expiryText = formatExpiryText(days, hours, minutes)
            val progressView = requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.max = 100
            progressView.progress = percents
            updateProgressTint(days)
            val dayLeftView = requireView().findViewById<TextView>(R.id.textViewToday)
            dayLeftView.setTextColor(
                ThemeUtils.getColorFromAttr(
                    context,
                    R.attr.clickableLayoutDescriptionColor
                )
            )
            dayLeftView.text = expiryText
            requireView().findViewById<TextView>(R.id.team_subscription_renewal_info_title).text =
                expiryText
        } else {
            requireView().findViewById<TextView>(R.id.textViewToday).setTextColor(Color.RED)
            requireView().findViewById<TextView>(R.id.textViewToday).setText(R.string.expired)
            requireView().findViewById<TextView>(R.id.team_subscription_renewal_info_title).setText(
                R.string.expired
            )
            val subscriptionProgressView =
                requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            subscriptionProgressView.isIndeterminate = false
            showSubscriptionButtons()
        }
    }

    // Red when fewer than four days are left, otherwise the theme's progress color
    private fun updateProgressTint(days: Long) {
        val redColor = ContextCompat.getColor(requireContext(), R.color.palette_red)
        var progressColor = ContextCompat.getColor(requireContext(), R.color.palette_blue)
        if (TermiusStorage.getInstance().colorScheme != 0) {
            progressColor = ContextCompat.getColor(requireContext(), R.color.palette_green)
        }
        val progressView = requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
        if (days < 4) {
            progressView.progressTintList = ColorStateList.valueOf(redColor)
        } else {
            progressView.progressTintList = ColorStateList.valueOf(progressColor)
        }
    }

    override fun showSuccessfulChangeUsername() {
        lifecycleScope.launchWhenStarted {
            // Closes the 2FA dialog before the success toast.
            mUserProfile2FaDialog.dismiss()
            Toast.makeText(
                requireContext(),
                getString(R.string.username_change_succes),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun showTrialUI(
        isSyncLocked: Boolean,
        days: Long,
        hours: Long,
        minutes: Long,
        percents: Int
    ) {
        // Trial plan: unlike showPremiumUI, this never hides the purchase block, always binds the
        // buy buttons and does not apply the theme colors.
        lifecycleScope.launchWhenStarted {
            val progressView = requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.manager_of_team_info).visibility =
                View.GONE
            progressView.isIndeterminate = false
            requireView().findViewById<TextView>(R.id.textViewToday).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.restore_subscription).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.link_to_account).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.premium_title)
                .setText(R.string.premium_trial_section_title)
            showSubscriptionButtons()
            updateSubscriptionUi(days, hours, minutes, percents)
            setRestoreButtonEnabled(true)
            presenter.showSyncStatus()

            // When sync is locked, the sync controls keep their current enabled state and
            // listeners.
            if (!isSyncLocked) {
                requireView().findViewById<LinearLayout>(R.id.sync_now_layout).isEnabled = true
                requireView().findViewById<LinearLayout>(R.id.sync_now_layout).setOnClickListener {
                    presenter.syncNow()
                }
                requireView().findViewById<TextView>(R.id.reload_button).isEnabled = true
                requireView().findViewById<TextView>(R.id.reload_button).setOnClickListener {
                    presenter.askToReload()
                }
            }
        }
    }

    override fun mark2faAsEnabled() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<TextView>(R.id.user_2fa_status).setText(R.string.two_factor_auth_enabled)
        }
    }

    override fun mark2faAsDisabled() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<TextView>(R.id.user_2fa_status).setText(R.string.two_factor_auth_disabled)
        }
    }

    override fun hideProgressDialogs() {
        lifecycleScope.launchWhenStarted {
            mUserProfile2FaDialog.dismiss()
            // Closes the 2FA dialog and any progress dialog together.
            progressDialog?.dismiss()
        }
    }

    private fun setSyncing(isSyncing: Boolean?) {
        // A null sync state counts as not syncing.
        presenter.setLoading(isSyncing ?: false)
    }

    private fun observeSyncState() {
        // Each call adds another observer tied to viewLifecycleOwner; all of them are removed when
        // the view is destroyed.
        TermiusStorage.getInstance().syncStateLiveData.observe(viewLifecycleOwner, Observer<Boolean> {
                t -> setSyncing(t) })
    }

    private fun changePassword() {
        presenter.changePassword()
    }

    private fun formatExpiryText(days: Long, hours: Long, minutes: Long): String {
        // Picks the largest unit: days > 1 gives the days text and days = 1 the one-day text, then
        // hours, then minutes. With days 0 and hours 5 the result is the five-hour text; with days
        // 0, hours 0 and minutes 0 or 1 it is the one-minute text. Negative days give the expired
        // text.
        if (days >= 0) {
            return when {
                days > 1 -> String.format(
                    getString(R.string.days_before_expiry),
                    days
                )
                days == 1L -> getString(R.string.one_day_before_expiry)
                hours > 1 -> getString(
                    R.string.hours_before_expiry,
                    hours
                )
                hours == 1L -> getString(R.string.one_hour_before_expiry)
                minutes > 1 -> getString(
                    R.string.minutes_before_expiry,
                    minutes
                )
                else -> getString(R.string.one_minute_before_expiry)
            }
        }

        return getString(R.string.expired)
    }

    override fun openTrialExpiredScreen() {
        // Deferred, and skipped when the fragment has no activity; the helper gets the insensitive
        // key-value repository, as on the team owner and member paths.
        lifecycleScope.launchWhenStarted {
            val activity = activity
            if (activity != null) {
                ExpiredScreenHelper.openExpiredScreen(
                    activity,
                    TermiusStorage.getInstance().insensitiveKeyValueRepository
                )
            }
        }
    }

    override fun showVerifyEmailDialog() {
        // Not deferred. Yes sends a verification request through VerifyEmailClickListener, and No
        // only closes the dialog; both listeners are single shared objects.
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(R.string.email_verification)
            .setMessage(R.string.send_email_dialog_message)
            .setPositiveButton(R.string.yes, VerifyEmailClickListener)
            .setNegativeButton(R.string.no, DismissClickListener)
        alertDialogBuilder.create().show()
    }

    override fun showChangeEmailDialog(
        email: String,
        emailErrorMessage: String,
        passwordErrorMessage: String
    ) {
        // A nonempty emailErrorMessage marks a failed attempt: the email is restored, selected and
        // flagged. Otherwise, when an API key is stored, the current email is filled in and
        // focused. A nonempty passwordErrorMessage is shown on the password field.
        lifecycleScope.launchWhenStarted {
            val editUserLoginDialogBuilder: AlertDialog.Builder =
                AlertDialog.Builder(activity)
            val emailEditText =
                changeEmailView?.findViewById<MaterialEditText>(R.id.emailEditTextDialog)
            val passwordEditText =
                changeEmailView?.findViewById<MaterialEditText>(R.id.passwordEditTextDialog)

            if (!TextUtils.isEmpty(emailErrorMessage)) {
                emailEditText?.setText(email)
                emailEditText?.selectAll()
                emailEditText?.error = emailErrorMessage
            } else if (TermiusStorage.getInstance().apiKey != null) {
                emailEditText?.setText(email)
                emailEditText?.requestFocus()
                emailEditText?.selectAll()
            }

            if (!TextUtils.isEmpty(passwordErrorMessage) && passwordEditText != null) {
                passwordEditText.error = passwordErrorMessage
            }

            changeEmailView?.findViewById<TextView>(R.id.description)?.apply {
                setText(R.string.change_username_messsage)
                visibility = View.VISIBLE
            }

            emailEditText?.setHint(R.string.change_user_dialog_text_hint)

            // Nothing is shown unless both fields exist.
            if (emailEditText != null && passwordEditText != null) {
                val emailValidator = TextValidator(emailEditText)
                val passwordValidator = TextValidator(passwordEditText)

                // The view is shown again by each new dialog: take it from the last one first.
                (changeEmailView?.parent as? ViewGroup)?.removeView(changeEmailView)
                // OK gets a null listener here and its real one after show(), because getButton
                // returns the button only once the dialog is shown. The replacing click listener
                // does not dismiss by itself, so the dialog stays open while the input is invalid.
                val dialog = editUserLoginDialogBuilder
                    .setTitle(R.string.change_user_dialog_title)
                    .setView(changeEmailView)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create()

                if (dialog.window != null) {
                    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                }

                dialog.show()

                val positiveButtonClickListener = View.OnClickListener {
                    // Short-circuit evaluation: when the email check fails, the password check
                    // does not run.
                    if (validateFormat(emailValidator) && validateNotEmpty(passwordValidator)) {
                        val email = emailEditText.text
                        val password = passwordEditText.text
                        // Both values are passed as strings, and the dialog closes only after
                        // changeUsername is called.
                        if (email != null && password != null) {
                            presenter.changeUsername(email.toString(), password.toString())
                            dialog.dismiss()
                        }
                    }
                }

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(positiveButtonClickListener)
            }
        }
    }

    private fun validateFormat(validator: TextValidator): Boolean {
        // Accepts only text that matches Android's EMAIL_ADDRESS pattern; null is rejected.
        return validator.validate(R.string.error_incorrect_format) { text ->
            text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches()
        }
    }

    private fun validateNotEmpty(validator: TextValidator): Boolean {
        // Rejects both null and empty text.
        return validator.validate(R.string.error_empty_password) { text ->
            !text.isNullOrEmpty()
        }
    }


    override fun markEmailAsNotVerified() {
        // Not deferred; enables the verify layout again, so a tap reaches presenter.verifyEmail.
        requireView().findViewById<TextView>(R.id.verifyEmail).setText(R.string.not_verified)
        with(requireView().findViewById<LinearLayout>(R.id.verifyEmailLayout)) {
            isEnabled = true
        }
    }

    override fun showEmptyPasswordError() {
        lifecycleScope.launchWhenStarted {
            passwordEditText?.error = TermiusApplication.getAppContext().getString(R.string.two_factor_dialog_password_empty_password_error)
        }
    }

    override fun update2faStatus() {
        lifecycleScope.launchWhenStarted {
            presenter.refresh2faStatus()
        }
    }

    override fun openAwsImport() {
        // Sends the analytics event before launching; activityResultLauncher ignores the screen's
        // result.
        Analytics.getInstance().sendCloudImportOpened(AnalyticsEvents.CloudProvider.AWS)
        val intent = Intent(context, CloudServersActivity::class.java)
        // The action string selects the provider inside CloudServersActivity: "action_aws" here,
        // "action_do" in openDigitalOceanImport.
        intent.action = "action_aws"
        activityResultLauncher.launch(intent)
    }

    override fun markEmailAsVerified() {
        // Not deferred; disables the verify layout, so taps no longer reach presenter.verifyEmail.
        requireView().findViewById<TextView>(R.id.verifyEmail).setText(R.string.verified)
        with(requireView().findViewById<LinearLayout>(R.id.verifyEmailLayout)) {
            isEnabled = false
        }
    }

    override fun openDigitalOceanImport() {
        Analytics.getInstance().sendCloudImportOpened(AnalyticsEvents.CloudProvider.DIGITAL_OCEAN)
        val intent = Intent(context, CloudServersActivity::class.java)
        intent.action = "action_do"
        activityResultLauncher.launch(intent)

    }

    override fun showTeacherUI(teacherAccount: TeacherAccount) {
        // Teacher plan: no progress bar, restore link or account link. Non-negative days show the
        // active text. Negative days show the expired text with only its second part in red, bring
        // back the restore link and offer the buy buttons. Sync and reload are enabled unless
        // isSyncLocked.
        lifecycleScope.launchWhenStarted {
            val progressView =
                requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.manager_of_team_info).visibility = View.GONE
            progressView.isIndeterminate = false

            with(requireView().findViewById<TextView>(R.id.textViewToday)) {
                visibility = View.VISIBLE
                setTextColor(
                    ThemeUtils.getColorFromAttr(
                        this@UserProfileFragment.context,
                        R.attr.clickableLayoutDescriptionColor
                    )
                )
            }
            requireView().findViewById<TextView>(R.id.restore_subscription).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.link_to_account).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.premium_title)
                .setText(R.string.premium_teacher_section_title)
            // Hiding the purchase block also runs setupClickListeners before the sync controls are
            // set further down.
            hideBuySubscriptionLayout()
            if (teacherAccount.days >= 0) {
                requireView().findViewById<TextView>(R.id.textViewToday)
                    .setText(R.string.teacher_subscription_active)
            } else {
                val stringBuilder = SpannableStringBuilder()
                stringBuilder.append(getString(R.string.teacher_subscription_has_expired))
                    .append(" ")
                // Start of the red span: the length after the first text and its space. If those
                // take 20 characters, the span covers index 20 to the end, exclusive at both
                // edges, so text added later at either edge is not colored.
                val expiryFinishPosition = stringBuilder.length
                stringBuilder.append(getString(R.string.has_expired))
                stringBuilder.setSpan(
                    ForegroundColorSpan(Color.RED),
                    expiryFinishPosition,
                    stringBuilder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                requireView().findViewById<TextView>(R.id.textViewToday).text = stringBuilder
                progressView.isIndeterminate = false

                requireView().findViewById<TextView>(R.id.restore_subscription).visibility =
                    View.VISIBLE
                showSubscriptionButtons()
            }

            // Restore is enabled in both branches; its visibility was set above.
            setRestoreButtonEnabled(true)
            presenter.showSyncStatus()

            if (!teacherAccount.isSyncLocked) {
                with(requireView().findViewById<LinearLayout>(R.id.sync_now_layout)) {
                    isEnabled = true
                    setOnClickListener {
                        presenter.syncNow()
                    }
                }
                with(requireView().findViewById<TextView>(R.id.reload_button)) {
                    isEnabled = true
                    setOnClickListener {
                        presenter.askToReload()
                    }
                }
            }
        }
    }

    override fun showStudentUI(studentAccount: StudentAccount) {
        // The same flow as showTeacherUI, with the student texts and studentAccount's fields.
        lifecycleScope.launchWhenStarted {
            val progressView =
                requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.manager_of_team_info).visibility = View.GONE
            progressView.isIndeterminate = false
            with(requireView().findViewById<TextView>(R.id.textViewToday)) {
                visibility = View.VISIBLE
                setTextColor(
                    ThemeUtils.getColorFromAttr(
                        this@UserProfileFragment.context,
                        R.attr.clickableLayoutDescriptionColor
                    )
                )
            }
            requireView().findViewById<TextView>(R.id.restore_subscription).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.link_to_account).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.premium_title)
                .setText(R.string.premium_student_section_title)
            hideBuySubscriptionLayout()
            if (studentAccount.days >= 0) {
                requireView().findViewById<TextView>(R.id.textViewToday)
                    .setText(R.string.student_subscription_active)
            } else {
                val stringBuilder = SpannableStringBuilder()
                stringBuilder.append(getString(R.string.student_subscription_has_expired))
                    .append(" ")
                val start = stringBuilder.length
                stringBuilder.append(getString(R.string.has_expired))
                stringBuilder.setSpan(
                    ForegroundColorSpan(Color.RED),
                    start,
                    stringBuilder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                requireView().findViewById<TextView>(R.id.textViewToday).text = stringBuilder
                progressView.isIndeterminate = false
                requireView().findViewById<TextView>(R.id.restore_subscription).visibility =
                    View.VISIBLE
                showSubscriptionButtons()
            }
            setRestoreButtonEnabled(true)
            presenter.showSyncStatus()

            if (!studentAccount.isSyncLocked) {
                with(requireView().findViewById<LinearLayout>(R.id.sync_now_layout)) {
                    isEnabled = true
                    setOnClickListener {
                        presenter.syncNow()
                    }
                }
                with(requireView().findViewById<TextView>(R.id.reload_button)) {
                    isEnabled = true
                    setOnClickListener { presenter.askToReload() }
                }
            }
        }
    }

    override fun hideTeamUI() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<ConstraintLayout>(R.id.manager_user_layout).visibility =
                View.GONE
        }
    }

    override fun showTeamTrialInfoLayout() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<ConstraintLayout>(R.id.team_trial_info_layout).visibility =
                View.VISIBLE
        }
    }

    override fun closePasswordDialog() {
        // Cancels the password prompt and clears its field, so the next prompt starts empty.
        lifecycleScope.launchWhenStarted {
            passwordDialog?.cancel()
            passwordEditText?.setText("")
        }
    }

    override fun updateSyncButtonState(isEnabled: Boolean) {
        // Uses fixed primary and disabled text colors rather than the ids from setTextColors.
        lifecycleScope.launchWhenStarted {
            with(requireView().findViewById<LinearLayout>(R.id.sync_now_layout)) {
                this.isEnabled = isEnabled
                val syncNowTextView =
                    requireView().findViewById<TextView>(R.id.sync_now_text_view)
                syncNowTextView?.let {
                    if (isEnabled) {
                        syncNowTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.primary_text
                            )
                        )
                    } else {
                        syncNowTextView.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.flat_disabled_text
                            )
                        )
                    }
                }
            }
        }
    }

    override fun openUnsyncedLogoutScreen() {
        // Not deferred; opens the unsynced logout screen in logout mode and ignores its result.
        val intent = Intent(activity, UnsyncedLogoutActivity::class.java)
        intent.putExtra(UnsyncedLogoutActivity.EXTRA_MODE, UnsyncedLogoutActivity.MODE_LOGOUT)
        activityResultLauncher.launch(intent)
    }

    override fun showPrices(monthlyPrice: String, yearlyPrice: String, saveTitle: String) {
        // Not deferred, so it needs a created view; the three strings are shown as given.
        requireView().findViewById<TextView>(R.id.monthly_price_value_title).setText(monthlyPrice)
        requireView().findViewById<TextView>(R.id.yearly_price_value_title).setText(yearlyPrice)
        requireView().findViewById<TextView>(R.id.save_title).setText(saveTitle)
    }

    fun showSubscriptionRestored() {
        // Not one of the overridden callbacks; shows the restored message in a long snackbar.
        SnackbarUtils.makeFromString(
            activity,
            view,
            requireActivity().getString(R.string.subscription_restored_message),
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun showReloadDialog() {
        // Not deferred. OK with the box checked calls requestFullReload and then reload(true), and
        // OK unchecked calls only reload(false). Cancel enables the reload and sync controls
        // again. Leaving the dialog without pressing a button runs neither branch.
        val customDialogView = View.inflate(context, R.layout.reload_dialog_layout, null)
        val checkbox =
            customDialogView.findViewById<View>(R.id.checkbox) as CheckBox
        val alertDialogBuilder =
            AlertDialog.Builder(requireContext())
        val dialog = AlertDialogBuilderHelper(alertDialogBuilder)

        // The parameter dialog shadows the helper of the same name. The checkbox is read at click
        // time, so presenter.reload always gets the final checked state, and requestFullReload runs
        // first only when it is checked.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    if (checkbox.isChecked) {
                        presenter.requestFullReload()
                    }
                    presenter.reload(checkbox.isChecked)
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    setReloadButtonEnabled(true)
                    updateSyncButtonState(true)
                }
            }

            dialog.cancel()
            dialog.dismiss()
        }

        dialog.setCustomView(customDialogView)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener).create().show()
    }

    override fun showLastSyncDate(syncDate: String) {
        requireView().findViewById<TextView>(R.id.syncTimeTextView).text = syncDate
    }

    /**
     * Runs every time hideBuySubscriptionLayout runs. It rebinds the same listeners and adds one
     * more observer of syncStateLiveData through observeSyncState.
     */
    private fun setupClickListeners() {
        requireView().findViewById<LinearLayout>(R.id.sync_now_layout).setOnClickListener {
            presenter.syncNow()
        }
        observeSyncState()
        requireView().findViewById<TextView>(R.id.reload_button).setOnClickListener {
            presenter.askToReload()
        }
        requireView().findViewById<TextView>(R.id.importAWSLinLay).setOnClickListener {
            presenter.importFromAws()
        }
        requireView().findViewById<TextView>(R.id.importDigitalOceanLinLay).setOnClickListener {
            presenter.importFromDigitalOcean()
        }
    }

    override fun showTeamOwnerUI(teamOwnerAccount: TeamOwnerAccount) {
        // Team owner: shows the team name as the title, plus the manager layout and the bar.
        // Non-negative days build the text below; negative days show the expired text and the buy
        // buttons. Sync and reload are enabled unless isSyncLocked, and an expired account opens
        // the expired screen at most once for this fragment instance.
        lifecycleScope.launchWhenStarted {
            val rootView = requireView()
            hideBuySubscriptionLayout()
            val progressView =
                rootView.findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.isIndeterminate = true
            rootView.findViewById<TextView>(R.id.textViewToday).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.restore_subscription).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.link_to_account).visibility = View.GONE
            progressView.isIndeterminate = false
            val subscriptionName = String.format(
                getString(R.string.team_subscription_name_format),
                teamOwnerAccount.teamName
            )
            progressView.visibility = View.VISIBLE
            rootView.findViewById<ConstraintLayout>(R.id.manager_user_layout).visibility =
                View.VISIBLE
            rootView.findViewById<TextView>(R.id.manager_of_team_info).visibility = View.GONE
            rootView.findViewById<AppCompatTextView>(R.id.premium_title).text = subscriptionName
            if (teamOwnerAccount.days >= 0) {
                // hours + 1 equals 1 only when hours is 0. With days 0 and hours 0 the result is
                // the one-hour text; with days 1 and hours 5 it is the five-hour text; days 3
                // gives the days text whatever the hours are.
                val hoursCount = teamOwnerAccount.hours + 1
                var expiryMessage = getString(
                    R.string.hours_before_expiry,
                    teamOwnerAccount.hours
                )
                if (hoursCount == 1L) {
                    expiryMessage = getString(R.string.one_hour_before_expiry)
                }
                if (teamOwnerAccount.days > 1) {
                    val expiryInDays = teamOwnerAccount.days
                    expiryMessage =
                        String.format(getString(R.string.days_before_expiry), expiryInDays)
                }
                progressView.max = 100
                progressView.progress = teamOwnerAccount.percents
                updateProgressTint(teamOwnerAccount.days)
                rootView.findViewById<TextView>(R.id.textViewToday).text = expiryMessage
                rootView.findViewById<TextView>(R.id.team_subscription_renewal_info_title).text =
                    expiryMessage
            } else {
                rootView.findViewById<TextView>(R.id.textViewToday).setTextColor(Color.RED)
                rootView.findViewById<TextView>(R.id.textViewToday).setText(R.string.expired)
                rootView.findViewById<TextView>(R.id.team_subscription_renewal_info_title).setText(
                    R.string.expired
                )
                progressView.isIndeterminate = false
                showSubscriptionButtons()
            }
            presenter.showSyncStatus()
            if (!teamOwnerAccount.isSyncLocked) {
                with(rootView.findViewById<LinearLayout>(R.id.sync_now_layout)) {
                    isEnabled = true
                    setOnClickListener {
                        presenter.syncNow()
                    }
                }
                with(rootView.findViewById<TextView>(R.id.reload_button)) {
                    isEnabled = true
                    setOnClickListener {
                        presenter.askToReload()
                    }
                }
            }
            if (teamOwnerAccount.days < 0) {
                val fragmentActivity = activity
                // isExpiryNotified takes the helper's result, so a false return lets the next call
                // try again.
                if (fragmentActivity != null && !isExpiryNotified) {
                    isExpiryNotified = ExpiredScreenHelper.openExpiredScreen(
                        fragmentActivity,
                        TermiusStorage.getInstance().insensitiveKeyValueRepository
                    )
                }
            }
        }
    }

    private fun initPasswordDialog() {
        // Called from onCreateView after passwordDialogView is inflated; the casts require the
        // layout to hold both ids. Back presses and outside taps cannot dismiss the dialog, and
        // its buttons start with null listeners that showPasswordDialogBefore2fa replaces.
        passwordEditText =
            passwordDialogView?.findViewById<View>(R.id.editTextRequestPasswordDialog) as MaterialEditText
        progressBar = passwordDialogView?.findViewById<View>(R.id.progress) as ProgressBar
        passwordDialogView?.findViewById<TextView>(R.id.description)?.text =
            HtmlCompat.fromHtml(
                requireActivity().getString(R.string.two_factor_dialog_password_request_message),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        passwordDialog = AlertDialog.Builder(activity)
            .setTitle(
                requireContext()
                    .getString(R.string.two_factor_dialog_password_request_title)
            )
            .setPositiveButton(R.string.continue_title, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        passwordDialog?.setView(passwordDialogView)
        passwordDialog?.setCancelable(false)
        passwordDialog?.setCanceledOnTouchOutside(false)
    }

    override fun showTeamMemberUI(teamMemberAccount: TeamMemberAccount) {
        // Team member: shows only the team name and the manager line, hiding the bar, the restore
        // link and the manager layout. An expired membership opens the expired screen at most once
        // for this fragment instance, the same way as in showTeamOwnerUI.
        lifecycleScope.launchWhenStarted {
            hideBuySubscriptionLayout()
            val progressView = requireView().findViewById<ProgressBar>(R.id.subscription_progress_bar)
            progressView.isIndeterminate = true
            requireView().findViewById<TextView>(R.id.textViewToday).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.restore_subscription).visibility =
                View.GONE
            progressView.isIndeterminate = false
            val subscriptionName = String.format(
                getString(R.string.team_subscription_name_format),
                teamMemberAccount.teamName
            )
            val managerInfo = String.format(
                getString(R.string.team_manager_info_format),
                teamMemberAccount.managerName
            )
            progressView.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.manager_user_layout).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.manager_of_team_info).visibility = View.VISIBLE

            if (teamMemberAccount.days < 0) {
                val activity = activity
                if (activity != null && !isExpiryNotified) {
                    isExpiryNotified = ExpiredScreenHelper.openExpiredScreen(
                        activity,
                        TermiusStorage.getInstance().insensitiveKeyValueRepository
                    )
                }
            }

            requireView().findViewById<AppCompatTextView>(R.id.premium_title).text = subscriptionName
            requireView().findViewById<TextView>(R.id.manager_of_team_info).text = managerInfo

            presenter.showSyncStatus()
        }
    }

    override fun showSubscriptionPurchasedAlready() {
        SnackbarUtils.makeFromResource(
            activity,
            view,
            R.string.subscription_purchased_already,
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun showNoSubscriptionFound() {
        SnackbarUtils.makeFromResource(
            requireContext(),
            view,
            R.string.no_subscription_found_snackbar,
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun showDisable2faDialog(token: String) {
        lifecycleScope.launchWhenStarted {
            mUserProfile2FaDialog.showDisableDialog(token)
        }
    }

    override fun showPasswordDialogBefore2fa() {
        // Listeners are set after show() because the buttons exist only from then on. OK passes
        // the text, or an empty string when it is null, to presenter.onPasswordEntered and leaves
        // the dialog open until closePasswordDialog; Cancel closes it directly.
        lifecycleScope.launchWhenStarted {
            if (isAdded && activity != null) {
                val activity = activity
                passwordDialog?.show()
                passwordEditText?.setText("")
                passwordDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                    ?.setTextColor(ThemeUtils.getColorFromAttr(activity, R.attr.colorAccent))
                passwordDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
                    ?.setTextColor(ThemeUtils.getColorFromAttr(activity, R.attr.colorAccent))
                passwordDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    val password = if (passwordEditText?.text == null) {
                        ""
                    } else {
                        passwordEditText?.text.toString()
                    }
                    presenter.onPasswordEntered(password)
                }
                passwordDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                    passwordDialog?.cancel()
                }
            }
        }
    }

    override fun startPasswordChecking() {
        // Disables the field and both buttons and spins the bar while the password is checked;
        // stopPasswordChecking reverses each step.
        lifecycleScope.launchWhenStarted {
            progressBar?.isIndeterminate = true
            passwordEditText?.isEnabled = false
            setPasswordCheckingEnabled(false)
        }
    }

    override fun stopPasswordChecking() {
        lifecycleScope.launchWhenStarted {
            progressBar?.isIndeterminate = false
            passwordEditText?.isEnabled = true
            setPasswordCheckingEnabled(true)
        }
    }

    override fun showPasswordError(errorMessage: String) {
        lifecycleScope.launchWhenStarted {
            passwordEditText?.error = errorMessage
        }
    }

    override fun showTeamName(teamName: String) {
        lifecycleScope.launchWhenStarted {
            // The title uses the team trial name format.
            requireView().findViewById<AppCompatTextView>(R.id.premium_title).text =
                String.format(
                    getString(R.string.team_trial_subscription_name_format),
                    teamName
                )
        }
    }

    override fun showProgressDialog(message: String) {
        lifecycleScope.launchWhenStarted {
            // Kept in progressDialog so that hideProgressDialogs, showRequestCodeDialog and
            // show2FaErrorMessage can dismiss it.
            progressDialog = ProgressDialogHelper(message)
            progressDialog?.show(context)
        }
    }

    override fun showTeamTrialExpiredScreen() {
        lifecycleScope.launchWhenStarted {
            TermiusTrialExpiredActivity.start(requireContext())
        }
    }

    override fun showEnable2faDialog(token: String) {
        lifecycleScope.launchWhenStarted {
            mUserProfile2FaDialog.showEnableDialog(token)
        }
    }

    override fun showChangePasswordScreen() {
        lifecycleScope.launchWhenStarted {
            val intent = Intent(activity, ChangePasswordActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setPasswordCheckingEnabled(enabled: Boolean) {
        // Enabled buttons are fully opaque and disabled ones half transparent (alpha 0.5).
        // getButton returns null until the dialog has been shown, hence the checks.
        val alpha = if (enabled) 1f else 0.5f
        if (passwordDialog?.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
            passwordDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = enabled
            passwordDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.alpha = alpha
        }
        if (passwordDialog?.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            passwordDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
            passwordDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.alpha = alpha
        }
    }


    /**
     * Accepts only non-empty text that EmailValidator.isValid also accepts.
     */
    private object EmailValidationPredicate : Validator<String> {

        override fun isValid(toValidate: String?): Boolean {
            return !TextUtils.isEmpty(toValidate) && EmailValidator.isValid(toValidate)
        }

    }

    /**
     * Rejects both null and empty text.
     */
    private object NotEmptyPredicate : Validator<String> {

        override fun isValid(toValidate: String?): Boolean {
            return !TextUtils.isEmpty(toValidate)
        }

    }

    /**
     * A single shared listener: asks the account manager to send a verification email, then closes
     * the dialog.
     */
    private object VerifyEmailClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            SAFactory.getInstance().accountManager().requestVerifyEmail()
            dialog.dismiss()
        }
    }

    /**
     * A single shared listener that only closes the dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Ignores the [ActivityResult].
     */
    private object ActivityResultIgnorer : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) = Unit
    }

}
