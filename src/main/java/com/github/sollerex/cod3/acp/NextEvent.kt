/*
 * Suspends for the next event, and a closed channel yields a closed result instead of throwing.
 */
package com.github.sollerex.cod3.acp

import com.agentclientprotocol.common.Event
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel

internal suspend fun nextEvent(events: ReceiveChannel<Event>): ChannelResult<Event> {
    return events.receiveCatching()
}
