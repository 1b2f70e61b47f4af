// Stand-in for androidx.activity.compose (an AAR that no registry here serves as a jar):
// setContent, BackHandler and rememberLauncherForActivityResult on top of the ComponentActivity
// stand-in. On a phone setContent attaches a ComposeView; here the activity keeps the content and
// the host that renders it (Compose for desktop) composes it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Keeps [content], wrapped so that it sees this activity as LocalContext and LocalLifecycleOwner. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) { content() }
    }
}

/** Registers [onBack] with the activity while in composition; the newest enabled handler wins. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity?.backCallbacks?.add(callback)
        onDispose { activity?.backCallbacks?.remove(callback) }
    }
}

/** Starts a contract's intent for a result; the activity hands the parsed result to the callback. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity?,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        val activity = checkNotNull(activity) { "no activity to launch from" }
        val code = activity.registerForResult { resultCode, data -> onResult(contract.parseResult(resultCode, data)) }
        val intent = contract.createIntent(activity, input)
        val permissions = contract.permissionsOf(intent)
        if (permissions != null) activity.requestPermissions(permissions, code)
        else @Suppress("DEPRECATION") activity.startActivityForResult(intent, code)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as? ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity, contract) { ManagedActivityResultLauncher(activity, contract) { currentOnResult.value(it) } }
}
