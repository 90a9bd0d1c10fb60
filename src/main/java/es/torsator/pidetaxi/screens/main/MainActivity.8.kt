package es.torsator.pidetaxi.screens.main

import android.app.TimePickerDialog
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView

import com.google.android.gms.maps.GoogleMap
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.base.BusinessError
import es.torsator.pidetaxi.customcomponents.dialogs.TaxiDatePicker
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.Promo
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.ZoneConfig
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.dialog.NoteNoAddressDialog
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.AddNumberOfPassengersDialog
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.ActivatePromoDialog
import es.torsator.pidetaxi.screens.main.promodialog.AddPromoDialog
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.payBeforeTracking.PayBeforeTrackingActivity
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.tracking.TrackingActivity
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.CurrencyUtils
import es.torsator.pidetaxi.utils.extensions.getDate
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import java.util.Calendar
import java.util.HashMap

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
        CompaniesContract.View, UserInfoMainContract.View,
        RegisterFCMContract.View, OnPaymentMethodSelection, OnPreferencesSelection, NoteDialogListener,
        LocationCommunicator, OnAddPromoClickListener, OnActivatePromoClickListener, FavoriteContract.View,
        InProgressTripsContract.View, OnFavoriteNameEnteredListener, OnStreetNameEnteredListener,
        OnAddNumberOfPassengersClickListener, OnAddNumberOfPassengersAndBagsClickListener {

    private val TAG: String

    private var tripPaymentMethod:String? = null
    private var tripPaymentLastThreeNumbers:String? = null
    private var tripPaymentCardBrand:String? = null
    private var tripUserPayPalEmail:String? = null
    private var tripPickupAddress:Address? = null
    private var tripDestinationAddress:Address? = null

    private var company: Company? = null
    private var subscriberInfo: SubscriberDataAccount? = null
    private var promo: Promo? = null
    private var zoneConfig: ZoneConfig? = null
    private var isTripPrepaid:Boolean? = null
    internal var scheduleTimeMilliseconds: Long? = null
    private var map: GoogleMap? = null
    private var paymentMethods: List<PaymentMethod>? = null

    private var pickUpNote: String? = null
    internal var isScheduledTrip: Boolean = false
    private var isPickUpConfirmed: Boolean = false
    private var tripNumberOfPassengers: Int = 0

    override fun onCreateTripSuccess(tripId: String) {
        hideBackButton()
        // zoneConfig and its paymentMethods must both be set before a trip is created, or the !!
        // throws. Among credit card methods, the last "fixedPrice" entry seen decides
        // isTripPrepaid. If there is no such entry, the flag keeps whatever value it already had.
        zoneConfig?.paymentMethods!!.forEach { method ->
            if (method.code == PaymentType.CREDIT_CARD.type) {
                method.agreedPriceTypes.forEach { agreedPriceType ->
                    if (agreedPriceType.name == "fixedPrice") {
                        if (agreedPriceType.paymentTime == "prePayment") {
                            isTripPrepaid = true
                        } else {
                            isTripPrepaid = false
                        }
                    }
                }
            }
        }
        Log.d(TAG, ">> isTripPrepaid -> $isTripPrepaid")
        Log.d(TAG, ">> tripPaymentMethod -> $tripPaymentMethod")
        val rbFixedPrice = findViewById<AppCompatRadioButton>(R.id.rbFixedPrice)
        // Prepayment is shown only when the fixed price option is checked, the chosen method is a
        // credit card and the zone marks fixed price as "prePayment". Otherwise an immediate trip
        // opens tracking, and a scheduled trip only shows a confirmation message.
        if (rbFixedPrice.isChecked && tripPaymentMethod == PaymentType.CREDIT_CARD.type && isTripPrepaid == true) {
            val paymentParams = HashMap<String, String>()
                    .apply {
                        put("tripId", tripId)
                        // Gson turns a null company into the string "null", so this key is always
                        // present.
                        put("company", Gson().toJson(company))
                        // The destination is optional and is left out of the extras when absent.
                        // The pickup address below is always added.
                        tripDestinationAddress?.let { put("destinationAddress", Gson().toJson(tripDestinationAddress)) }
                        tripPaymentMethod?.let { put("paymentMethod",  it) }
                        tripPaymentLastThreeNumbers?.let { put("paymentLastThreeNumbers", it) }
                        tripPaymentCardBrand?.let { put("cardBrand", it) }
                        tripUserPayPalEmail?.let { put("payPalEmail", it) }
                        subscriberInfo?.subscriberName?.let { put("subscriberName", it) }
                        // The key and the value are the same literal string here and in
                        // navigateToTrackingScreen.
                        put("comingFromScreen", "comingFromScreen")
                        put("pickupAddress", Gson().toJson(tripPickupAddress))
                    }
            navigateToWithIntentExtras(PayBeforeTrackingActivity::class.java, paymentParams)
        } else if (!isScheduledTrip) {
            navigateToTrackingScreen(tripId)
        } else {
            showMessage(R.string.msg_scheduled_trip_booked_successfully)
        }
        // This runs only after the extras map is built, so the trip values are already copied into
        // JSON strings before the screen is reset.
        resetAllWithCurrentLocation()

        // The button is made clickable again on both success and error, so the user can book
        // another trip.
        val btnRideNow = findViewById<AppCompatButton>(R.id.btnRideNow)
        btnRideNow.isClickable = true
    }

    private fun triggerMethodTripNotConfirmedAndReset() {
        triggerMethodTripNotConfirmed()
        resetAllWithCurrentLocation()
    }

    private fun triggerMethodTripNotConfirmed(){
        AnalyticsUtils.addEventToAnalytics(
                FirebaseAnalytics.getInstance(this),
                FirebaseAnalyticsMethodValue.DIDNT_CONFIRM_TRIP_BUTTON.value,
                FirebaseAnalyticsEventKey.EVENT_TRIP_NOT_CONFIRMED.key
        )
    }

    private fun resetAllWithCurrentLocation() {
        resetAll()
        getMapFragment().getMyLocation()
        getMapFragment().onMapIdle()
    }

    override fun onCreateTripError(businessError: BusinessError) {
        // A missing error code passes a null message to showError.
        val errorMsg = businessError.errorCode?.let { BusinessError.getErrorMessage(it) }
        showError(errorMsg)

        val btnRideNow = findViewById<AppCompatButton>(R.id.btnRideNow)
        btnRideNow.isClickable = true
    }

    override fun onNoteAdded(note: String) {
        // An empty note is rejected, and any note set earlier stays in place.
        if (note.isNotEmpty()) {
            pickUpNote = note
        } else {
            showMessage(R.string.msg_remarks_could_not_be_empty)
        }
    }

    private fun navigateToTrackingScreen(tripId: String) {
        val trackingParams = HashMap<String, String>()
                .apply {
                    put("tripId", tripId)
                    put("company", Gson().toJson(company))
                    tripDestinationAddress?.let { put("destinationAddress", Gson().toJson(tripDestinationAddress)) }
                    tripPaymentMethod?.let { put("paymentMethod", it) }
                    tripPaymentLastThreeNumbers?.let { put("paymentLastThreeNumbers", it) }
                    tripPaymentCardBrand?.let { put("cardBrand", it) }
                    tripUserPayPalEmail?.let { put("payPalEmail", it) }
                    subscriberInfo?.subscriberName?.let { put("subscriberName", it) }
                    put("comingFromScreen", "comingFromScreen")
                    put("pickupAddress", Gson().toJson(tripPickupAddress))
                }
        navigateToWithIntentExtras(TrackingActivity::class.java, trackingParams)
    }

    private fun showDateTimePicker() {
        val currentDate = Calendar.getInstance()
        // currentDate and date start as two separate instances. The listener receives both, so it
        // can change date while keeping currentDate as the reference.
        val date = Calendar.getInstance()
        TaxiDatePicker().apply {
            setListener(DateSetListener(
                    this@MainActivity, currentDate, date))
        }.show(supportFragmentManager, TaxiDatePicker::class.java.name)
    }

    fun openTimePicker(date: Calendar) {
        val calendar = Calendar.getInstance()
        // This updates only the hour and minute. Seconds and milliseconds stay as they were in
        // date.
        val timePickerDialogListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            val hour = hourOfDay
            val min = minute
            date[Calendar.HOUR_OF_DAY] = hour
            date[Calendar.MINUTE] = min

            val dateInMilliseconds = date.timeInMillis
            val currentDateIntMilliseconds = Calendar.getInstance().timeInMillis
            // The chosen moment must be strictly more than 5 minutes and strictly less than 30
            // days after the current time. For example, choosing 14:03 at 14:00 gives about 180000
            // ms, which is below 300000, so the error dialog appears.
            if (dateInMilliseconds - currentDateIntMilliseconds < MAXIMUM_SCHEDULED_TRIP_TIME && dateInMilliseconds - Calendar.getInstance().timeInMillis > MINIMUM_SCHEDULED_TRIP_TIME
            ) {
                isScheduledTrip = true
                scheduleTimeMilliseconds = dateInMilliseconds
                showScheduledViews()
                hideRideNowView()

                val tvScheduleTime = findViewById<TextView>(R.id.tvScheduleTime)
                // This shows the full date and the 24-hour time, for example "05 March 2024
                // 14:30". The picker below still uses a 12-hour clock.
                tvScheduleTime.text = date.timeInMillis.getDate("dd MMMM yyyy   HH:mm")
            } else {
                showScheduleDateErrorDialog()
            }
        }

        // The picker opens at the current hour and minute. The false argument turns off 24-hour
        // mode.
        TimePickerDialog(this, timePickerDialogListener,
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE], false).show()
    }

    private fun showScheduleDateNotWithinPromoErrorDialog() {
        val msg = getString(R.string.msg_schedule_within_promo)
        showDialogWithAction(msg, object : ConfirmationDialogListener {
            override fun onClick() {
                // Both schedule error dialogs restart from the date picker, so the user has to
                // pick both date and time again.
                showDateTimePicker()
            }
        })
    }

    internal fun showScheduleDateErrorDialog() {
        val msg = getString(R.string.msg_schedule_within_range)
        showDialogWithAction(msg, object : ConfirmationDialogListener {
            override fun onClick() {
                showDateTimePicker()
            }
        })
    }

    private fun showNoteDialog() {
        NoteNoAddressDialog(this, this).show()
    }

    private fun showAddPromoDialog() {
        // This needs company to be set and to have at least one promo, and it always offers the
        // first one.
        AddPromoDialog(this, this, company!!.promos!![0]).show()
    }

    private fun showAddNumberOfPassengersDialog() {
        AddNumberOfPassengersDialog(this, this, tripNumberOfPassengers).show()
    }

    private fun showActivatePromoDialog() {
        // A "percentage" discount is shown as, for example, "10%". Any other type gets the
        // company's currency symbol appended, as in "10€" for a euro company.
        val promoMsg =
                when(promo?.discountType) {
                    "percentage" ->
                        String.format(getString(R.string.format_activate_promo_message),
                                company?.name, "${promo?.discountValue}%")
                    else ->
                        String.format(getString(R.string.format_activate_promo_message),
                                company?.name, "${promo?.discountValue}${CurrencyUtils.checkAndGetCurrencySymbol(company?.currency, this)}")
                }
        ActivatePromoDialog(this, this, promoMsg).show()
    }

    private fun pickupLocationNotConfirmed() {
        enableDraggingMap()
        isPickUpConfirmed = false
        // The passenger count goes back to 1 here, even though the field starts at 0.
        tripNumberOfPassengers = 1

        val tvNumberOfPassengers = findViewById<TextView>(R.id.tvNumberOfPassengers)
        tvNumberOfPassengers.text = tripNumberOfPassengers.toString()

        val btnRideNow = findViewById<AppCompatButton>(R.id.btnRideNow)
        btnRideNow.setText(R.string.btn_confirm_pickup)
        findViewById<CardView>(R.id.cvTripEstimate).gone()
        findViewById<ImageView>(R.id.ivCalender).gone()
        findViewById<CardView>(R.id.cvOptions).gone()
        findViewById<CardView>(R.id.cvDestination).gone()
        findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags).gone()
        findViewById<RelativeLayout>(R.id.rlDestinationLocation).gone()
        updateUIToDefault()

        val bLocation = findViewById<CardView>(R.id.bLocation)
        bLocation.visible()
    }
    
    companion object {
        // A scheduled trip must be more than 5 minutes and less than 30 days ahead.
        private const val MINIMUM_SCHEDULED_TRIP_TIME = 300000L
        /**
         * 30 days × 86,400,000 ms = 2,592,000,000 ms; the minimum is 5 × 60,000 = 300,000 ms.
         */
        private const val MAXIMUM_SCHEDULED_TRIP_TIME = 2592000000L
    }

}
