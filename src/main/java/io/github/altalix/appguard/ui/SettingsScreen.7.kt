package io.github.altalix.appguard.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.altalix.appguard.config.PublishStatus
import io.github.altalix.appguard.policy.ConfigState
import io.github.altalix.appguard.policy.GlobalSettings
import io.github.altalix.appguard.policy.Mode

/**
 * A labelled row of segmented buttons for picking one of [GlobalSettings.DEFAULT_CHOICES].
 * [Mode.ALLOW] is shown as "Allow", every other mode as "Restrict".
 */
@Composable
private fun DefaultRow(
    label: String,
    value: Mode,
    enabled: Boolean,
    onChange: (Mode) -> Unit,
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        val choices = GlobalSettings.DEFAULT_CHOICES
        // Only a segment whose mode equals value is highlighted; a value outside DEFAULT_CHOICES
        // leaves every segment unselected.
        SingleChoiceSegmentedButtonRow {
            // The index and the list size let itemShape round only the outer ends of the first and
            // last segments, so both must come from the same list.
            choices.forEachIndexed { index, mode ->
                SegmentedButton(
                    selected = value == mode,
                    onClick = { onChange(mode) },
                    shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                    enabled = enabled,
                ) { Text(if (mode == Mode.ALLOW) "Allow" else "Restrict") }
            }
        }
    }
}

// State read/write helpers used by the settings screen.
internal fun readConfigState(state: State<ConfigState>): ConfigState = state.value

private fun readPublishStatus(state: State<PublishStatus>): PublishStatus = state.value

internal fun setConfigState(state: MutableState<ConfigState>, value: ConfigState) {
    state.value = value
}

/**
 * Null is stored as given, not replaced by an empty list.
 */
internal fun setStringList(state: MutableState<List<String>?>, value: List<String>?) {
    state.value = value
}

/**
 * Writing floatValue keeps the number an unboxed Float.
 */
private fun setFloatStateFirst(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setFloatStateSecond(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
