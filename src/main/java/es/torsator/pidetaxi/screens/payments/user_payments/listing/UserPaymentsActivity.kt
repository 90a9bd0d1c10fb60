/*
 * Shows the signed-in user's payment methods on one screen: a fixed cash row, a paged list of
 * credit cards, and lists of PayPal and subscriber accounts. Each resume resets paging, requests
 * the first card page, asks for app settings and reloads user info, whose success rebuilds the
 * PayPal and subscriber lists. Deleting an entry takes two steps. A row listener opens a
 * confirmation dialog, and confirming records the entry's kind in toBeDeletedType before calling
 * the presenter. When the presenter reports success, that kind picks which adapter removes the
 * row. The add menu item is shown only once the filtered app payment methods are non-empty.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.base.RecyclerViewScrollListener
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.UserResponse
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.userinfo.UserInfoGeneralContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoGeneralPresenter
import es.torsator.pidetaxi.screens.payments.app_payment_methods.listing.AppPaymentMethodsActivity
import es.torsator.pidetaxi.screens.payments.user_payments.details.SubscriberDetailsActivity
import es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters.UserCreditCardsAdapter
import es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters.UserPayPalAccountsAdapter
import es.torsator.pidetaxi.screens.payments.user_payments.listing.adapters.UserSubscriberAccountsAdapter
import es.torsator.pidetaxi.screens.payments.utils.PaymentMethodModel
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import es.torsator.pidetaxi.utils.views.PaymentMethodDeletionDialogListener
import kotlinx.android.synthetic.main.activity_user_payments.*

class UserPaymentsActivity : BaseActivity<UserPaymentsContract.View, UserPaymentsPresenter>(),
    UserPaymentsContract.View, UserInfoGeneralContract.View {

    override var toolbarType: ToolbarType = ToolbarType.NORMAL
    // Each list gets its own manager, created once, because a LinearLayoutManager can be attached
    // to only one RecyclerView at a time.
    private val payPalLayoutManager by lazy { LinearLayoutManager(this@UserPaymentsActivity) }
    private val subscriberLayoutManager by lazy { LinearLayoutManager(this@UserPaymentsActivity) }
    // Only assigned in showPayPalAccounts, which runs after user info loads, so it must not be
    // read before then.
    private lateinit var userPayPalAccountsAdapter: UserPayPalAccountsAdapter
    private lateinit var userSubscriberAccountsAdapter: UserSubscriberAccountsAdapter
    // Set by the subscriber row listener before its confirmation dialog opens, and read by
    // showRemoveSubscriberError to name the account.
    private lateinit var subscriberToBeDeleted: SubscriberDataAccount
    override var mPresenter: UserPaymentsPresenter = UserPaymentsPresenter()

    // Attached to this view in onCreate, before onResume first calls getUserInfo.
    private var userInfoPresenter: UserInfoGeneralPresenter = UserInfoGeneralPresenter()

    private lateinit var userCreditCardsAdapter: UserCreditCardsAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var creditCardToBeDeleted: CreditCardInfo
    private lateinit var payPalAccountToBeDeleted: PayPalInfo
    // The kind of the entry whose deletion was confirmed last: only its list loses the entry.
    private var toBeDeletedType: String? = null

    // Read by the scroll listener. While true, no further page is requested.
    var isLoadingMorePayments = false
    // Number of the last page requested or received. It is reset to 0 on each resume, so the
    // pre-increment in getPayments asks for page 1 first.
    private var pageNumber = 0
    // Stays 0 until the first page arrives, so isLastPage (pageNumber >= totalPages) holds and
    // scrolling loads nothing before then.
    private var totalPages = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.title_payment_details)
        // The card adapter must exist before onResume, since initData clears it.
        initCreditCardsAdapter()
        val snackbar = Snackbar.make(
            nsvContainer,
            getString(R.string.hint_some_payment_methods),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.show()

        initPresenters()
    }

    private fun initPresenters() {
        userInfoPresenter.attachView(this)
    }

    // The PayPal and subscriber lists are rebuilt after user info loads. onResume requests user
    // info, so this happens on every resume.
    override fun onGettingUserInfoSuccess(userResponse: UserResponse) {
        showPayPalAccounts()
        showSubscriberAccounts()
    }

    // Keeps only the methods the presenter's filter allows, which decides whether the add item is
    // visible.
    override fun onGettingAppPaymentMethodsSuccess(appPaymentMethods: List<String>) {
        handleAddPaymentButton(mPresenter.filterPaymentMethods(appPaymentMethods))
    }

    // Starts empty, so the add item stays hidden until app settings arrive.
    private var appPaymentmethods: List<String> = arrayListOf()
    private fun handleAddPaymentButton(filteredPaymentMethods: List<String>) {
        appPaymentmethods = filteredPaymentMethods
        // Forces onPrepareOptionsMenu to run again with the new list.
        invalidateOptionsMenu()
    }

    override fun onResume() {
        super.onResume()
        // Clearing paging state and the card list first makes getPayments start again at page 1,
        // so cards from earlier visits are not appended twice.
        initData()
        initCashLayout()
        getPayments()
        // Subscriber accounts are shown now from the presenter, then rebuilt again when user info
        // succeeds.
        showSubscriberAccounts()
        mPresenter.getAppSettings()
        userInfoPresenter.getUserInfo()
    }

    private fun initData() {
        pageNumber = 0
        totalPages = 0
        isLoadingMorePayments = false
        userCreditCardsAdapter.clear()
    }

    private fun initCashLayout() {
        // Cash has no delete icon, so it cannot be removed from this screen.
        deleteIv.gone()
        creditCardTypeTv.setText(R.string.cash)
        creditCardDigits.setText(R.string.def)
        creditCardImageIv.setImageResource(R.drawable.ic_cash_taxiclick)
    }

    private fun initCreditCardsAdapter() {
        userCreditCardsAdapter = UserCreditCardsAdapter(arrayListOf(), onCreditCardActionListener)
        linearLayoutManager = LinearLayoutManager(this)
        creditCardsRv.isNestedScrollingEnabled = false
        creditCardsRv?.layoutManager = linearLayoutManager
        creditCardsRv?.adapter = userCreditCardsAdapter
        creditCardsRv?.addOnScrollListener(object : RecyclerViewScrollListener(linearLayoutManager) {
            // Example: after page 3 of 3 has loaded, 3 >= 3 stops further loads.
            override fun isLastPage(): Boolean = pageNumber >= totalPages

            override fun isLoading(): Boolean = isLoadingMorePayments

            // Called by the listener when the user scrolls near the end, unless loading or on the
            // last page.
            override fun loadMoreItems() {
                getPayments()
            }

            override fun getTotalPageCount(): Int = totalPages
        })
    }

    fun getPayments() {
        // Pre-increment, so the number sent is the next page after the last one counted.
        ++pageNumber
        // Blocks the scroll listener from requesting more until showUserCreditCards clears the
        // flag.
        isLoadingMorePayments = true
        mPresenter.getUserPayments(pageNumber)
    }

    override fun showUserCreditCards(userCreditCards: ListBaseResponse<List<CreditCardInfo>>) {
        isLoadingMorePayments = false
        // The page number reported by the response replaces the local counter.
        pageNumber = userCreditCards.pageNumber
        // Ceiling division. With totalCount 25 and pageSize 10, this gives 2, and the remainder 5
        // raises it to 3. pageSize must be non-zero here.
        totalPages = userCreditCards.totalCount / userCreditCards.pageSize
        if (userCreditCards.totalCount % userCreditCards.pageSize > 0) totalPages++
        val creditCardList = userCreditCards.result.filter { it.type == PaymentType.CREDIT_CARD.type }
        // Pages are appended, so the list grows as the user scrolls.
        userCreditCardsAdapter.addCreditCards(creditCardList)
    }

    private fun showPayPalAccounts() {
        val payPalAccounts = mPresenter.getPayPalAccounts()
        // A new adapter on each call, given a mutable copy so rows can be removed from it.
        userPayPalAccountsAdapter = UserPayPalAccountsAdapter(payPalAccounts.toMutableList(), onPayPalActionListener)
        payPalRv.isNestedScrollingEnabled = false
        payPalRv.layoutManager = payPalLayoutManager
        payPalRv.adapter = userPayPalAccountsAdapter
    }

    private fun showSubscriberAccounts() {

            // Non-empty lists get a fresh adapter attached to subscriberRv.
            val subscriberAccounts = mPresenter.getSubscriberAccounts()
            if (!subscriberAccounts.isNullOrEmpty()) {
                userSubscriberAccountsAdapter = UserSubscriberAccountsAdapter(subscriberAccounts.toMutableList(), onSubscriberDetailsListener,onSubscriberActionListener)
                subscriberRv.isNestedScrollingEnabled = false
                subscriberRv.layoutManager = subscriberLayoutManager
                subscriberRv.adapter = userSubscriberAccountsAdapter
                userSubscriberAccountsAdapter.notifyDataSetChanged()
            }
        else userSubscriberAccountsAdapter = UserSubscriberAccountsAdapter(arrayListOf(), onSubscriberDetailsListener,onSubscriberActionListener)
    }

    override fun showRemovePaymentError(paymentMethod: PaymentMethodModel) {
        // The message fills the shared error body with a phrase for the kind and its extraInfo:
        // last card digits or PayPal email. Other types show nothing.
        when (paymentMethod.type) {
            PaymentType.CREDIT_CARD.type -> showError(getString(R.string.error_payment_remove_title),
                    String.format(
                            getString(R.string.error_payment_method_body),
                            getString(R.string.error_sentence_credit_card),
                            paymentMethod.extraInfo))

            PaymentType.PAY_PAL.type -> showError(
                    getString(R.string.error_payment_remove_title),
                    String.format(
                            getString(R.string.error_payment_method_body),
                            getString(R.string.error_sentence_paypal_account),
                            paymentMethod.extraInfo)
            )
        }
    }

    // One success callback serves every payment kind, so only the adapter of the kind being deleted
    // is invoked. It gets a listener that shows the matching success message with the extraInfo
    // it supplies.
    override fun onDeletePaymentSuccess() {


        // Each adapter call receives a listener that it calls with the extraInfo of the removed
        // entry.
        if (toBeDeletedType == PaymentType.SUBSCRIBER.type) userSubscriberAccountsAdapter.deleteSubscriberAccount(object : PaymentMethodDeletionDialogListener {
            override fun onClick(extraInfo: String) {
                showDialogWithAction(
                        String.format(
                                getString(R.string.msg_subscriber_removed_successfully),
                                extraInfo),
                        object : ConfirmationDialogListener {
                            // Acknowledging the message needs no further action
                            override fun onClick() {
                            }
                        }
                )
            }
        })



        // toBeDeletedType is the card's own type, and only credit-card entries reach this list, so
        // it matches here.
        if (toBeDeletedType == PaymentType.CREDIT_CARD.type) userCreditCardsAdapter.deleteCreditCard(object : PaymentMethodDeletionDialogListener{
            override fun onClick(extraInfo: String) {
                showDialogWithAction(
                        String.format(
                                getString(R.string.msg_credit_card_removed_successfully),
                                extraInfo),
                        object : ConfirmationDialogListener {
                            // Acknowledging the message needs no further action
                            override fun onClick() {
                            }
                        }
                )
            }

        })
        // The PayPal adapter exists by now, since deletion can only start from one of its rows.
        if (toBeDeletedType == PaymentType.PAY_PAL.type) userPayPalAccountsAdapter.deletePayPalAccount(object : PaymentMethodDeletionDialogListener{
            override fun onClick(extraInfo: String) {
                showDialogWithAction(
                        String.format(
                                getString(R.string.msg_paypal_removed_successfully),
                                extraInfo),
                        object : ConfirmationDialogListener {
                            // Acknowledging the message needs no further action
                            override fun onClick() {
                            }
                        }
                )
            }

        })

    }

    override fun showRemoveSubscriberError() {

        // Relies on subscriberToBeDeleted, which is set before the subscriber confirmation dialog
        // can lead here.
        showError(getString(R.string.error_payment_remove_title),
                String.format(
                        getString(R.string.error_payment_method_body),
                        getString(R.string.error_sentence_subscriber_account),
                        subscriberToBeDeleted.subscriberName))

    }

    private val onCreditCardActionListener = object : OnActionListener<CreditCardInfo> {
        override fun onAction(data: CreditCardInfo, actionType: String) {
            // The card is recorded before the dialog opens.
            creditCardToBeDeleted = data
            val paymentMethod = PaymentMethodModel()
            // Fields are copied only when non-null. Otherwise PaymentMethodModel keeps its
            // defaults.
            data.id?.let { paymentMethod.id = it }
            data.type?.let { paymentMethod.type = it }
            // data.data is asserted non-null, so a card without it throws here.
            data.data!!.cardNumberLastThreeDigits?.let { paymentMethod.extraInfo = it }
            showDeleteConfirmationDialog(paymentMethod)
        }
    }

    private val onSubscriberActionListener = object : OnActionListener<SubscriberDataAccount> {
        override fun onAction(data: SubscriberDataAccount, actionType: String) {
             subscriberToBeDeleted = data
             // A subscriber without an id opens no dialog.
             data.id?.let { showDeleteSubscriberConfirmationDialog(it) }

        }
    }

    private val onSubscriberDetailsListener = object : OnActionListener<SubscriberDataAccount> {
        override fun onAction(data: SubscriberDataAccount, actionType: String) {
            val user = LocalStorage.getUser()

            val subscribers = user?.subscriberData
            var subscriberEmail: String?
            var subscriberData = SubscriberDataAccount()
            subscribers?.forEach {
                subscriberEmail = it.email
            }
            val bundle = Bundle()
            // The whole account is passed to the details screen as JSON under the key
            // "subscriberAccount".
            bundle.putString("subscriberAccount", Gson().toJson(data))
            navigateTo(SubscriberDetailsActivity::class.java, bundle)
        }
    }

    private val onPayPalActionListener = object : OnActionListener<PayPalInfo> {
        override fun onAction(data: PayPalInfo, actionType: String) {
            payPalAccountToBeDeleted = data
            val paymentMethod = PaymentMethodModel()
            data.id?.let { paymentMethod.id = it }
            data.type?.let { paymentMethod.type = it }
            // Every link of the chain up to the payer info is asserted non-null. The email is
            // shown in the messages that follow.
            paymentMethod.extraInfo = data.data!!.payer!!.payerInfo.email
            showDeleteConfirmationDialog(paymentMethod)
        }
    }

    private fun showDeleteSubscriberConfirmationDialog(subscriberId: String) {
        showConfirmationDialog(object : ConfirmationDialogListener {
            override fun onClick() {
                // The kind is recorded only on confirmation, so cancelling leaves the previous
                // value in place.
                toBeDeletedType = PaymentType.SUBSCRIBER.type
                mPresenter.deleteSubscriberAccount(subscriberId)
            }
        })
    }

    private fun showDeleteConfirmationDialog(paymentMethodModel: PaymentMethodModel) {
        showConfirmationDialog(object : ConfirmationDialogListener {
            override fun onClick() {
                // The model's type decides which adapter onDeletePaymentSuccess will change.
                toBeDeletedType = paymentMethodModel.type
                mPresenter.deletePayment(paymentMethodModel)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add) {
            val bundle = Bundle()
            // Tells the next screen where it was opened from.
            bundle.putString("comingFromScreen", "userPaymentsActivity")
            navigateTo(AppPaymentMethodsActivity::class.java, bundle)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Assumes the add item is the first item of menu_add.
        val item = menu.getItem(0)
        item.isVisible = appPaymentmethods.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_user_payments
    }

}
