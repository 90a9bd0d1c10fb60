package es.torsator.pidetaxi.screens.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.Company
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.PaymentMethod
import es.torsator.pidetaxi.entities.PaymentMethods
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.entities.PriceTypeEstimateResponse
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.entities.ZoneConfig
import es.torsator.pidetaxi.firebase.registerpush.RegisterFCMContract
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.userinfo.UserInfoMainContract
import es.torsator.pidetaxi.screens.location.LocationCommunicator
import es.torsator.pidetaxi.screens.main.dialog.NoteDialogListener
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.AddNumberOfPassengersAndBagsDialog
import es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog.OnAddNumberOfPassengersAndBagsClickListener
import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnActivatePromoClickListener
import es.torsator.pidetaxi.screens.main.promodialog.OnAddPromoClickListener
import es.torsator.pidetaxi.screens.paymentmethods.OnPaymentMethodSelection
import es.torsator.pidetaxi.screens.paymentmethods.PaymentMethodBottomSheet
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.preferences.OnPreferencesSelection
import es.torsator.pidetaxi.screens.preferences.PreferencesBottomSheet
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import es.torsator.pidetaxi.screens.trips.listing.inprogress.InProgressTripsContract
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
    CompaniesContract.View, UserInfoMainContract.View, RegisterFCMContract.View,
    OnPaymentMethodSelection, OnPreferencesSelection, NoteDialogListener, LocationCommunicator,
    OnAddPromoClickListener, OnActivatePromoClickListener, FavoriteContract.View,
    InProgressTripsContract.View, OnFavoriteNameEnteredListener, OnStreetNameEnteredListener,
    OnAddNumberOfPassengersClickListener, OnAddNumberOfPassengersAndBagsClickListener {

    private var company: Company? = null
    private var selectedSubscriberAccount: SubscriberDataAccount? = null
    private var selectedCreditCard: CreditCardInfo? = null
    private var selectedPayPalAccount: PayPalInfo? = null
    private var selectedVehiclePreferences: List<Preference>? = null
    private var vehiclePreferences: List<Preference>? = null
    private var paymentMethods: List<PaymentMethod>? = null
    private var pickUpNote: String? = null
    private var subscriberInfo: SubscriberDataAccount? = null
    private var favoriteSelected: FavoritePlace? = null
    private var googlePickupLocationIsPopularPlace = false
    private var tripPaymentMethod: String? = null
    private var tripNumberOfPassengers = 0
    private var tripNumberOfBags: Int? = null
    private var tripPickupAddress: Address? = null
    private var companyId: String? = null
    private var paymentBottomSheetWasShown = false
    private var paymentMethodBottomSheet: PaymentMethodBottomSheet? = null
    private var zoneConfig: ZoneConfig? = null
    private var hasCalculator: Boolean? = null
    var priceTypeEstimateResponse: MutableMap<PaymentMethods, PriceTypeEstimateResponse> = mutableMapOf()

    fun initiateFixedPriceCall() {
        updatePromoLayout()
        if (paymentMethodSupportFixedPrice()) {
            checkIfFixedPriceConditionsAreMet()
        } else {
            // The selected payment method cannot use a fixed price, so the screen falls back to
            // the taximeter option before explaining which methods can.
            findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).isChecked = true
            showPaymentsSupportedByFixedPriceDialog()
        }
    }

    private fun checkIfFixedPriceConditionsAreMet() {
        // Zero passengers means no count has been entered yet. No estimate is requested until the
        // dialog supplies one.
        if (tripNumberOfPassengers == 0) {
            showAddNumberOfPassengersDialog()
        } else {
            // Bags are checked before passengers. Either flag shows the same combined layout.
            if (zoneConfig?.isBagsMandatory == true) {
                showViewWithAnimation(findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags))
            } else if (zoneConfig?.isPassengersMandatory == true) {
                showViewWithAnimation(findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags))
            }
            // Cached estimates are reused. Only an empty map triggers a new request, so anything
            // that changes the trip must clear the map to force a fresh estimate.
            if (priceTypeEstimateResponse.isEmpty()) {
                priceTypeEstimate(null)
            } else {
                updatePriceTypeEstimate()
            }
        }
    }

    private fun showPaymentsSupportedByFixedPriceDialog() {
        val message =
            getString(R.string.msg_fixed_price_only_works_with) + getPaymentMethodSupportingFixedPrice()
        // The dialog only informs the user; confirming takes no action.
        showDialogWithAction(message, object : ConfirmationDialogListener {
            override fun onConfirm() {
            }
        })
    }

    private fun showAddNumberOfPassengersAndBagsDialog(
        bagsMandatory: Boolean?,
        passengersMandatory: Boolean?
    ) {
        AddNumberOfPassengersAndBagsDialog(
            this,
            this,
            bagsMandatory!!,
            passengersMandatory!!,
            tripNumberOfBags,
            tripNumberOfPassengers
        ).show()
        // The summary rows open only for the mandatory fields. Rows already shown are not hidden
        // here.
        if (bagsMandatory) {
            findViewById<RelativeLayout>(R.id.layoutvBagsNumber).visible()
        }
        if (passengersMandatory) {
            findViewById<RelativeLayout>(R.id.layoutvPassengersNumber).visible()
        }
    }

    private fun showScheduledTripFailed() {
        val message =
            getString(R.string.notification_scheduled_trip_booked_failed).format()
        showDialogWithAction(message, object : ConfirmationDialogListener {
            override fun onConfirm() {
            }
        })
    }

    fun getPaymentMethodSupportingFixedPrice(): String {
        var paymentMethodNames = ""
        company?.paymentMethods?.forEach { paymentMethod ->
            if (paymentMethod.allowAgreedPrice) {
                paymentMethodNames += "${getString(PaymentUtils.getPaymentTextResId(paymentMethod.name))},"
            }
        }

        // Strips the trailing separator, so "A,B," becomes "A,B". The result is empty when there
        // is no company or no method allows an agreed price. Names are joined with a bare comma
        // and no space.
        if (paymentMethodNames.isNotEmpty() && paymentMethodNames[paymentMethodNames.length - 1] == ',') { // Aquí se elimina la última coma
            paymentMethodNames = paymentMethodNames.substring(0, paymentMethodNames.length - 1)
        }

        return paymentMethodNames
    }

    fun paymentMethodSupportFixedPrice(): Boolean {
        company?.paymentMethods?.forEach { paymentMethod ->
            if (paymentMethod.allowAgreedPrice && tripPaymentMethod == paymentMethod.name) {
                return true
            }
        }

        return false
    }

    private fun resetAll() {
        clearAllData()
        initDefaultPaymentMethod()
        enablePaymentOptionsButtons(false)
        updateUIToDefault()
        clearDestination()
        reinitiateRadar()
        pickupLocationNotConfirmed()
        getMapFragment().showDraggingLayout()
        getMapFragment().removeMyLocationMarker()
        getMapFragment().removeDestinationMarker()
        hideBackButton()
        hideCallButton()
        // Cleared last, so the next pickup starts without the popular-place state of the previous
        // one.
        googlePickupLocationIsPopularPlace = false
    }

    private fun hideCallButton() {
        findViewById<RelativeLayout>(R.id.rlCallButton).gone()
    }

    private fun navigateToSearchScreen(address: String, requestCode: Int) {
        val bundle = Bundle()
        bundle.putString("companyId", companyId)
        bundle.putString("address", address)
        // The pickup location is sent as JSON only when one is known. Otherwise the key is absent
        // from the bundle.
        tripPickupAddress?.location?.let { location ->
            bundle.putString("locationForPOI", Gson().toJson(location, Location::class.java))
        }
        navigateToWithResult(SearchLocationActivity::class.java, bundle, requestCode)
    }

    private fun handlePaymentSelection() {
        findViewById<LinearLayout>(R.id.paymentLayout).setOnClickListener {
            showPaymentMethodBottomSheet()
        }
    }

    override fun onDeleteFavoriteSuccess() {
        // The name is read before favoriteSelected is cleared below. With no favorite, the label
        // is set to null and shows empty.
        val popularPlaceName = favoriteSelected?.address?.let { getPopularPlaceName(it) }
        findViewById<TextView>(R.id.tvCurrentLocation).text = popularPlaceName
        favoriteSelected = null
        findViewById<ImageView>(R.id.ivRemoveFromFavorite).gone()
        findViewById<ImageView>(R.id.ivAddToFavorite).visible()
    }

    private fun showPaymentMethodBottomSheet() {
        // Each current selection is passed as JSON, or as null when nothing has been chosen of
        // that kind.
        val selectedCreditCardJson = selectedCreditCard?.let { Gson().toJson(it) }
        val selectedPayPalAccountJson = selectedPayPalAccount?.let { Gson().toJson(it) }
        val selectedSubscriberAccountJson = selectedSubscriberAccount?.let { Gson().toJson(it) }
        // The TypeToken keeps the element type as PaymentMethod when the list is serialized.
        val paymentMethodsJson =
            Gson().toJson(paymentMethods, object : TypeToken<List<PaymentMethod>>() {}.type)
        val subscriberInfoJson = company?.subscriberInfo?.let { Gson().toJson(it) }
        paymentMethodBottomSheet = PaymentMethodBottomSheet.newInstance(
            paymentMethodsJson,
            tripPaymentMethod,
            selectedCreditCardJson,
            selectedPayPalAccountJson,
            selectedSubscriberAccountJson,
            subscriberInfoJson,
            companyId
        )
        paymentMethodBottomSheet?.show(supportFragmentManager, "")
        // Set only after the sheet has been shown, recording that the user was offered the choice.
        paymentBottomSheetWasShown = true
    }

    private fun handleOptionsSelection() {
        findViewById<Button>(R.id.tvOptions).setOnClickListener {
            val vehiclePreferencesStringType =
                Gson().toJson(vehiclePreferences, object : TypeToken<List<Preference>>() {}.type)
            val selectedVehiclePreferencesStringType =
                selectedVehiclePreferences?.let {
                    Gson().toJson(
                        it,
                        object : TypeToken<List<Preference>>() {}.type
                    )
                }
            PreferencesBottomSheet.newInstance(
                vehiclePreferencesStringType,
                selectedVehiclePreferencesStringType,
                pickUpNote
            )
                .show(supportFragmentManager, "")
        }
    }

    override fun onBackPressed() {
        // A visible back button means a trip is being set up. Back then cancels and resets that
        // setup instead of leaving the screen.
        if (findViewById<CardView>(R.id.cvBackButton).visibility == View.VISIBLE) {
            triggerMethodTripNotConfirmedAndReset()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The back button and side-menu button are kept mutually exclusive; hideBackButton does the
     * reverse.
     */
    private fun showBackButton() {
        findViewById<CardView>(R.id.cvBackButton).visible()
        findViewById<CardView>(R.id.cvSideMenuButton).gone()
    }

    private fun hideBackButton() {
        findViewById<CardView>(R.id.cvSideMenuButton).visible()
        findViewById<CardView>(R.id.cvBackButton).gone()
    }

    private fun showTripCalculator() {
        findViewById<CardView>(R.id.cvTripCalculcatorType).visible()
    }

    private fun hideTripCalculator() {
        findViewById<CardView>(R.id.cvTripCalculcatorType).gone()
        findViewById<LinearLayout>(R.id.layoutNumberOfPassengersAndBags).gone()
        findViewById<CardView>(R.id.cvTripEstimate).gone()
        // Hiding the calculator also resets the price type to taximeter, so no fixed-price choice
        // stays selected while hidden.
        findViewById<AppCompatRadioButton>(R.id.rbTaxiMeter).isChecked = true
    }

    private fun showPriceEstimate() {
        // Only an explicit false collapses column 0. A null hasCalculator is treated like true.
        if (hasCalculator == false) {
            findViewById<TableLayout>(R.id.estimationTabLayout).setColumnCollapsed(0, true)
        } else {
            findViewById<TableLayout>(R.id.estimationTabLayout).setColumnCollapsed(0, false)
        }
    }
}
