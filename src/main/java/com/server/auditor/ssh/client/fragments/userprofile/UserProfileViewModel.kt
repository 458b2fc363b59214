/*
 * Drives the profile screen through the AppPresenter view: it observes the stored account JSON,
 * maps its plan, remaining time and flags to one of the view's plan layouts, and answers the
 * view's clicks. Server actions such as the 2FA steps and the username change go through call,
 * which runs the work via AccountManager and reduces any failure to a message and an optional
 * field name. attachView must run before every other method, because view is lateinit. Three
 * pieces of state link separate calls: disableToken joins the 2FA password step to the code step,
 * fullReloadRequested joins the reload dialog's checkbox to reload, and the price fields carry
 * loadPrices' results to the buy methods.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.TermiusStorage
import com.server.auditor.ssh.client.domain.settings.ProductMapper
import com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage
import com.server.auditor.ssh.client.models.PremiumAccount
import com.server.auditor.ssh.client.models.StudentAccount
import com.server.auditor.ssh.client.models.TeacherAccount
import com.server.auditor.ssh.client.models.TeamMemberAccount
import com.server.auditor.ssh.client.models.TeamOwnerAccount
import com.server.auditor.ssh.client.models.TeamTrialAccount
import com.server.auditor.ssh.client.stubs.BillingStore
import com.server.auditor.ssh.client.synchronization.AccountManager
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.ApiException
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import com.server.auditor.ssh.client.teammembers.AppPresenter
import com.server.auditor.ssh.client.teammembers.ServiceCallbackPresenter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.Callable
import kotlin.math.roundToInt

/**
 * The profile screen's presenter: renders the account that sync brings and runs the screen's
 * account actions against the server.
 */
class UserProfileViewModel : ViewModel(), ServiceCallbackPresenter, ProductMapper.ProductCallback {

    /**
     * lateinit: any method called before attachView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: AppPresenter
    /**
     * Both singletons are looked up again on each access rather than captured when the model is
     * built.
     */
    private val storage get() = TermiusStorage.getInstance()
    private val factory get() = SAFactory.getInstance()
    /**
     * A single instance, so onCreate can remove it before observing again; without that, a second
     * onCreate would register it twice. It skips rendering once the fragment's view is gone.
     */
    private val accountObserver = Observer<JSONObject?> { if (!viewGone()) render(it) }
    /**
     * Set only when the password step returns a token instead of a secret; while it is non-null,
     * submit2faCode disables 2FA instead of confirming it.
     */
    private var disableToken: String? = null
    /**
     * Set by the dialog's checkbox; reload reads it and then clears it.
     */
    private var fullReloadRequested = false
    /**
     * Scratch slot for loadPrices: it holds each product id in turn and may be replaced by
     * onPeriodResolved while that product is being mapped.
     */
    private var pendingPrice: String? = null
    /**
     * Both stay null until some product resolves to that period; until then purchase returns
     * without doing anything.
     */
    private var monthlyPrice: BillingStore.Product? = null
    private var yearlyPrice: BillingStore.Product? = null

    override fun attachView(view: AppPresenter) {
        this.view = view
    }

    /**
     * Registers only when the view also implements SyncCallbackResultReceiver; any other view gets
     * no sync callbacks.
     */
    override fun registerReceiver() {
        (view as? SyncCallbackResultReceiver)?.let { factory.syncServiceHelper.register(it) }
    }

    override fun onCreate() {
        view.setTextColors(R.color.primary_text, R.color.flat_disabled_text)
        // The fragment's view does not exist yet while it creates it: the rest waits a turn.
        Handler(Looper.getMainLooper()).post {
            // Removing first keeps a repeated onCreate from adding a second observer.
            storage.accountLiveData.removeObserver(accountObserver)
            // The observer is bound to the activity's lifecycle, not the fragment view's, so it
            // can fire after the view is destroyed; that is why the observer checks viewGone.
            storage.accountLiveData.observe(view.activityLifecycleOwner, accountObserver)
            show2faStatus()
            showEmailStatus()
            if (storage.isLoggedIn) view.showChangePasswordButton() else view.hideChangePasswordButton()
        }
    }

    override fun onCleared() {
        storage.accountLiveData.removeObserver(accountObserver)
    }

    /**
     * A null account means it has not loaded yet, so only the loading state is shown.
     */
    private fun render(account: JSONObject?) {
        if (account == null) {
            view.showLoadingState()
            return
        }
        // A missing plan counts as free.
        val plan = account.optString("plan", FREE)
        // Both are compared with currentTimeMillis, so they are epoch milliseconds; a missing
        // value reads as 0, which makes left negative.
        val start = account.optLong("plan_start")
        val end = account.optLong("plan_end")
        val left = end - System.currentTimeMillis()
        // For left = 95,400,000 ms: days = 95,400,000 / 86,400,000 = 1, hours = 9,000,000 /
        // 3,600,000 = 2, and minutes = 1,800,000 / 60,000 = 30. Once the plan has ended, days is
        // -1 and hours and minutes are 0.
        val days = if (left > 0) left / DAY else -1L
        val hours = if (left > 0) left % DAY / HOUR else 0L
        val minutes = if (left > 0) left % HOUR / MINUTE else 0L
        // Share of the period still left, computed in Long before the Int conversion. For a 30-day
        // plan with 6 days left: 100 × 6 / 30 = 20. The end > start test also prevents division by
        // zero.
        val percents = if (left > 0 && end > start) (100 * left / (end - start)).toInt().coerceIn(0, 100) else 0
        val syncLocked = account.optBoolean("sync_locked")
        val hasTrial = account.optBoolean("has_trial")
        val teamName = account.optString("team_name", "")
        // Free returns early so the purchase offer stays visible. Every other branch, and any
        // unknown plan string, falls through to hidePurchaseOffer.
        when (plan) {
            FREE -> {
                view.showFreeLoggedInUI()
                view.showPurchaseOffer()
                return
            }
            "premium" -> {
                view.showPremiumUI(hasTrial, days, hours, minutes, percents)
                // A paid premium plan without a trial has nothing to subscribe to.
                if (!hasTrial) view.hideSubscribeButtons()
            }
            "trial" -> {
                view.showTrialUI(syncLocked, days, hours, minutes, percents)
                // Runs on every render while the trial has ended, not only the first one.
                if (days < 0) view.openTrialExpiredScreen()
            }
            "teacher" -> view.showTeacherUI(TeacherAccount(days, syncLocked))
            "student" -> view.showStudentUI(StudentAccount(days, syncLocked))
            "team_owner" -> view.showTeamOwnerUI(TeamOwnerAccount(teamName, days, hours, percents, syncLocked))
            "team_member" -> {
                // A missing manager name shows as an empty string.
                view.showTeamMemberUI(TeamMemberAccount(teamName, account.optString("team_manager", ""), days))
                view.hideTeamUI()
            }
            "team_trial" -> {
                view.showTeamTrialUI(
                    PremiumAccount(hasTrial, days, hours, minutes, percents),
                    TeamTrialAccount(teamName, account.optString("team_owner", ""), days, hours, minutes, percents)
                )
                view.showTeamTrialInfoLayout()
                view.showTeamName(teamName)
            }
        }
        view.hidePurchaseOffer()
    }

    /**
     * False when there is no stored account or no plan; true for any plan string other than free.
     */
    private fun isPaidPlan() = storage.account?.optString("plan", FREE).let { it != null && it != FREE }

    override fun show2faStatus() {
        refresh2faStatus()
    }

    override fun showEmailStatus() {
        if (storage.isEmailVerified) view.markEmailAsVerified() else view.markEmailAsNotVerified()
    }

    override fun showSyncStatus() {
        // Falls back to an empty string if the repository returns null.
        view.showLastSyncDate(storage.insensitiveKeyValueRepository.getString(TermiusStorage.LAST_SYNC_DATETIME, "") ?: "")
        // A LiveData value that is not set yet counts as not syncing.
        val syncing = storage.isSyncingLiveData.value == true
        view.updateSyncButtonState(!syncing)
        view.setReloadButtonEnabled(!syncing)
    }

    override fun refresh2faStatus() {
        if (storage.isTwoFactorEnabled) view.mark2faAsEnabled() else view.mark2faAsDisabled()
    }

    override fun start2faChange() {
        view.showPasswordDialogBefore2fa()
    }

    override fun onPasswordEntered(password: String) {
        // Rejected locally so an empty password never reaches the server.
        if (password.isEmpty()) {
            view.showEmptyPasswordError()
            return
        }
        view.startPasswordChecking()
        call({ factory.accountManager().startTwoFactor(password) }, { answer ->
            view.stopPasswordChecking()
            view.closePasswordDialog()
            // A secret in the answer means 2FA is being turned on; otherwise the answer carries
            // the token for turning it off.
            if (answer.has("secret")) {
                view.showEnable2faDialog(answer.getString("secret"))
            } else {
                disableToken = answer.getString("token")
                view.showDisable2faDialog(answer.getString("token"))
            }
        }, { message, _ ->
            view.stopPasswordChecking()
            view.showPasswordError(message)
        })
    }

    /** The 2FA dialog's button: ask for the authenticator's code. */
    override fun askForCode() {
        view.showRequestCodeDialog()
    }

    override fun submit2faCode(code: String) {
        view.show2FaProgressDialog()
        // Read once, so the work and the success handler both see the same branch even if
        // disableToken changes in between.
        val token = disableToken
        call({
            if (token == null) factory.accountManager().confirmTwoFactor(code)
            else factory.accountManager().disableTwoFactor(token, code)
        }, {
            // Cleared only on success; after an error the token survives, so a wrong code can be
            // retried.
            disableToken = null
            // Confirming (no token) turns 2FA on, and disabling turns it off.
            storage.setTwoFactorEnabled(token == null)
            view.hideProgressDialogs()
            view.update2faStatus()
        }, { message, _ -> view.show2FaErrorMessage(message) })
    }

    override fun startUsernameChange() {
        view.showChangeEmailDialog(storage.apiKey?.username ?: "", "", "")
    }

    override fun changeUsername(email: String, password: String) {
        view.showProgressDialog(TermiusApplication.getAppContext().getString(R.string.progressdialog_change_username))
        call({ factory.accountManager().changeUsername(email, password) }, { username ->
            storage.apiKey?.let {
                it.username = username
                ApiKeyStorage.saveApiKey(storage.encryptedKeyValueStorage, it)
            }
            view.hideProgressDialogs()
            view.showSuccessfulChangeUsername()
        }, { message, field ->
            view.hideProgressDialogs()
            // Reopens the dialog with the entered email and puts the server's message under the
            // field it names; any field other than password, including none, goes under the email
            // field.
            if (field == "password") view.showChangeEmailDialog(email, "", message)
            else view.showChangeEmailDialog(email, message, "")
        })
    }

    override fun verifyEmail() {
        view.showVerifyEmailDialog()
    }

    override fun changePassword() {
        view.showChangePasswordScreen()
    }

    override fun logout() {
        // If the settings table failed to upload, a warning screen is shown instead of the plain
        // logout dialog.
        if (factory.syncStateAdapter.isTableUpdateFailed(storage.settingsTableName)) view.openUnsyncedLogoutScreen()
        else view.showLogoutDialog()
    }

    override fun syncNow() {
        factory.syncServiceHelper.startSync()
        // The button stays disabled until setLoading or showSyncStatus enables it again.
        view.updateSyncButtonState(false)
    }

    override fun askToReload() {
        view.showReloadDialog()
    }

    /** The reload dialog's full-reload box was ticked. */
    override fun requestFullReload() {
        fullReloadRequested = true
    }

    override fun reload(isFullReload: Boolean) {
        view.setReloadButtonEnabled(false)
        // A full reload needs both the dialog's choice and the ticked checkbox; otherwise an
        // ordinary sync runs.
        if (isFullReload && fullReloadRequested) factory.syncServiceHelper.startFullReload()
        else factory.syncServiceHelper.startSync()
        // Reset so the next dialog starts unticked.
        fullReloadRequested = false
    }

    override fun setLoading(isLoading: Boolean) {
        view.updateSyncButtonState(!isLoading)
        view.setReloadButtonEnabled(!isLoading)
    }

    override fun importFromAws() {
        if (isPaidPlan()) view.openAwsImport() else view.showFeaturePromoScreen(PROMO_AWS)
    }

    override fun importFromDigitalOcean() {
        if (isPaidPlan()) view.openDigitalOceanImport() else view.showFeaturePromoScreen(PROMO_DIGITAL_OCEAN)
    }

    /**
     * runBlocking holds the calling thread until each product's mapping finishes.
     */
    override fun loadPrices() {
        val mapper = ProductMapper(this)
        for (product in BillingStore.getInstance().products) {
            // Defaults to the product id, so a product whose id is literally monthly or yearly
            // matches even without a resolved period.
            pendingPrice = product.id
            runBlocking { mapper.mapProductId(product.id) }
            if (pendingPrice == MONTHLY) monthlyPrice = product
            if (pendingPrice == YEARLY) yearlyPrice = product
        }
        // Prices are shown only when both periods were found.
        val monthly = monthlyPrice ?: return
        val yearly = yearlyPrice ?: return
        // Percent saved by paying yearly instead of twelve monthly payments. For example, monthly
        // 10,000,000 and yearly 96,000,000 micros give 1 − 96/120 = 0.2, which rounds to 20.
        val saving = (100.0 * (1 - yearly.priceMicros.toDouble() / (12 * monthly.priceMicros))).roundToInt()
        view.showPrices(monthly.price, yearly.price,
            TermiusApplication.getAppContext().getString(R.string.save_percent_format, saving))
    }

    /**
     * ProductMapper's callback; loadPrices reads the value right after each mapping call.
     */
    override fun onPeriodResolved(period: String) {
        pendingPrice = period
    }

    override fun buyMonthly() {
        purchase(monthlyPrice)
    }

    override fun buyYearly() {
        purchase(yearlyPrice)
    }

    private fun purchase(product: BillingStore.Product?) {
        if (product == null) return
        // Disabled while the purchase flow runs and enabled again by the billing callback.
        view.setRestoreButtonEnabled(false)
        BillingStore.getInstance().purchase(product.id) { view.setRestoreButtonEnabled(true) }
    }

    /**
     * If there are purchases but the account is not on a paid plan, nothing is shown.
     */
    override fun restorePurchases() {
        val purchases = BillingStore.getInstance().purchases
        if (purchases.isEmpty()) view.showNoSubscriptionFound()
        else if (isPaidPlan()) view.showSubscriptionPurchasedAlready()
    }

    override fun openAccountPage() {
        view.showAccountManagementPage()
    }

    override fun manageTeamSubscription() {
        view.showAccountManagementPage()
    }

    override fun manageTeamPlan() {
        view.showAccountManagementPage()
    }

    override fun openTeamTrialExpiredScreen() {
        view.showTeamTrialExpiredScreen()
    }

    /** Another tab replaced the profile: its view is gone, and a new one renders anew. */
    private fun viewGone() = (view as? Fragment)?.let { it.view == null } == true

    /**
     * Result codes other than these three are ignored, as is everything once the fragment's view
     * is gone.
     */
    override fun onServiceCallback(resultCode: Int, resultData: Bundle) {
        if (viewGone()) return
        when (resultCode) {
            SyncServiceHelper.RESULT_SYNC -> {
                show2faStatus()
                showEmailStatus()
                showSyncStatus()
                // Renders from the current stored account, which may be null, leaving the loading
                // state on screen.
                render(storage.account)
            }
            SyncServiceHelper.RESULT_LOGOUT -> {
                view.hideProgressDialogs()
                view.logout()
            }
            SyncServiceHelper.RESULT_VERIFY_EMAIL -> view.disableVerifyEmailForAWhile()
        }
    }

    /**
     * Runs work through AccountManager.call. On error, an ApiException gives its message (an empty
     * string if there is none) and its field; any other exception gives the network error text and
     * a null field.
     */
    private fun <T> call(work: () -> T, onSuccess: (T) -> Unit, onError: (String, String?) -> Unit) {
        factory.accountManager().call(Callable { work() }, object : AccountManager.Result<T> {
            override fun onSuccess(value: T) = onSuccess(value)
            override fun onError(e: Exception) {
                onError(if (e is ApiException) e.message ?: "" else
                    TermiusApplication.getAppContext().getString(R.string.error_network), (e as? ApiException)?.field)
            }
        })
    }

    /**
     * Times are in milliseconds: HOUR = 3,600,000 and DAY = 86,400,000. The PROMO values are the
     * positions passed to showFeaturePromoScreen.
     */
    companion object {
        private const val FREE = "free"
        private const val MONTHLY = "monthly"
        private const val YEARLY = "yearly"
        private const val PROMO_AWS = 0
        private const val PROMO_DIGITAL_OCEAN = 1
        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
        private const val DAY = 24 * HOUR
    }
}
