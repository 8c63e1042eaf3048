/*
 * Current date and time on the UTC clock, as a zoneless LocalDateTime.
 */
package ai.garrovio.backend.common.dateTimeParser

import java.time.LocalDateTime
import java.time.ZoneOffset

object Time {
    fun utcNow(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)
}
