package eu.lanranor.premiumtv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Styled outlined text field with optional password masking, keyboard type,
// focus requester and focus-moving keyboard actions.
@Composable
private fun TvField(
    label: String, value: String, onValueChange: (String) -> Unit,
    password: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
    isLast: Boolean = false,
    focusRequester: FocusRequester? = null
) {
    val focusManager = LocalFocusManager.current
    // Masking changes only what is drawn; onValueChange still receives the plain text.
    val vt = if (password) PasswordVisualTransformation() else VisualTransformation.None
    // isLast only changes which action key the keyboard shows; both actions run the same focus
    // move.
    val kbOpts = KeyboardOptions(
        keyboardType = keyboardType,
        imeAction = if (isLast) ImeAction.Done else ImeAction.Next
    )
    // Done moves focus down just as Next does, so the last field passes focus to the control below
    // it rather than only closing the keyboard.
    val kbActions = KeyboardActions(
        onNext = { focusManager.moveFocus(FocusDirection.Down) },
        onDone = { focusManager.moveFocus(FocusDirection.Down) }
    )
    // A null focusRequester adds nothing to the modifier chain. A non-null one must be attached
    // here before a caller can request focus on it.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label) }, singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
        modifier   = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier),
        visualTransformation = vt,
        keyboardOptions = kbOpts,
        keyboardActions = kbActions,
        colors   = OutlinedTextFieldDefaults.colors(
            focusedTextColor     = Color.White,
            unfocusedTextColor   = Color.White,
            focusedBorderColor   = Gold.light,
            focusedLabelColor    = Gold.main,
            unfocusedLabelColor  = Gold.grey,
            cursorColor = Gold.main,
            unfocusedBorderColor = Gold.dark,
        )
    )
}
