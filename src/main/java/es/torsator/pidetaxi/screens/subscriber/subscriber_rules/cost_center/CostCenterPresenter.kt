/*
 * Decodes the cost center sheet's arguments with Gson: the list of cost centers, the one already
 * chosen, and a default taken from the selected subscriber account. Each method gives null when
 * the bundle or its key is missing.
 */
package es.torsator.pidetaxi.screens.subscriber.subscriber_rules.cost_center

import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import es.torsator.pidetaxi.entities.CustomParams
import es.torsator.pidetaxi.entities.SubscriberDataAccount

/**
 * Reads the cost center sheet's arguments, all JSON.
 */
class CostCenterPresenter {

    fun getCostCentersFromArguments(arguments: Bundle?): List<CustomParams>? =
        arguments?.getString(CostCenterBottomSheet.ARG_COST_CENTERS)?.let {
            // The TypeToken keeps the List's element type, which erasure would otherwise lose, so
            // each item decodes as CustomParams.
            Gson().fromJson<List<CustomParams>>(it, object : TypeToken<List<CustomParams>>() {}.type)
        }

    fun getSelectedCostCenterFromArguments(arguments: Bundle?): CustomParams? =
        arguments?.getString(CostCenterBottomSheet.ARG_SELECTED_COST_CENTER)?.let { Gson().fromJson(it, CustomParams::class.java) }

    /**
     * The selected account's cost center that has a default value, if any.
     */
    fun getDefaultSelectedCostCenter(arguments: Bundle?): CustomParams? =
        arguments?.getString(CostCenterBottomSheet.ARG_SELECTED_SUBSCRIBER_ACCOUNT)
            ?.let { Gson().fromJson(it, SubscriberDataAccount::class.java) }
            ?.customParams?.firstOrNull { !it.defaultValue.isNullOrEmpty() }
}
