/*
 * Declares the Retrofit endpoints for user accounts that UserApiManager calls, each a path
 * relative to the client's base URL under mobile/v1. Most return an RxJava Observable, some
 * wrapped in ResponseEntity and some as a bare BaseResponse. Only refreshUserToken returns a Call,
 * which the caller runs itself.
 */
package es.torsator.pidetaxi.network.apis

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
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Servicios para usuarios: cuenta, sesión, perfil, favoritos y datos fiscales
 */
interface UserApi {

    @POST("mobile/v1/users/login")
    fun login(@Body request: LoginRequest): Observable<ResponseEntity<LoginResponse>>

    /**
     * Sent as an application/x-www-form-urlencoded body built from the four fields below rather
     * than as an object body. Returning a Call lets the caller execute it synchronously or enqueue
     * it.
     */
    @FormUrlEncoded
    @POST("mobile/v1/users/token")
    fun refreshUserToken(
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String
    ): Call<RefreshTokenResponse>

    @GET("mobile/v1/users/me")
    fun getUserInfo(): Observable<ResponseEntity<UserResponse>>

    /**
     * Uses the same path as getUserInfo but with PUT, and the answer is a bare BaseResponse, not a
     * ResponseEntity.
     */
    @PUT("mobile/v1/users/me")
    fun updateProfile(@Body request: UpdateProfileRequest): Observable<BaseResponse>

    @POST("mobile/v1/users")
    fun register(@Body request: RegisterRequest): Observable<ResponseEntity<RegisterResponse>>

    @GET("mobile/v1/users/verifyEmail")
    fun verifyEmail(@Query("email") email: String): Observable<ResponseEntity<VerifyEmailResponse>>

    @POST("mobile/v1/users/activate")
    fun activate(@Body request: ActivateSmsRequest): Observable<ResponseEntity<LoginResponse>>

    /**
     * There is no request body: the email is sent as a query parameter on the POST, and
     * resetPassword below does the same.
     */
    @POST("mobile/v1/users/activationCode")
    fun resendActivationCode(@Query("email") email: String): Observable<ResponseEntity<BaseResponse>>

    @POST("mobile/v1/users/resetPassword")
    fun resetPassword(@Query("email") email: String): Observable<ResponseEntity<BaseResponse>>

    @PUT("mobile/v1/users/password")
    fun changePassword(@Body request: ChangePasswordRequest): Observable<ResponseEntity<BaseResponse>>

    @POST("mobile/v1/users/devices")
    fun registerClientForFCM(@Body request: RegisterFCMRequest): Observable<BaseResponse>

    /**
     * Takes no arguments, so nothing identifying the device is sent with this DELETE.
     */
    @DELETE("mobile/v1/users/devices")
    fun deRegisterClientForFCM(): Observable<BaseResponse>

    @POST("mobile/v1/users/favorites")
    fun createFavorite(@Body request: FavoritePlaceRequest): Observable<ResponseEntity<FavoritePlace>>

    /**
     * The favoriteId fills the {favoriteId} segment, so "42" gives mobile/v1/users/favorites/42,
     * and the whole FavoritePlace is sent as the body.
     */
    @PUT("mobile/v1/users/favorites/{favoriteId}")
    fun updateFavorite(@Path("favoriteId") favoriteId: String, @Body request: FavoritePlace): Observable<ResponseEntity<FavoritePlace>>

    @DELETE("mobile/v1/users/favorites/{favoriteId}")
    fun deleteFavorite(@Path("favoriteId") favoriteId: String): Observable<BaseResponse>

    @GET("mobile/v1/users/taxProfiles")
    fun getTaxProfiles(): Observable<ResponseEntity<List<TaxData>>>

    @POST("mobile/v1/users/taxProfiles")
    fun addTaxProfile(@Body request: TaxData): Observable<ResponseEntity<TaxData>>

    /**
     * Retrofit binds path segments by name, not by parameter order, so deleteTaxProfile("B123",
     * "ES") calls mobile/v1/users/taxProfiles/ES/B123.
     */
    @DELETE("mobile/v1/users/taxProfiles/{country}/{taxId}")
    fun deleteTaxProfile(@Path("taxId") taxId: String, @Path("country") country: String): Observable<BaseResponse>

    /**
     * Unlike the other tax-profile calls, this path is not under users, and both values are sent
     * as query parameters.
     */
    @GET("mobile/v1/taxProfiles/search")
    fun searchTaxProfile(@Query("taxId") taxId: String, @Query("country") country: String): Observable<ResponseEntity<TaxData>>
}
