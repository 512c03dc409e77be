/*
 * Checks that HostConnection.backoffMs doubles from 1000 ms for attempt 1 and stops at 10000 ms
 * from attempt 5 on.
 */
package br.com.cyveza.noar.net

import org.junit.Assert.assertEquals
import org.junit.Test

class BackoffTest {
    @Test
    fun backoffDoublesUpToTenSeconds() {
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 10000L, 10000L), (1..6).map { HostConnection.backoffMs(it) })
    }
}
