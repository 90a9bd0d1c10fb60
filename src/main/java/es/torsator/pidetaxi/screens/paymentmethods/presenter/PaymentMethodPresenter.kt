/*
 * Reads the signed-in user's stored cards and PayPal accounts, rebuilds payment selections passed
 * between screens as JSON strings in a Bundle, and checks which payment types a list of
 * PaymentMethod entries allows. It keeps no state: each call reads LocalStorage or its own
 * arguments, so calls can come in any order. The support checks take the list that
 * getSupportedPaymentMethodsFromBundle returns, and a screen would use them to decide which
 * options to show.
 */
package es.torsator.pidetaxi.screens.paymentmethods.presenter

import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.subscriber.utils.SubscriberUtils
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.utils.JSONUtils

class PaymentMethodPresenter {

    /**
     * Returns an empty list when no user is stored or the user has no card list, so callers never
     * get null.
     */
    fun getUserCreditCardList(): List<CreditCardInfo> {
        val user = LocalStorage.getUser()
        return user?.creditCardsInfo ?: arrayListOf()
    }

    /**
     * Same fallback as getUserCreditCardList: no stored user or no PayPal list gives an empty
     * list.
     */
    fun getUserPayPalAccounts(): List<PayPalInfo> {
        val user = LocalStorage.getUser()
        return user?.payPalInfo ?: arrayListOf()
    }

    /**
     * Passes the arguments on in the order the helper expects, companyId first, and adds no
     * filtering of its own.
     */
    fun getUserActivatedSubscriberAccounts(
        subscriberInfoList: List<SubscriberDataAccount>,
        companyId : String
    ): List<SubscriberDataAccount> {
        return SubscriberUtils.getUserActivatedSubscriberAccounts(companyId, subscriberInfoList)
    }

    fun getSelectedPaymentMethodFromBundle(bundle: Bundle?): String? {
        return bundle?.getString("selectedPaymentMethod")
    }

    /**
     * The "subscriberInfoList" extra must hold a JSON array; a missing bundle or a missing key
     * gives an empty list instead of null.
     */
    fun getSubscriberInfoListFromBundle(bundle: Bundle?): List<SubscriberDataAccount> {
        return bundle?.getString("subscriberInfoList")?.let {
            Gson().fromJson(
                it,
                object : TypeToken<List<SubscriberDataAccount>>() {}.type
            )
        } ?: arrayListOf()
    }

    /**
     * Returns null when the bundle or the "selectedCreditCard" key is missing; otherwise the JSON
     * string is decoded into a CreditCardInfo.
     */
    fun getSelectedCreditCard(bundle: Bundle?): CreditCardInfo? {
        val creditCardInfo = bundle?.getString("selectedCreditCard")
        return creditCardInfo?.let {
            JSONUtils.fromJson<CreditCardInfo>(it)
        }
    }

    fun getSelectedPayPal(bundle: Bundle?): PayPalInfo? {
        val payPalInfo = bundle?.getString("selectedPayPal")
        return payPalInfo?.let {
            JSONUtils.fromJson<PayPalInfo>(it)
        }
    }

    fun getSelectedSubscriber(bundle: Bundle?): SubscriberDataAccount? {
        val subscriberDataAccount = bundle?.getString("selectedSubscriber")
        return subscriberDataAccount?.let {
            JSONUtils.fromJson<SubscriberDataAccount>(it)
        }
    }

    /**
     * Unlike getSubscriberInfoListFromBundle, this has no empty-list fallback: Gson returns null
     * for a null JSON string, so a missing "paymentMethods" key gives null.
     */
    fun getSupportedPaymentMethodsFromBundle(bundle: Bundle?): List<PaymentMethod>? {
        val paymentMethods = bundle?.getString("paymentMethods")
        return Gson().fromJson(paymentMethods, object : TypeToken<List<PaymentMethod>>() {}.type)
    }

    fun isCashSupported(paymentMethods: List<PaymentMethod>): Boolean {
        return paymentMethods.any {
            (it.name == PaymentType.CASH.type) &&
                    it.isSupportedByApplication &&
                    it.isSupportedByCompany
        }
    }

    /**
     * Only the company flag is checked here; isSupportedByApplication is ignored for credit in
     * taxi, unlike the other four checks.
     */
    fun isCreditInTaxiSupported(paymentMethods: List<PaymentMethod>): Boolean {
        return paymentMethods.any {
            (it.name == PaymentType.CREDIT_IN_TAXI.type) &&
                    it.isSupportedByCompany
        }
    }

    fun isCreditCardSupported(paymentMethods: List<PaymentMethod>): Boolean {
        return paymentMethods.any {
            (it.name == PaymentType.CREDIT_CARD.type) &&
                    it.isSupportedByApplication &&
                    it.isSupportedByCompany
        }
    }

    fun isPayPalSupported(paymentMethods: List<PaymentMethod>): Boolean {
        return paymentMethods.any {
            (it.name == PaymentType.PAY_PAL.type) &&
                    it.isSupportedByApplication &&
                    it.isSupportedByCompany
        }
    }

    fun isSubscriberSupported(paymentMethods: List<PaymentMethod>): Boolean {
        return paymentMethods.any {
            (it.name == PaymentType.SUBSCRIBER.type) &&
                    it.isSupportedByApplication &&
                    it.isSupportedByCompany
        }
    }

    /**
     * Drops every entry equal to the cash type and keeps the order of the rest; a list with only
     * cash becomes empty.
     */
    fun filterPaymentMethods(
        paymentMethods: List<String>
    ): List<String> {
        return paymentMethods.filter { it != PaymentType.CASH.type }
    }

}
