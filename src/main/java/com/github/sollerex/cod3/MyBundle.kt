package com.github.sollerex.cod3

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.MyBundle"
