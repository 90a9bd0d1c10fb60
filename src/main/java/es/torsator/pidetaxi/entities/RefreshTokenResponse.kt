package es.torsator.pidetaxi.entities

/**
 * The token endpoint's answer; its keys keep the OpenID names.
 */
class RefreshTokenResponse {
    var access_token: String? = null
    var refresh_token: String? = null
    var expires_in: Long? = null
    var refresh_expires_in: Long? = null
}
