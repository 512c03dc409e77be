package br.com.cyveza.noar.ui

import androidx.compose.runtime.MutableState

// Callbacks that store an edited text field value in its backing state.

private fun pcsSectionLambda2(state: MutableState<String>, s: String) {
    // Writing value makes Compose recompose readers, so the field shows the new text.
    state.value = s
}

private fun pcEditLambda2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun pcEditLambda5(state: MutableState<String>, s: String) {
    state.value = s
}
