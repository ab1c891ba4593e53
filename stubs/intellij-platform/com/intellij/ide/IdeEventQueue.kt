// Stand-in for the IntelliJ Platform (the host, which can't be had here): IdeEventQueue with the members Cod3 calls —
// an AWT EventQueue pushed on the system queue that offers every event to the registered dispatchers
// first; an event a dispatcher returns true for is not dispatched further.
package com.intellij.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.CopyOnWriteArrayList

class IdeEventQueue private constructor() : EventQueue() {

    fun interface EventDispatcher {
        fun dispatch(e: AWTEvent): Boolean
    }

    private val dispatchers = CopyOnWriteArrayList<EventDispatcher>()

    fun addDispatcher(dispatcher: EventDispatcher, parentDisposable: Disposable?) {
        dispatchers.add(dispatcher)
        if (parentDisposable != null) Disposer.register(parentDisposable, Disposable { dispatchers.remove(dispatcher) })
    }

    fun removeDispatcher(dispatcher: EventDispatcher) {
        dispatchers.remove(dispatcher)
    }

    override fun dispatchEvent(event: AWTEvent) {
        for (d in dispatchers) {
            val consumed = try {
                d.dispatch(event)
            } catch (t: Throwable) {
                Logger.getInstance(IdeEventQueue::class.java).error("Event dispatcher failed", t)
                false
            }
            if (consumed) return
        }
        super.dispatchEvent(event)
    }

    companion object {
        @Volatile private var instance: IdeEventQueue? = null

        @JvmStatic
        fun getInstance(): IdeEventQueue = instance ?: synchronized(this) {
            instance ?: IdeEventQueue().also {
                Toolkit.getDefaultToolkit().systemEventQueue.push(it)
                instance = it
            }
        }
    }
}
