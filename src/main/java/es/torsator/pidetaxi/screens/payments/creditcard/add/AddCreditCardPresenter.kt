/*
 * Passes the card form's fields to AddCreditCardRepo and turns its asynchronous result into calls
 * on the view. Both callbacks first hide the loading indicator. On success the view receives the
 * saved CreditCardInfo. On error it shows a message chosen from the BusinessError code. The view
 * is read through the nullable mView, so a result that arrives when no view is attached is
 * dropped.
 */
package es.torsator.pidetaxi.screens.payments.creditcard.add

import android.util.Log

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.utils.ErrorCode

/**
 * Add credit card presenter.
 */
class AddCreditCardPresenter : BasePresenterImpl<AddCreditCardContract.View, AddCreditCardRepo>(),
    AddCreditCardContract.Presenter {

    override var repository = AddCreditCardRepo()

    override fun connectWithPTPV(
        userName: String,
        ccNumber: String,
        cvv: String,
        expiryDate: String,
        merchantCode: String,
        terminal: String,
        password: String
    ) {
        repository.connectWithPTPV(
            userName,
            ccNumber,
            cvv,
            expiryDate,
            merchantCode,
            terminal,
            password,
            object : ResultListener<CreditCardInfo> {
                override fun onSuccess(data: CreditCardInfo) {
                    mView?.hideLoading()
                    Log.d("AddCreditCardPresenter", ">> data? -> $data")
                    mView?.onAddPaymentSuccess(data)
                }

                override fun onError(businessError: BusinessError) {
                    mView?.hideLoading()
                    Log.d("AddCreditCardPresenter", ">> BusinessError -> $businessError")

                    // An INVALID_DATA code is shown as the USER_INVALID_CREDIT_CARD message
                    // instead. Any other code selects its own message, and a null code passes null
                    // to showError.
                    when(businessError.errorCode) {
                        ErrorCode.INVALID_DATA -> {
                            mView?.showError(BusinessError.getErrorMessage(ErrorCode.USER_INVALID_CREDIT_CARD))
                        }

                        else -> {
                            mView?.showError(businessError.errorCode?.let {
                                BusinessError.getErrorMessage(
                                    it
                                )
                            })
                        }
                    }
                }
            })
    }
}
