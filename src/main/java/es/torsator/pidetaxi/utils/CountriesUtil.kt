/*
 * Loads the bundled country list from a raw JSON resource and picks the user's country from the
 * SIM's ISO country code, falling back to Spain.
 */
package es.torsator.pidetaxi.utils

import android.content.Context
import android.telephony.TelephonyManager
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.application.PideTaxiApp
import es.torsator.pidetaxi.entities.Countries
import es.torsator.pidetaxi.entities.Country

object CountriesUtil {


    fun getCountriesList(): Countries {
        // Reads through the application-wide PideTaxiApp.context; the !! below throws if the
        // loader returns null.
        val jsonFileString = JSONUtils.loadJSONFromAsset(PideTaxiApp.context, R.raw.countries)
        val gson = Gson()
        return gson.fromJson(jsonFileString!!, Countries::class.java)
    }

    fun gettingCountryFromSim(context: Context): Country {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var selectedCountry = Country()
        val simCountryIso = telephonyManager.simCountryIso

        // The whole list is read and parsed again on every call.
        val country = getCountriesList()
        simCountryIso?.let {
            country.countries.firstOrNull {
                // Codes are compared exactly, including case, and TelephonyManager reports the SIM
                // country code in lowercase, for example "es".
                it.code == simCountryIso
            }?.let {
                selectedCountry = it
            }
        }

        // Fall back to Spain when no country matches the SIM
        if (selectedCountry.countryName == "") {

            selectedCountry.countryCode = context.getString(R.string.spanish_area_code)
            selectedCountry.countryName = context.getString(R.string.spain)
            selectedCountry.countryName_es = context.getString(R.string.spain)
            selectedCountry.code = "ES"

        }

        return selectedCountry
    }
}
