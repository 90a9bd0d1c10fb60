/*
 * Writes its seven nullable strings into a parcel one after another and reads them back the same
 * way, so the object survives being put in a bundle.
 */
package es.torsator.pidetaxi.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Filled step by step during sign-up (e-mail, personal data, password) and handed between the
 * screens in their bundles.
 */
class RegisterRequest() : Parcelable {
    var email: String? = null
    var password: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var countryCode: String? = null
    var mobileNumber: String? = null
    var lang: String? = null

    /**
     * Reads in the exact order writeToParcel writes; the parcel holds no keys, so reordering one
     * side alone shifts values between fields.
     */
    constructor(parcel: Parcel) : this() {
        email = parcel.readString()
        password = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        countryCode = parcel.readString()
        mobileNumber = parcel.readString()
        lang = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(password)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(countryCode)
        parcel.writeString(mobileNumber)
        parcel.writeString(lang)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Android rebuilds instances through the static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<RegisterRequest> {
        override fun createFromParcel(parcel: Parcel) = RegisterRequest(parcel)
        override fun newArray(size: Int) = arrayOfNulls<RegisterRequest>(size)
    }
}
