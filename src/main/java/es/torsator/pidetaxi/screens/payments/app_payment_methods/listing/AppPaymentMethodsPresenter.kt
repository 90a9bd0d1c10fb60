/*
 * Loads payment types from stored app settings, filters out cash, and starts a card-add request
 * through AppPaymentMethodsRepo, sending each result to the attached view.
 */
package es.torsator.pidetaxi.screens.payments.app_payment_methods.listing

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.AddCreditCardResponse
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.storage.LocalStorage

class AppPaymentMethodsPresenter :
    BasePresenterImpl<AppPaymentMethodsContract.View, AppPaymentMethodsRepo>(), AppPaymentMethodsContract.Presenter {

    /**
     *
     * Global Vars
     *
     */

    override var repository = AppPaymentMethodsRepo()

    /**
     * If there are no stored settings or no payment-method list, the view gets no callback at all,
     * so the list stays empty.
     */
    override fun getAppSettings() {

        // Getting appSettings from storage
        LocalStorage.getAppSettingsFromStorage()?.let { appSettings ->

            appSettings.paymentMethods?.let {

                mView?.onGettingAppPaymentMethodsSuccess(it)

            }

        }

    }

    /**
     * Same rule as PaymentMethodPresenter.filterPaymentMethods: every cash entry is removed and
     * the order of the rest is kept.
     */
    override fun filterPaymentMethods(paymentMethods: List<String>): List<String> {

        return paymentMethods.filter { it != PaymentType.CASH.type }

    }

    override fun addCreditCard() {

        // The loader is hidden on both the success path and the error path, so it never stays up
        // after the repository answers.
        mView?.showLoading()

        repository.addCreditCard(object :
            ResultListener<AddCreditCardResponse> {

            override fun onSuccess(data: AddCreditCardResponse) {

                mView?.hideLoading()

                mView?.onAddCreditCardSuccess(data)

            }

            override fun onError(businessError: BusinessError) {

                mView?.hideLoading()

                // When the error has no code, null is passed to showError.
                mView?.showError(businessError.errorCode?.let {

                    BusinessError.getErrorMessage(it)

                })

            }

        })

    }

}
