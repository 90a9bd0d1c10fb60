/*
 * Contract for the subscriber configurations screen. The presenter attaches a View and unpacks the
 * screen's arguments: company id, pickup address, subscriber info and subscriber account.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_configurations

import android.os.Bundle

import es.torsator.pidetaxi.base.BasePresenter
import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.SubscriberDataAccount

interface SubscriberConfigurationsContract {

    interface View : BaseView

    /**
     * Reads what the caller passed: "companyId" as text, the others as JSON.
     */
    interface Presenter : BasePresenter<View> {

        /**
         * Each getter returns null for a null bundle or a missing key.
         */
        fun getCompanyIdFromBundle(bundle: Bundle?): String?

        fun getPickupAddressFromBundle(bundle: Bundle?): Address?

        fun getSubscriberInfoFromBundle(bundle: Bundle?): SubscriberDataAccount?

        fun getSubscriberAccountFromBundle(bundle: Bundle?): SubscriberDataAccount?
    }
}
