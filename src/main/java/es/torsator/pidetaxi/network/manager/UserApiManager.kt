/*
 * Forwards each user, favourite and tax-profile call to UserApi, calling secureRequest or
 * insecureRequest anew on every call. The choice of client is the one rule here. login,
 * refreshUserToken, register, verifyEmail, activate, resendActivationCode and resetPassword use
 * insecureRequest, and every other method uses secureRequest. Arguments pass through unchanged,
 * and the result is UserApi's Observable or, for the token refresh, its Call.
 */
package es.torsator.pidetaxi.network.manager

import es.torsator.pidetaxi.entities.ActivateSmsRequest
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.ChangePasswordRequest
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.FavoritePlaceRequest
import es.torsator.pidetaxi.entities.LoginRequest
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.entities.RefreshTokenResponse
import es.torsator.pidetaxi.entities.RegisterFCMRequest
import es.torsator.pidetaxi.entities.RegisterRequest
import es.torsator.pidetaxi.entities.RegisterResponse
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.entities.TaxData
import es.torsator.pidetaxi.entities.UpdateProfileRequest
import es.torsator.pidetaxi.entities.UserResponse
import es.torsator.pidetaxi.entities.VerifyEmailResponse
import es.torsator.pidetaxi.network.apis.UserApi
import io.reactivex.Observable
import retrofit2.Call

object UserApiManager : ApiManager() {

    /**
     * Without a session yet, so no bearer token.
     */
    fun login(loginRequest: LoginRequest): Observable<ResponseEntity<LoginResponse>> {
        return insecureRequest(UserApi::class.java).login(loginRequest)
    }

    /**
     * Goes through the client without AuthInterceptor, which calls it itself for an expired token.
     */
    fun refreshUserToken(clientSecret: String, refreshToken: String, grantType: String, clientId: String): Call<RefreshTokenResponse> {
        // Returns the Retrofit Call rather than an Observable, so the caller decides whether to
        // execute it synchronously or enqueue it.
        return insecureRequest(UserApi::class.java).refreshUserToken(clientSecret, refreshToken, grantType, clientId)
    }

    /**
     * UserInfoRepo passes this Observable to loadNetwork and saves the returned user to
     * LocalStorage before its listener is called.
     */
    fun getUserInfo(): Observable<ResponseEntity<UserResponse>> {
        return secureRequest(UserApi::class.java).getUserInfo()
    }

    fun updateProfile(updateProfileRequest: UpdateProfileRequest): Observable<BaseResponse> {
        return secureRequest(UserApi::class.java).updateProfile(updateProfileRequest)
    }

    /**
     * The five calls from register to resetPassword all use insecureRequest, as login does.
     */
    fun register(registerRequest: RegisterRequest): Observable<ResponseEntity<RegisterResponse>> {
        return insecureRequest(UserApi::class.java).register(registerRequest)
    }

    fun verifyEmail(email: String): Observable<ResponseEntity<VerifyEmailResponse>> {
        return insecureRequest(UserApi::class.java).verifyEmail(email)
    }

    /**
     * ActivationRepo calls this with an ActivateSmsRequest that SMSActivationPresenter builds from
     * the email and the typed code, and it gets a LoginResponse back.
     */
    fun activate(activateSmsRequest: ActivateSmsRequest): Observable<ResponseEntity<LoginResponse>> {
        return insecureRequest(UserApi::class.java).activate(activateSmsRequest)
    }

    /**
     * EmailActivationActivity reaches this through SMSActivationPresenter and ActivationRepo,
     * either when it opens or from its resend button.
     */
    fun resendActivationCode(email: String): Observable<ResponseEntity<BaseResponse>> {
        return insecureRequest(UserApi::class.java).resendActivationCode(email)
    }

    fun resetPassword(email: String): Observable<ResponseEntity<BaseResponse>> {
        return insecureRequest(UserApi::class.java).resetPassword(email)
    }

    /**
     * Unlike resetPassword, which needs only an email, changing the password goes through
     * secureRequest.
     */
    fun changePassword(changePasswordRequest: ChangePasswordRequest): Observable<ResponseEntity<BaseResponse>> {
        return secureRequest(UserApi::class.java).changePassword(changePasswordRequest)
    }

    /**
     * Registering and deregistering the device for FCM both use secureRequest, and deregistration
     * sends no arguments.
     */
    fun registerClientForFCM(registerFCMRequest: RegisterFCMRequest): Observable<BaseResponse> {
        return secureRequest(UserApi::class.java).registerClientForFCM(registerFCMRequest)
    }

    fun deRegisterClientForFCM(): Observable<BaseResponse> {
        return secureRequest(UserApi::class.java).deRegisterClientForFCM()
    }

    /**
     * FavoriteRepo calls the three favourite methods. Create and update answer with the
     * FavoritePlace inside a ResponseEntity, and delete answers with a bare BaseResponse.
     */
    fun createFavorite(favoritePlaceRequest: FavoritePlaceRequest): Observable<ResponseEntity<FavoritePlace>> {
        return secureRequest(UserApi::class.java).createFavorite(favoritePlaceRequest)
    }

    fun updateFavorite(favoriteId: String, favoritePlace: FavoritePlace): Observable<ResponseEntity<FavoritePlace>> {
        return secureRequest(UserApi::class.java).updateFavorite(favoriteId, favoritePlace)
    }

    fun deleteFavorite(favoriteId: String): Observable<BaseResponse> {
        return secureRequest(UserApi::class.java).deleteFavorite(favoriteId)
    }

    fun getTaxProfiles(): Observable<ResponseEntity<List<TaxData>>> {
        return secureRequest(UserApi::class.java).getTaxProfiles()
    }

    fun addTaxProfile(taxData: TaxData): Observable<ResponseEntity<TaxData>> {
        return secureRequest(UserApi::class.java).addTaxProfile(taxData)
    }

    /**
     * The arguments are passed in taxId, country order, and UserApi maps them to the path by name.
     */
    fun deleteTaxProfile(taxId: String, country: String): Observable<BaseResponse> {
        return secureRequest(UserApi::class.java).deleteTaxProfile(taxId, country)
    }

    fun searchTaxProfile(taxId: String, country: String): Observable<ResponseEntity<TaxData>> {
        return secureRequest(UserApi::class.java).searchTaxProfile(taxId, country)
    }
}
