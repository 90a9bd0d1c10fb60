package es.torsator.pidetaxi.screens.paymentmethods

import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.screens.payments.utils.PaymentType

/**
 * Only the details of the chosen kind are passed; the others stay null.
 */
interface OnPaymentMethodSelection {
    fun onPaymentMethodSelected(
        paymentType: PaymentType,
        creditCardInfo: CreditCardInfo? = null,
        payPalInfo: PayPalInfo? = null,
        subscriberAccount: SubscriberDataAccount? = null
    )

    fun onPaymentBottomSheetDismissed()
}
