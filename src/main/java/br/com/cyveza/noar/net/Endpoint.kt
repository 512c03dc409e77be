package br.com.cyveza.noar.net

/** A paired host the app can (re)connect to without asking the user. */
data class Endpoint(
    val address: String,
    val port: Int,
    val deviceId: String,
    val tokenKey: ByteArray,
)
