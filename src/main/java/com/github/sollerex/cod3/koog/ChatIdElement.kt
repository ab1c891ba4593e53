/*
 * Carries an integer chat id in a coroutine context, read back through
 * coroutineContext[ChatIdElement].
 */
package com.github.sollerex.cod3.koog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ChatIdElement(val chatId: Int) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ChatIdElement>
}
