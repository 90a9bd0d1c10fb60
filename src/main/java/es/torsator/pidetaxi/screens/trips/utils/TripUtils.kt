/*
 * Helpers that fill trip, tracking and payment views and format arrival times. updateTripInfo
 * fills a row from a Trip through AddressUtils, DateUtils, TripStatus and updatePaymentMethod. The
 * payment helpers choose text and icons through PaymentUtils. The two getArrivalDuration overloads
 * turn millisecond differences into hour-and-minute text.
 */
package es.torsator.pidetaxi.screens.trips.utils

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.TrackingInfo
import es.torsator.pidetaxi.entities.Trip
import es.torsator.pidetaxi.entities.TripDetails
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.tracking.utils.AddressUtils
import es.torsator.pidetaxi.utils.DateUtils
import es.torsator.pidetaxi.utils.TimeUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible

import java.util.Calendar

object TripUtils {

    /**
     * pickupAddress and bookingDate must be non-null, or the !! operator throws. Without a payment
     * method, the payment text is left as it is.
     */
    fun updateTripInfo(itemView: View, trip: Trip, context: Context) {
        itemView.findViewById<PideTaxiTextView>(R.id.pickupAddressTv).text = AddressUtils.getFormattedAddress(trip.pickupAddress!!)

        // When there is no destination, the field keeps whatever text it had before, which could
        // come from a previously bound row if the view is reused.
        trip.destinationAddress?.let { destinationAddress ->
            itemView.findViewById<PideTaxiTextView>(R.id.destinationAddressTv).text = AddressUtils.getFormattedAddress(destinationAddress)
        }

        itemView.findViewById<PideTaxiTextView>(R.id.dateTv).text = DateUtils.longToString(trip.bookingDate!!.toLong(), context)
        // A null status sets the text to null. Any other status is looked up through
        // TripStatus.getStringResValue.
        itemView.findViewById<PideTaxiTextView>(R.id.statusTv).text = trip.status?.toInt()?.let { itemView.context.getString(getTripStatusValue(it)) }
        trip.paymentMethod?.let { updatePaymentMethod(itemView.findViewById<PideTaxiTextView>(R.id.paymentMethodTv), it, trip.paymentId) }
    }

    fun updateTrackingInfo(itemView: View, trackingInfo: TrackingInfo, context: Context) {
        // pickupAddress must be non-null, or !! throws.
        itemView.findViewById<PideTaxiTextView>(R.id.pickupAddressTv).text = AddressUtils.getFormattedAddress(trackingInfo.pickupAddress!!)

        trackingInfo.destinationAddress?.let { destinationAddress ->
            itemView.findViewById<PideTaxiTextView>(R.id.destinationAddressTv).text = AddressUtils.getFormattedAddress(destinationAddress)
        }
    }

    fun updateCancelButton(cancelLayout: LinearLayout?, trip: Trip) {
        val status = trip.status
        // Greater-than means TAXI_ARRIVED (400) is still cancellable, while ON_BOARD (600) or
        // FINALIZED (955) is hidden. A null status leaves the button visible.
        if(status != null && status > TripStatus.TAXI_ARRIVED.status)
            cancelLayout?.gone() // Not cancelable
        else
            cancelLayout?.visible() // Cancelable
    }

    fun updatePaymentMethod(textView: TextView, paymentMethod: String, paymentId: String? = "") {
        // Payment types with no branch here leave the text unchanged.
        when (paymentMethod) {
            PaymentType.CASH.type -> textView.setText(PaymentUtils.getPaymentTextResId(PaymentType.CASH.type))
            PaymentType.CREDIT_IN_TAXI.type -> textView.setText(PaymentUtils.getPaymentTextResId(PaymentType.CREDIT_IN_TAXI.type))
            PaymentType.CREDIT_CARD.type -> {
                // A credit card without a paymentId leaves the previous text in place.
                if(paymentId != null && paymentId.isNotEmpty()) {
                    val creditCardInfo = PaymentUtils.getCreditCardInfo(paymentId)
                    textView.setText(String.format(PideTaxiApp.context.getString(R.string.format_payment_method_cc_with_name), creditCardInfo?.data?.cardNumberLastThreeDigits))
                }
            }
            PaymentType.PAY_PAL.type -> textView.setText(PaymentUtils.getPaymentTextResId(PaymentType.PAY_PAL.type))
            PaymentType.SUBSCRIBER.type -> textView.setText(PaymentUtils.getPaymentTextResId(PaymentType.SUBSCRIBER.type))
        }
    }

    fun updatePaymentMethodIcon(imageView: ImageView, paymentMethod: String, paymentId: String? = "") {
        // The generic icon for the payment method is set first. For a card with a known brand, it
        // is then replaced.
        imageView.setImageResource(PaymentUtils.getPaymentIconResId(paymentMethod))
        if(paymentMethod == PaymentType.CREDIT_CARD.type && paymentId != null && paymentId.isNotEmpty()) {
            val cardBrand: String = PaymentUtils.getCardBrand(paymentId)
            if(cardBrand.isNotEmpty()) {
                // Spaces are removed before the lookup, so "American Express" becomes
                // "AmericanExpress".
                imageView.setImageResource(PaymentUtils.getCardBrandResId(cardBrand.replace(" ","")))
            }
        }
    }

    fun getTripStatusValue(status: Int) = TripStatus.getStringResValue(status)

    fun getArrivalDuration(tripDetails: TripDetails): String {
        // A null eta makes !! throw. Both values are epoch milliseconds.
        val duration: Long = tripDetails.eta?.toLong()!! - tripDetails.pickupDate.toLong()
        // Integer division truncates, so 5,400,000 ms gives 90 minutes, shown as "1 hrs 30 min",
        // and 59,999 ms gives "0 min".
        val minutes: Int = (duration / (1000 * 60)).toInt()
        // A negative duration (an eta in the past) always takes this branch and produces text such
        // as "-3 min".
        return if (minutes >= 60) {
            val hours = minutes / 60
            "${hours} hrs ${minutes % 60} min"
        } else {
            "$minutes min"
        }
    }

    fun updateETA(textView: TextView, timeInSeconds: Int, distance: String) {
        // update distance & eta info
        textView.text = String.format(
                PideTaxiApp.context.getString(R.string.format_distance_eta),
                distance, TimeUtils.convertTimeInSecsToMinutes(timeInSeconds))
    }

    fun getArrivalDuration(eta: Long): String {
        // The duration is measured from the device clock, so the result changes between calls and
        // depends on the device time being correct.
        val currentTime = Calendar.getInstance().timeInMillis
        val duration: Long = eta - currentTime
        // Logs at debug level on every call.
        Log.println(Log.DEBUG, "TRIPUTILS", "eta: $eta |currentTime: $currentTime | duration: $duration")
        val minutes: Int = (duration / (1000 * 60)).toInt()
        return if (minutes >= 60) {
            val hours = minutes / 60
            "${hours} hrs ${minutes % 60} min"
        } else {
            "$minutes min"
        }
    }
}
