// Stand-in for the IntelliJ Platform (the host, which can't be had here): EffectType, the decoration TextAttributes can draw under or around text.
package com.intellij.openapi.editor.markup

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, STRIKEOUT, BOLD_LINE_UNDERSCORE }
