package es.torsator.pidetaxi.screens.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.PaymentMethods
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.TaxiMeterEstimateResponse
import es.torsator.pidetaxi.entities.VehicleResponse
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.companies.CompaniesPresenter
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.location.LocationFragment
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.main.radar.RadarLiveData
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.CurrencyUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
        CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View,
        OnPaymentMethodSelection, OnPreferencesSelection, NoteDialogListener,
        LocationCommunicator, OnAddPromoClickListener, OnActivatePromoClickListener,
        FavoriteContract.View, InProgressTripsContract.View,
        OnFavoriteNameEnteredListener, OnStreetNameEnteredListener,
        OnAddNumberOfPassengersClickListener, OnAddNumberOfPassengersAndBagsClickListener {

    // Assigned elsewhere before use; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var mapFragmentDelegate: Lazy<LocationFragment>
    private fun getMapFragment(): LocationFragment = mapFragmentDelegate.value

    private lateinit var radarLiveDataDelegate: Lazy<RadarLiveData>
    private fun getRadarLiveData(): RadarLiveData = radarLiveDataDelegate.value

    private lateinit var mainReceiverDelegate: Lazy<MainActivityReceiver>
    private val mainReceiver: MainActivityReceiver
        get() = mainReceiverDelegate.value

    private lateinit var stopRadarReceiverDelegate: Lazy<StopRadarReceiver>
    private val stopRadarReceiver: StopRadarReceiver
        get() = stopRadarReceiverDelegate.value

    private lateinit var companiesPresenterDelegate: Lazy<CompaniesPresenter>
    private val companiesPresenter: CompaniesPresenter
        get() = companiesPresenterDelegate.value

    private var hasInsertedPassengers: Boolean? = null

    private var tripNumberOfPassengers = 0
    private var tripNumberOfBags: Int? = null
    private var tripRouteId: Int? = null

    private var tripAgreedPrice: Double? = null
    private var tripPaymentMethod: String? = null
    private var tripSubscriberId: String? = null
    private lateinit var priceTypeEstimateResponse: MutableMap<PaymentMethods,
            PriceTypeEstimateResponse>
    private var selectedVehiclePreferences: List<Preference>? = null
    private var subscriberPaymentMethod: String? = null
    private var isAppSubscriberSupported = false
    private var isCompanySubscriberSupported = false
    private var gotAppSettings = false
    private var gotUserInfo = false
    private var taxiMeterEstimateResponse: TaxiMeterEstimateResponse? = null
    private var company: Company? = null
    private var companyId: String? = null

    override fun getContentLayout(): Int = R.layout.activity_main

    override fun onPriceTypeEstimateSuccess(priceTypeEstimateReponse: PriceTypeEstimateResponse) {
        // Saved under the payment method, subscriber and preferences that are selected when the
        // response arrives.
        savePriceTypeEstimate(priceTypeEstimateReponse)
        estimationTabLayout.setColumnCollapsed(0, false)
        tripAgreedPrice = priceTypeEstimateReponse.price
        tripRouteId = priceTypeEstimateReponse.estimatedRouteId

        val currencySymbol = CurrencyUtils.checkAndGetCurrencySymbol(company?.currency, this)

        estimationLabel.setText(R.string.label_fixed_price)
        trip_fare_label.setText(R.string.fixed_price_tv)
        // Uses the default locale, e.g. 12.5 becomes "12.50" or "12,50", followed by the currency
        // symbol.
        tvTripFare.text = "${String.format("%.2f", tripAgreedPrice)} $currencySymbol"
        if(priceTypeEstimateReponse.distance != null) {
            tvTripDistance.text = String.format( getString(R.string.format_distance),
                priceTypeEstimateReponse.distance.toString(), priceTypeEstimateReponse.distanceUnit)
        } else {
            // Cleared explicitly so a distance from an earlier estimate is not left on screen.
            tvTripDistance.text = ""
        }
        if (priceTypeEstimateReponse.eta != null) {
            tvTripETA.text = priceTypeEstimateReponse.eta
        } else {
            tvTripETA.text = ""
        }
        cvTripEstimate.visible()
    }

    private fun checkForUpdatePriceToShow(preferences: List<Preference>) {
        // List equality is structural, so an equal list of preferences does not trigger a new
        // request.
        if (preferences != selectedVehiclePreferences) {
            selectedVehiclePreferences = preferences
            // Only the fixed-price mode depends on preferences; taxi meter estimates are left
            // alone.
            if (rbFixedPrice.isChecked) {
                updatePriceTypeEstimate()
            }
        }
    }

    // The key holds payment method, subscriber and preferences but not passengers or bags, so the
    // whole map is replaced whenever either count changes.
    private fun savePriceTypeEstimate(priceTypeEstimateResponse: PriceTypeEstimateResponse) {
        val paymentMethod = PaymentMethods(
            tripPaymentMethod,
            tripSubscriberId,
            selectedVehiclePreferences)
        this.priceTypeEstimateResponse[paymentMethod] = priceTypeEstimateResponse
    }

    // Looks up a cached fixed-price estimate for the current payment method, subscriber and
    // preferences. When several entries match, the last one wins; if none matches, null is passed
    // on.
    private fun updatePriceTypeEstimate() {
        var priceTypeEstimate: PriceTypeEstimateResponse? = null
        priceTypeEstimateResponse.forEach {
            if (it.key.type == tripPaymentMethod) {
                if (it.key.vehiclesPreference == selectedVehiclePreferences) {
                    // A match also needs a non-null subscriber id equal to the key's description,
                    // so entries saved without a subscriber are never reused here.
                    if (it.key.description == tripSubscriberId && tripSubscriberId != null) {
                        priceTypeEstimate = it.value
                    } else if (tripPaymentMethod == PaymentType.SUBSCRIBER.type) {
                        // This only moves on to the next entry; it does not end the loop.
                        return@forEach
                    }
                }
            }
        }
        priceTypeEstimate(priceTypeEstimate)
    }

    override fun onPriceTypeEstimateFailed() {
        layoutNumberOfPassengersAndBags.gone()
        // Only the fixed-price mode is abandoned. The screen falls back to taxi meter and shows
        // the last taxi meter estimate, or hides the card if there is none.
        if (rbFixedPrice.isChecked) {
            showDialogWithAction(getString(R.string.error_couldnt_proceed_fixed_price),
                object : ConfirmationDialogListener {
                    override fun onClick() { }
                })
            rbTaxiMeter.isChecked = true
            taxiMeterEstimateResponse?.let { onEstimateSuccess(it) } ?: run { cvTripEstimate.gone() }
        }
    }

    override fun onGettingVehiclesSuccess(vehicleResponse: VehicleResponse) {
        companyId = vehicleResponse.companyId
    }

    override fun onGettingVehiclesFailed() {
        // Cleared so a company id from an earlier successful lookup is not reused.
        companyId = null
        clearVehicles()
    }

    private fun checkTaxiOnTheFlyOption(company: VehicleResponse) {
        val taxiOnTheFly = navView.menu.findItem(R.id.navMenuTaxiOnTheFly)
        // Until both user info and app settings have arrived, the menu item keeps whatever
        // visibility it already had.
        if (gotUserInfo && gotAppSettings) {
            taxiOnTheFly.isVisible = subscriberPaymentMethod != null &&
                    isAppSubscriberSupported &&
                    isCompanySubscriberSupported &&
                    company.taxiOnTheFly
        }
    }

    override fun onAddNumberOfPassengersListener(numberOfPassengers: Int) {
        hasInsertedPassengers = true
        tvNumberOfPassengers.text = "$numberOfPassengers"
        tvNumberOfPassengers.hint = ""
        showViewWithAnimation(layoutNumberOfPassengersAndBags)

        if (tripNumberOfPassengers != numberOfPassengers) {
            tripNumberOfPassengers = numberOfPassengers
            // The cached prices were computed for the old passenger count, so they are dropped and
            // the shown estimate is cleared.
            priceTypeEstimateResponse = mutableMapOf()
            priceTypeEstimate(null)
        }
    }

    override fun onAddNumberOfPassengersCancelledListener(numberOfPassengers: Int) {
        // Zero means no count was ever chosen, so fixed price cannot be used and the taxi meter is
        // selected instead.
        if (numberOfPassengers == 0) {
            rbTaxiMeter.isChecked = true
        }
    }

    override fun onAddNumberOfBagsListener(numberOfBags: Int) {
        tvNumberOfBags.text = "$numberOfBags"
        showViewWithAnimation(layoutNumberOfPassengersAndBags)

        if (tripNumberOfBags == null || tripNumberOfBags != numberOfBags) {
            tripNumberOfBags = numberOfBags
            // Bag count is part of the price request too, so a new count invalidates every cached
            // estimate.
            priceTypeEstimateResponse = mutableMapOf()
            priceTypeEstimate(null)
        }
    }

    override fun onAddNumberOfBagsCancelledListener(numberOfBags: Int) { }

    private fun showViewWithAnimation(view: View) {
        view.animation?.cancel()
        view.visible()
        // Clearing the listener stops a fade-out listener still set on this view's animator from
        // hiding the view after it fades in.
        view.animate().alpha(1f)
            .setDuration(300L)
            .setListener(null)
    }

    private fun hideViewWithAnimation(view: View) {
        view.animation?.cancel()
        view.animate().alpha(0f)
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The view is set gone only after the 300 ms fade, so it keeps its space while
                    // fading.
                    view.gone()
                }
            })
    }

    override fun onVersionError(error: String?) {
        showDialogWithAction(error.toString(), object : ConfirmationDialogListener {
            override fun onClick() {
                val appPackageName = packageName
                // The market scheme needs a store app; without one, the web page for the same
                // package is opened.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                hideKeyboard()
                // The screen is closed after the redirect, so the user cannot continue with this
                // version.
                finish()
            }
        })
    }

    inner class StopRadarReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action string must match the one used by the sender exactly.
            if (intent?.action == "es.torsator.pidetaxi.stopRadar") {
                stopRadar()
            }
        }
    }

    inner class MainActivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "es.torsator.pidetaxi.tripScheduledBookedFailed") {
                showScheduledTripFailed()
            }
        }
    }
}
