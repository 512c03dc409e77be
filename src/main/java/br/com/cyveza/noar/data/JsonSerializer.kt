/*
 * Connects a kotlinx serializer to DataStore, storing each value as UTF-8 JSON text through the
 * shared NoArJson configuration.
 */
package br.com.cyveza.noar.data

import androidx.datastore.core.Serializer
import br.com.cyveza.noar.protocol.NoArJson
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.KSerializer

internal class JsonSerializer<T>(
    private val ser: KSerializer<T>,
    private val default: T,
) : Serializer<T> {
    override val defaultValue: T get() = default

    // Unreadable or malformed stored data falls back to the default value.
    override suspend fun readFrom(input: InputStream): T = try {
        // The whole stream is read into memory first, because decodeFromString needs one complete
        // string.
        NoArJson.decodeFromString(ser, input.readBytes().decodeToString())
    } catch (e: Throwable) {
        default
    }
    override suspend fun writeTo(t: T, output: OutputStream) {
        // Uses the same NoArJson configuration as readFrom, so whatever is written here decodes
        // back the same way.
        output.write(NoArJson.encodeToString(ser, t).encodeToByteArray())
    }
}
