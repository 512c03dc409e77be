package br.com.cyveza.noar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import br.com.cyveza.noar.ui.theme.C
import br.com.cyveza.noar.ui.theme.Shapes
import br.com.cyveza.noar.ui.theme.T

// Single-line text field drawn in a bordered box, with optional password
// masking and a placeholder shown while the value is empty.
@Composable
fun TextInput(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    placeholder: String? = null,
) {
    // Clip comes before background so the fill follows the field shape, and padding comes last so
    // it insets the text inside the border.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = T.body,
        cursorBrush = SolidColor(C.text),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier
            .height(48.dp)
            .clip(Shapes.field)
            .background(C.ground)
            .border(1.dp, C.control, Shapes.field)
            .padding(horizontal = 14.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Tests the raw value, so the placeholder also shows for an empty password field.
                if (value.isEmpty() && placeholder != null) {
                    Text(placeholder, maxLines = 1, style = T.body.copy(color = C.faint))
                }
                // Drawn after the placeholder so the Box stacks the editable text and cursor on
                // top; leaving out inner() would leave nothing to type into.
                inner()
            }
        },
    )
}
