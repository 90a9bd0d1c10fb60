/*
 * Keeps the attached view in mView from attachView until detachView clears it. Reads the screen's
 * bundle: companyId stays a plain string, while Gson parses pickupAddress, subscriberInfo and
 * subscriberAccount from JSON.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_configurations

import android.os.Bundle

import com.google.gson.Gson

import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.SubscriberDataAccount

class SubscriberConfigurationsPresenter : SubscriberConfigurationsContract.Presenter {

    var mView: SubscriberConfigurationsContract.View? = null

    override fun attachView(view: SubscriberConfigurationsContract.View) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }

    override fun getCompanyIdFromBundle(bundle: Bundle?): String? = bundle?.getString("companyId")

    override fun getPickupAddressFromBundle(bundle: Bundle?): Address? =
        bundle?.getString("pickupAddress")?.let { Gson().fromJson(it, Address::class.java) }

    /**
     * subscriberInfo and subscriberAccount both parse to SubscriberDataAccount; only the bundle
     * key tells them apart, so each caller must use the right key.
     */
    override fun getSubscriberInfoFromBundle(bundle: Bundle?): SubscriberDataAccount? =
        bundle?.getString("subscriberInfo")?.let { Gson().fromJson(it, SubscriberDataAccount::class.java) }

    override fun getSubscriberAccountFromBundle(bundle: Bundle?): SubscriberDataAccount? =
        bundle?.getString("subscriberAccount")?.let { Gson().fromJson(it, SubscriberDataAccount::class.java) }
}
