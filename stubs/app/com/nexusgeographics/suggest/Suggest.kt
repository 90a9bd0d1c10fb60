// Stand-in for the Suggest SDK (com.nexusgeographics.suggest), which is not served here: it keeps
// the keys that init() is given; the searches hand on to the address search of the web map API at
// ApiManager.PLACES (the backend stand-in here). Only the members the app calls.
package com.nexusgeographics.suggest

import android.content.Context

object Suggest {
    internal var suggestKey: String = ""
    internal var googleKey: String = ""

    fun init(context: Context, suggestKey: String, googleKey: String, mode: Int) {
        this.suggestKey = suggestKey
        this.googleKey = googleKey
    }
}
