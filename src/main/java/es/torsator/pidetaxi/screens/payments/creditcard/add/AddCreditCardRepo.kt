/*
 * Registers a card with the PayTPV SDK and then stores a summary of it with the app's own payment
 * backend. connectWithPTPV configures the PTPVApiClient with the merchant credentials, adds the
 * card as a PayTPV user, fetches that user's card details and builds a CreditCardInfo. It then
 * hands that object to addPayment, which sends it through PaymentApiManager via loadNetwork. Each
 * step starts only inside the previous step's success callback, and every outcome goes to the one
 * ResultListener passed in. Failures in either PayTPV step become a BusinessError in
 * returnAddUserError.
 */
package es.torsator.pidetaxi.screens.payments.creditcard.add

import com.paytpv.androidsdk.Interfaces.PTPVCallbacks
import com.paytpv.androidsdk.Model.Basic.PTPVCard
import com.paytpv.androidsdk.Model.Basic.PTPVConfiguration
import com.paytpv.androidsdk.Model.Basic.PTPVError
import com.paytpv.androidsdk.Model.PTPVRequests.User.PTPVAddUser
import com.paytpv.androidsdk.Model.PTPVRequests.User.PTPVInfoUser
import com.paytpv.androidsdk.PTPVApiClient

import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.base.ResponseCallback
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.CreditCardData
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.manager.PaymentApiManager
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.utils.ErrorCode

/**
 * Add credit card repository.
 */
class AddCreditCardRepo : BaseRepo() {

    fun addPayment(
        creditCardInfo: CreditCardInfo,
        resultListener: ResultListener<CreditCardInfo>
    ) {
        loadNetwork(
            PaymentApiManager.addPayment(creditCardInfo),
            object : ResponseCallback<ResponseEntity<CreditCardInfo>>() {
                // If the response has a null entity, the listener gets neither onSuccess nor
                // onError.
                override fun onSuccess(data: ResponseEntity<CreditCardInfo>) {
                    data.entity?.let { entity -> resultListener.onSuccess(entity) }
                }

                override fun onFailed(businessError: BusinessError) {
                    resultListener.onError(businessError)
                }
            })
    }

    /**
     * expiryDate must be in MM/YY form, because the character at index 2 is removed before the
     * date is sent to PayTPV. With fewer than three characters, deleteCharAt throws. The original
     * value, slash included, is still what gets stored as expirationDate.
     */
    fun connectWithPTPV(
        userName: String,
        ccNumber: String,
        cvv: String,
        expiryDate: String,
        merchantCode: String,
        terminal: String,
        password: String,
        resultListener: ResultListener<CreditCardInfo>
    ) {
        // Borramos el / de "05/22" para enviar "0522"
        val trimmedExpiryDate = StringBuilder(expiryDate).deleteCharAt(2).toString()

        val ptpvCard = PTPVCard(
            ccNumber,
            trimmedExpiryDate,
            cvv
        )

        val ptpvApiClient = PTPVApiClient.getInstance(PideTaxiApp.context)
        val ptpvConfiguration = PTPVConfiguration.PTPVConfigurationBuilder(
            merchantCode,
            terminal,
            password
        ).setJetId("").build()

        // The configuration is set on the client before addUser, so the request carries these
        // merchant code, terminal and password values.
        ptpvApiClient.setConfiguration(ptpvConfiguration)
        ptpvApiClient.addUser(
            ptpvCard,
            object : PTPVCallbacks.AddUserResponse {
                override fun returnAddUserResponse(addUserResponse: PTPVAddUser?) {
                    // The added user, possibly null, is the one whose card details are looked up.
                    ptpvApiClient.infoUser(addUserResponse, object : PTPVCallbacks.InfoUserResponse {
                        override fun returnInfoUserResponse(infoUserResponse: PTPVInfoUser?) {

                            val creditCardData = CreditCardData()

                            // Datos del usuario en PayTPV
                            creditCardData.userId = addUserResponse?.userId
                            creditCardData.userToken = addUserResponse?.userToken

                            // Datos de la tarjeta
                            creditCardData.cardBrand = infoUserResponse?.cardBrand
                            creditCardData.cardType = infoUserResponse?.cardBrand
                            creditCardData.cardCountry = infoUserResponse?.cardIso
                            creditCardData.expirationDate = expiryDate
                            // Keeps only the last three characters of the card number that PayTPV
                            // returns. For example, a number ending in 1234 gives 234.
                            creditCardData.cardNumberLastThreeDigits =
                                infoUserResponse?.number?.substring(infoUserResponse.number.length - 3)

                            // Armamos el objeto de CreditCardInfo y llamamos a PideTaxi para
                            // guardar la info de las tarjetas
                            val creditCardInfo = CreditCardInfo()
                            creditCardInfo.name = userName
                            creditCardInfo.type = PaymentType.CREDIT_CARD.type
                            creditCardInfo.data = creditCardData

                            addPayment(creditCardInfo, resultListener)
                        }

                        // A failure in infoUser reuses the add-user error handling, so both PayTPV
                        // steps report errors in the same way.
                        override fun returnInfoUserError(error: PTPVError?) = returnAddUserError(error)
                    })
                }

                override fun returnAddUserError(error: PTPVError?) {
                    val businessError = BusinessError()
                    // PayTPV's error text is parsed as an integer code. A missing error, or text
                    // that is not a number such as "abc", gives null. That null falls back to
                    // ERROR_ADD_CREDIT_CARD below, so the non-null assertion used when building
                    // the message always holds.
                    businessError.errorCode = error?.error?.toIntOrNull()

                    if (businessError.errorCode == null) {
                        businessError.errorCode = ErrorCode.ERROR_ADD_CREDIT_CARD // Unknown error
                    }

                    // getErrorMessage gives a string resource id. It is resolved here with the
                    // application context, so the listener receives readable text in errorMessage.
                    businessError.errorMessage = PideTaxiApp.context.getString(
                        BusinessError.getErrorMessage(businessError.errorCode!!))

                    // Devolvemos el error a la vista con el businessError armado
                    resultListener.onError(businessError)
                }
            })
    }
}
