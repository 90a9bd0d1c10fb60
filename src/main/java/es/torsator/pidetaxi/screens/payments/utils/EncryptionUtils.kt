/*
 * Creates a 2048-bit RSA key pair, keeps the private half in memory and returns the public key
 * plus a signed package name to send elsewhere. decrypt later uses the kept private key to open
 * Base64 RSA-OAEP messages. generateKeys must run first: until it does, the private key is unset,
 * decrypt's init throws inside its try, and an empty string comes back. Each new call replaces the
 * held key, so only messages made for the latest public key can be decrypted.
 */
package es.torsator.pidetaxi.screens.payments.utils

import android.util.Base64
import es.torsator.pidetaxi.application.PideTaxiApp
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException

object EncryptionUtils {

  /**
   * Set only by generateKeys and read only by decrypt.
   */
  private lateinit var privateKey: PrivateKey

  const val AUTH_KEY = "authKey"
  const val PUBLIC_KEY = "publicKey"
  const val KEY_TYPE = "keyType"


  fun generateKeys(): HashMap<String, String> {
    val keys = HashMap<String, String>()
    val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
    keyPairGenerator.initialize(2048)

    val keyPair = keyPairGenerator.genKeyPair()
    val publicKey = keyPair.public
    val privateKey = keyPair.private

    // The auth key is the package name signed with the new private key
    val packageName = PideTaxiApp.context.packageName
    val signature = Signature.getInstance("SHA256WithRSA")
    signature.initSign(privateKey)
    signature.update(packageName.toByteArray())
    val signatureBytes = signature.sign()
    val base64Signature: String = android.util.Base64.encodeToString(signatureBytes, android.util.Base64.NO_WRAP)
    val x509KeySpec = X509EncodedKeySpec(publicKey.encoded)
    val encodedKey = android.util.Base64.encodeToString(x509KeySpec.encoded, android.util.Base64.NO_WRAP)

    // The auth value is the package name, a colon, then the Base64 signature over that same name.
    keys[EncryptionUtils.AUTH_KEY] = PideTaxiApp.context.packageName + ":" + base64Signature
    keys[EncryptionUtils.PUBLIC_KEY] = encodedKey
    keys[EncryptionUtils.KEY_TYPE] = "x509"
    EncryptionUtils.privateKey = privateKey

    return keys
  }

  @Throws(InvalidKeySpecException::class, BadPaddingException::class, IllegalBlockSizeException::class)
  fun decrypt(message: String): String {
    var decodedMessage = ""
    try {
      val cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
      cipher.init(Cipher.DECRYPT_MODE, privateKey)
      // The message arrives as Base64 text, and the decrypted bytes are read as UTF-8.
      decodedMessage = String(cipher.doFinal(Base64.decode(message, Base64.DEFAULT)), Charset.forName("UTF-8"))
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return decodedMessage
  }
}
