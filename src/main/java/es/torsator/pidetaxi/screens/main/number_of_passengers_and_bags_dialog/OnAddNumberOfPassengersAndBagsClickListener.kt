package es.torsator.pidetaxi.screens.main.number_of_passengers_and_bags_dialog

import es.torsator.pidetaxi.screens.main.numberofpassengerdialog.OnAddNumberOfPassengersClickListener

/**
 * Callbacks from AddNumberOfPassengersAndBagsDialog: the passenger ones of
 * OnAddNumberOfPassengersClickListener plus the same pair for bags.
 */
interface OnAddNumberOfPassengersAndBagsClickListener : OnAddNumberOfPassengersClickListener {
    fun onAddNumberOfBagsListener(numberOfBags: Int)
    fun onAddNumberOfBagsCancelledListener(numberOfBags: Int)
}
