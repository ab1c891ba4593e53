// Stand-in for the IntelliJ Platform (the host, which can't be had here): Template, a live template being filled in.
package com.intellij.codeInsight.template

/** A live template (a snippet with fields the user tabs through). */
abstract class Template
