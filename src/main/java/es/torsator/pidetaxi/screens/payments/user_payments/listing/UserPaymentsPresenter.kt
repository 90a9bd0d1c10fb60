/*
 * Drives the user payments screen. Listing cards and deleting a payment or a subscriber account
 * are remote calls: each shows loading on the view, runs through UserPaymentsRepo, and hides
 * loading before reporting the result. Subscriber accounts, PayPal accounts and app payment
 * methods are read from LocalStorage without showing loading. Every view call goes through the
 * nullable mView, so nothing reaches the view while it is null.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.listing

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.payments.utils.PaymentMethodModel
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.ErrorCode

class UserPaymentsPresenter: BasePresenterImpl<UserPaymentsContract.View, UserPaymentsRepo>(),
        UserPaymentsContract.Presenter {

    override var repository: UserPaymentsRepo = UserPaymentsRepo()

    override fun getUserPayments(page: Int) {
        mView?.showLoading()
        repository.getUserPayments(page, object: ResultListener<ListBaseResponse<List<CreditCardInfo>>>{
            override fun onSuccess(data: ListBaseResponse<List<CreditCardInfo>>) {
                mView?.hideLoading()
                mView?.showUserCreditCards(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // A null error code gives a null message to showError.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    override fun getSubscriberAccounts(): List<SubscriberDataAccount>? = LocalStorage.getUser()?.subscriberData

    override fun deleteSubscriberAccount(subscriberId: String) {
        mView?.showLoading()
        repository.deleteSubscriberAccount(subscriberId, object: ResultListener<BaseResponse>{
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onDeletePaymentSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // A subscriber account already assigned to a trip gets its own error. Any other
                // code is mapped through BusinessError.getErrorMessage.
                if (businessError.errorCode == ErrorCode.PAYMENT_ALREADY_ASSIGNED_TO_TRIP)
                    mView?.showRemoveSubscriberError()
                else
                    mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    override fun deletePayment(paymentMethod: PaymentMethodModel) {
        mView?.showLoading()
        repository.deletePayment(paymentMethod.id, object: ResultListener<BaseResponse>{
            override fun onSuccess(data: BaseResponse) {
                mView?.hideLoading()
                mView?.onDeletePaymentSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                if (businessError.errorCode == ErrorCode.PAYMENT_ALREADY_ASSIGNED_TO_TRIP)
                    // Unlike the subscriber case, this error passes the PaymentMethodModel that
                    // failed to be removed.
                    mView?.showRemovePaymentError(paymentMethod)
                else
                    mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        })
    }

    /**
     * Returns an empty list rather than null when no user is stored or it has no PayPal info.
     * getSubscriberAccounts, by contrast, can return null.
     */
    override fun getPayPalAccounts(): List<PayPalInfo> = LocalStorage.getUser()?.payPalInfo ?: arrayListOf()

    override fun getAppSettings() {
        val appSettings = LocalStorage.getAppSettingsFromStorage()
        // Settings come only from local storage. When the settings or their payment methods are
        // missing, the view gets no callback.
        if (appSettings != null && appSettings.paymentMethods != null)
            mView?.onGettingAppPaymentMethodsSuccess(paymentMethods = appSettings.paymentMethods!!)
    }

    override fun filterPaymentMethods(paymentMethods: List<String>): List<String>{
        // Drops every entry equal to the cash type string and keeps the order of the rest. For
        // example, ["a", CASH.type, "b"] gives ["a", "b"].
        return paymentMethods.filterNot { it -> it == PaymentType.CASH.type }
    }
}
