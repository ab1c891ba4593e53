// Stand-in for the IntelliJ Platform (the host, which can't be had here): ModalityState with the members Cod3 calls.
// Swing has one event queue, so every state runs its work in the order it was queued.
package com.intellij.openapi.application

class ModalityState private constructor(private val name: String) {
    override fun toString(): String = "ModalityState.$name"

    companion object {
        private val ANY = ModalityState("any")
        private val NON_MODAL = ModalityState("NON_MODAL")

        @JvmField val NON_MODAL_STATE: ModalityState = NON_MODAL

        @JvmStatic fun any(): ModalityState = ANY
        @JvmStatic fun nonModal(): ModalityState = NON_MODAL
        @JvmStatic fun defaultModalityState(): ModalityState = ANY
        @JvmStatic fun current(): ModalityState = ANY
    }
}
