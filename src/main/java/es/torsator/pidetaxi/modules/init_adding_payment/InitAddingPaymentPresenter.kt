/*
 * Starts adding a payment method. Each call makes a new key set with EncryptionUtils and sends its
 * public key, auth key and key type, with the method name, through the repository. The outcome
 * goes to the attached view through anonymous ResultListeners. mView may be null, so every view
 * call is guarded.
 */
package es.torsator.pidetaxi.modules.init_adding_payment

import es.torsator.pidetaxi.base.BasePresenterImpl
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.InitAddPayPalResponse
import es.torsator.pidetaxi.screens.payments.utils.EncryptionUtils

class InitAddingPaymentPresenter : BasePresenterImpl<InitAddingPaymentContract.View, InitAddingPaymentRepo>(), InitAddingPaymentContract.Presenter {

    override var repository: InitAddingPaymentRepo = InitAddingPaymentRepo()

    override fun initAddPayment(paymentMethod: String) {
        // The keys map is read by name, and each !! makes a missing entry throw before any request
        // is sent.
        val keys = EncryptionUtils.generateKeys()
        repository.initAddPayment(keys["publicKey"]!!, keys["authKey"]!!, keys["keyType"]!!, paymentMethod, object : ResultListener<BaseResponse> {
            override fun onSuccess(data: BaseResponse) {
                mView?.onInitAddPaymentSuccess()
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                // A message is looked up only when an error code is present; with no code,
                // showError receives null.
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        });
    }

    override fun initAddPayPalPayment(paymentMethod: String) {
        mView?.showLoading()
        val keys = EncryptionUtils.generateKeys()
        repository.initAddPayPalPayment(keys["publicKey"]!!, keys["authKey"]!!, keys["keyType"]!!, paymentMethod, object : ResultListener<InitAddPayPalResponse> {
            override fun onSuccess(data: InitAddPayPalResponse) {
                mView?.hideLoading()
                mView?.onInitAddPaymentSuccess(data)
            }

            override fun onError(businessError: BusinessError) {
                mView?.hideLoading()
                mView?.showError(businessError.errorCode?.let { BusinessError.getErrorMessage(it) })
            }
        });
    }
}
