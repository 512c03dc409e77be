package br.com.cyveza.noar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Row content that draws nothing.
private val emptyRowContent: @Composable RowScope.() -> Unit = {}
