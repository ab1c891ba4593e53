// Stand-in for the IntelliJ Platform (the host, which can't be had here): ScrollType, how ScrollingModel.scrollToCaret brings the caret into view.
package com.intellij.openapi.editor

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
