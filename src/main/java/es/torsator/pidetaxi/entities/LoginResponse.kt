/*
 * Maps a login reply from JSON, where Gson binds snake_case and hyphenated keys such as
 * not-before-policy to camelCase properties.
 */
package es.torsator.pidetaxi.entities

import com.google.gson.annotations.SerializedName

/**
 * Only refreshToken is nullable with a default, so the Kotlin constructor requires every other
 * property.
 */
data class LoginResponse(
    @SerializedName("userId") var userId : String,
    @SerializedName("access_token") var accessToken : String,
    @SerializedName("expires_in") var expiresIn : Long,
    @SerializedName("refresh_expires_in") var refreshExpiresIn : Long,
    @SerializedName("refresh_token") var refreshToken : String?=null,
    @SerializedName("token_type") var tokenType : String,
    @SerializedName("not-before-policy") var notBeforePolicy : Int,
    @SerializedName("session_state") var sessionState : String,
    @SerializedName("scope") var scope : String,
    @SerializedName("userStatus") var userStatus : Int,
    @SerializedName("lang") var lang : String,
)
