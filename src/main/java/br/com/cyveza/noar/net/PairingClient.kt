/*
 * Both calls move blocking OkHttp work onto the IO dispatcher, build a plain http URL from the
 * address, port and a protocol path constant, and decode bodies with the shared NoArJson instance.
 * info turns every failure into null. pair sorts its outcome into PairResult cases: Ok, Refused
 * with the host's error code, or Unreachable.
 */
package br.com.cyveza.noar.net

import br.com.cyveza.noar.protocol.HostInfo
import br.com.cyveza.noar.protocol.INFO_PATH
import br.com.cyveza.noar.protocol.PAIR_PATH
import br.com.cyveza.noar.protocol.PairError
import br.com.cyveza.noar.protocol.PairRequest
import br.com.cyveza.noar.protocol.PairResponse
import br.com.cyveza.noar.protocol.NoArJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plain HTTP calls made to a host before pairing: reading its `/v1/info` and posting to `/v1/pair`.
 */
class PairingClient(private val http: OkHttpClient) {
    /**
     * Content type attached to the encoded PairRequest body in pair.
     */
    private val json = "application/json".toMediaType()

    suspend fun info(address: String, port: Int): HostInfo? = withContext(Dispatchers.IO) {
        // A thrown exception and a non-2xx status both end as null, so callers cannot tell a down
        // host from a refusing one.
        runCatching {
            http.newCall(Request.Builder().url("http://$address:$port$INFO_PATH").build())
                .execute().use { resp ->
                    if (!resp.isSuccessful) null
                    else NoArJson.decodeFromString(HostInfo.serializer(), resp.body.string())
                }
        }.getOrNull()
    }

    suspend fun pair(address: String, port: Int, req: PairRequest): PairResult =
        withContext(Dispatchers.IO) {
            // Any exception inside, including a 2xx body that fails to decode as PairResponse,
            // becomes Unreachable rather than Refused.
            runCatching {
                val body = NoArJson.encodeToString(PairRequest.serializer(), req).toRequestBody(json)
                http.newCall(
                    Request.Builder().url("http://$address:$port$PAIR_PATH").post(body).build(),
                ).execute().use { resp ->
                    val raw = resp.body.string()
                    if (resp.isSuccessful) {
                        PairResult.Ok(NoArJson.decodeFromString(PairResponse.serializer(), raw))
                    } else {
                        // A non-2xx reply still yields Refused even when its body is not a
                        // decodable PairError.
                        val error = runCatching { NoArJson.decodeFromString(PairError.serializer(), raw).code }.getOrDefault("")
                        PairResult.Refused(error)
                    }
                }
            }.getOrElse { PairResult.Unreachable }
        }
}
