package io.github.altalix.appguard.policy

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/**
 * Encodes and decodes batches of [AuditEvent]s as one serialized list string.
 *
 * Decoding caps the batch size and field lengths before returning events.
 */
object AuditCodec {

    /** A batch carries at most this many events. */
    const val MAX_BATCH = 100

    /** Per-field length caps applied by [sanitize]. */
    const val MAX_API_CHARS = 128
    const val MAX_DETAIL_CHARS = 256

    /** Hard ceiling on an encoded payload, checked before decoding anything. */
    const val MAX_PAYLOAD_CHARS = 131_072

    private val listSerializer = ListSerializer(AuditEvent.serializer())

    /**
     * Events beyond the first MAX_BATCH are silently dropped.
     */
    fun encodeBatch(events: List<AuditEvent>): String =
        PolicySchema.json.encodeToString(listSerializer, events.take(MAX_BATCH))

    /** Malformed, empty, missing, or oversized input decodes to an empty batch. */
    fun decodeBatch(raw: String?): List<AuditEvent> {
        // Checked first so an oversized payload never reaches the parser.
        if (raw.isNullOrEmpty() || raw.length > MAX_PAYLOAD_CHARS) return emptyList()
        return try {
            PolicySchema.json
                .decodeFromString(listSerializer, raw)
                .take(MAX_BATCH)
                .map { sanitize(it) }
        } catch (_: SerializationException) {
            emptyList()
        } catch (_: IllegalArgumentException) {
            // Decoded values that fail validation can throw this instead; both yield an empty
            // batch.
            emptyList()
        }
    }

    /**
     * A count of 0 becomes 1; 5,000,000 becomes 1,000,000.
     */
    fun sanitize(e: AuditEvent): AuditEvent =
        e.copy(
            api = e.api.take(MAX_API_CHARS),
            detail = e.detail.take(MAX_DETAIL_CHARS),
            count = e.count.coerceIn(1, 1_000_000),
        )
}
