// Stand-in for the IntelliJ Platform (the host, which can't be had here): InputValidator, the check of Messages.showInputDialog.
package com.intellij.openapi.ui

/** [checkInput] enables OK while the text is acceptable; [canClose] decides when OK is pressed. */
interface InputValidator {
    fun checkInput(inputString: String?): Boolean

    fun canClose(inputString: String?): Boolean
}
