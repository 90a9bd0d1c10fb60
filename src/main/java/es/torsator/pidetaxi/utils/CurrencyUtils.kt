package es.torsator.pidetaxi.utils

import android.content.Context
import es.torsator.pidetaxi.R

object CurrencyUtils {

    /**
     * The company's currency symbol, or the euro's when the company gives none.
     */
    fun checkAndGetCurrencySymbol(currency: String?, context: Context): String {
        return if (currency.isNullOrBlank()) context.getString(R.string.currency_euro_symbol) else currency
    }
}
