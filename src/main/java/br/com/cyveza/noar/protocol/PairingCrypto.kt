package br.com.cyveza.noar.protocol

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pure-JVM pairing crypto. Minting tokens, nonces and pair codes uses
 * SecureRandom; everything else is deterministic given its inputs.
 *
 * Scheme summary:
 *  - pairCode / token / nonce: SecureRandom.
 *  - proof = base64url(HMAC-SHA256(key = sha256(token), data = nonce)). Binding
 *    the nonce makes each challenge produce a fresh proof.
 */
object PairingCrypto {

    private val random = SecureRandom()
    /**
     * URL-safe alphabet with no padding, so tokens, nonces and proofs never contain '+', '/' or
     * '='.
     */
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** A fresh high-entropy device token (base64url, no padding). */
    fun newToken(): String {
        // 32 bytes give 256 bits, which encode to 43 characters.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return b64.encodeToString(bytes)
    }

    /** A fresh anti-replay nonce for one pair challenge. */
    fun newNonce(): String {
        // 16 bytes give 128 bits, which encode to 22 characters.
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return b64.encodeToString(bytes)
    }

    /** A 6-digit displayed pair code (SecureRandom-backed). */
    fun newPairCode(): String = random.nextInt(1_000_000).toString().padStart(6, '0')

    /** sha256 of the token, used as the HMAC key for proofs. */
    fun tokenKey(token: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))

    /** HMAC-SHA256(key = tokenKey, data = nonce), base64url. */
    fun proof(key: ByteArray, nonce: String): String {
        // A new Mac is made per call because Mac instances hold state and are not thread-safe.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // HMAC-SHA256 yields 32 bytes, so every proof is 43 characters.
        return b64.encodeToString(mac.doFinal(nonce.toByteArray(Charsets.UTF_8)))
    }

    /** Constant-time verification of a presented proof for (key, nonce). */
    fun verify(key: ByteArray, nonce: String, proof: String): Boolean =
        MessageDigest.isEqual(proof(key, nonce).toByteArray(Charsets.UTF_8), proof.toByteArray(Charsets.UTF_8))

    fun encodeKey(key: ByteArray): String = b64.encodeToString(key)
    fun decodeKey(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
