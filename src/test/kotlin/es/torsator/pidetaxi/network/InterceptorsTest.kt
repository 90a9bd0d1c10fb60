/*
 * Checks the headers and token refresh the app's managers add to their requests, using a
 * MockWebServer whose address reaches the app through the pidetaxi.baseUrl system property. The
 * dispatcher answers the token path with a fresh token pair and every other path with a user body.
 * Each test stores login data directly in LocalStorage, with expiresIn deciding whether TokenUtils
 * treats the token as expired, and then reads the recorded requests in the order they were sent.
 */
package es.torsator.pidetaxi.network

import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.network.manager.UserApiManager
import es.torsator.pidetaxi.network.utils.TokenUtils
import es.torsator.pidetaxi.storage.LocalStorage
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Any path other than the token endpoint gets the same successful user reply, so
        // getUserInfo succeeds whatever the headers.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/mobile/v1/users/token" -> MockResponse().setBody(
                    """{"access_token":"fresh","refresh_token":"fresh-refresh","expires_in":300,"refresh_expires_in":1800}""")
                else -> MockResponse().setBody("""{"code":200,"data":{"user":{"firstName":"Ana","email":"ana@example.com"}}}""")
            }
        }
        server.start()
        // Set after start because the URL needs the port the server bound; cleared in tearDown so
        // no later test points at a closed server.
        System.setProperty("pidetaxi.baseUrl", server.url("/").toString())
        // Clears any login left by an earlier test, so the no-login test really has none.
        LocalStorage.clearAllData()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("pidetaxi.baseUrl")
    }

    /**
     * Only expiresIn varies: 300 is read as still valid and 0 as already expired, as the refresh
     * test asserts. The access token is "old" and the refresh token "old-refresh".
     */
    private fun storeLogin(expiresIn: Long) = LocalStorage.saveLoginData(LoginResponse("u1", "old", expiresIn, 1800,
        "old-refresh", "bearer", 0, "s", "profile", 1, "es"))

    @Test
    fun secureCallsCarryTheAppHeadersAndTheBearerToken() {
        storeLogin(300)
        LocalStorage.saveUUID("device-1")
        LocalStorage.saveUserLang("es")

        // blockingFirst waits for the reply, so the request is recorded before it is taken.
        UserApiManager.getUserInfo().blockingFirst()

        val request = server.takeRequest()
        assertEquals("/mobile/v1/users/me", request.path)
        assertEquals("Bearer old", request.getHeader("Authorization"))
        assertEquals("YOUR_APPLICATION_ID", request.getHeader("x-application-id"))
        assertEquals("es", request.getHeader("lang"))
        assertEquals("device-1", request.getHeader("x-device-uuid"))
        assertEquals("android", request.getHeader("x-os-type"))
        // A single request shows that a valid token triggers no refresh.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun anExpiredTokenIsRefreshedFirstAndTheNewOneSent() {
        storeLogin(0)
        assertTrue(TokenUtils.isTokenExpired())

        UserApiManager.getUserInfo().blockingFirst()

        // The refresh request comes first, carries no Authorization header and sends the old
        // refresh token form-encoded; only then is the user call sent, with the new access token,
        // and the new refresh token is stored.
        val refresh = server.takeRequest()
        assertEquals("/mobile/v1/users/token", refresh.path)
        assertNull(refresh.getHeader("Authorization"))
        assertTrue(refresh.body.readUtf8().contains("refresh_token=old-refresh"))
        assertEquals("Bearer fresh", server.takeRequest().getHeader("Authorization"))
        assertEquals("fresh-refresh", LocalStorage.getLoginData()?.refreshToken)
        assertFalse(TokenUtils.isTokenExpired())
    }

    @Test
    fun withoutLoginNoTokenIsSentAndNothingRefreshed() {
        UserApiManager.getUserInfo().blockingFirst()

        // With no stored login the call goes out without a token and no refresh request precedes
        // it.
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertEquals(1, server.requestCount)
    }
}
