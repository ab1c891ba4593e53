package com.github.sollerex.cod3.toolWindow.chat.render

// Callback that does nothing and yields no value.
internal val noOpCallback: () -> Nothing? = { null }
