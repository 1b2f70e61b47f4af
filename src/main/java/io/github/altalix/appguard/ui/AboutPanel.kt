/*
 * Renders an About card in Jetpack Compose with a header showing the app icon, name, build version
 * and policy schema version, then a short description, a tappable developer link and an on-device
 * privacy note. AboutPanel lays out the card and hands the link row to AboutLink. It passes a
 * click handler that opens the developer profile through the platform URI handler. No state is
 * held; the only remembered value is that handler lambda.
 */
package io.github.altalix.appguard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.altalix.appguard.BuildConfig
import io.github.altalix.appguard.policy.PolicySchema

/**
 * The handle feeds both the visible link text and GITHUB_URL, so changing it updates both
 * together.
 */
private const val GITHUB_HANDLE = "example-dev"
private const val GITHUB_URL = "https://github.example/$GITHUB_HANDLE"

@Composable
fun AboutPanel() {
    // Read from the composition local at composition time; it also keys the remembered click
    // lambda below.
    val uriHandler = LocalUriHandler.current
    val scheme = MaterialTheme.colorScheme
    Card(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surfaceContainerHigh),
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(BuildConfig.APPLICATION_ID, 56.dp)
                Spacer(Modifier.width(16.dp))
                Column {
                    Text("AppGuard", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    // Both parts come from build-time constants, e.g. VERSION_NAME "1.2" and
                    // SCHEMA 3 give "Version 1.2 · policy schema v3".
                    Text(
                        "Version ${BuildConfig.VERSION_NAME} · policy schema v${PolicySchema.SCHEMA}",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Per-app privacy controls for rooted Android. Choose, app by app, what each one can see of your location, network, SIM, identifiers, contacts, clipboard and sensors.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            // remember keyed on uriHandler gives AboutLink the same lambda across recompositions
            // until the handler itself changes.
            AboutLink(
                icon = AppIcons.Code,
                label = "Developer",
                value = "@${GITHUB_HANDLE} on GitHub",
                onClick = remember(uriHandler) {
                    // Failures to open the link (e.g. no browser) are ignored
                    { runCatching { uriHandler.openUri(GITHUB_URL) } }
                },
            )
            Spacer(Modifier.height(16.dp))
            // Top alignment plus the icon's 2 dp top padding lines the shield up with the first
            // line of the possibly wrapping note instead of its vertical centre.
            Row(verticalAlignment = Alignment.Top) {
                // A null content description marks the shield as decorative; the text beside it
                // carries the meaning for accessibility services.
                Icon(
                    AppIcons.Shield,
                    null,
                    Modifier
                        .size(18.dp)
                        .padding(top = 2.dp),
                    tint = scheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Everything stays on this device: no network access, accounts or telemetry. Policies only take effect in apps you both configure here and add to the module scope.",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Draws one full-width tappable row. The clip comes before background and clickable so the fill
 * and the press ripple both keep the 16 dp rounded corners. Padding comes last, so the 12 dp inset
 * lies inside the touch target.
 */
@Composable
private fun AboutLink(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(scheme.surfaceContainerHighest)
            .clickable(onClickLabel = "Open $value", onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, scheme.primaryContainer, scheme.onPrimaryContainer)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width the badge and trailing icon leave,
        // keeping the trailing icon pinned to the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
        // Decorative with no description; the row's onClickLabel "Open <value>" supplies the
        // action text to accessibility services.
        Icon(AppIcons.OpenInNew, null, Modifier.size(20.dp), tint = scheme.onSurfaceVariant)
    }
}
