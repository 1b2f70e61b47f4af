package io.github.altalix.appguard.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.altalix.appguard.AppGuardApp
import io.github.altalix.appguard.policy.Category
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The [AppGuardApp] this composition runs in, from [LocalContext]. */
@Composable
fun appGuard(): AppGuardApp = LocalContext.current.applicationContext as AppGuardApp

/** Icons shared by the screens, so each kind of data always shows the same symbol. */
object AppIcons {
    val Pause: ImageVector get() = Icons.Filled.Pause
    val VerifiedUser: ImageVector get() = Icons.Filled.VerifiedUser
    val Shield: ImageVector get() = Icons.Filled.Shield
    val Code: ImageVector get() = Icons.Filled.Code
    val OpenInNew: ImageVector get() = Icons.AutoMirrored.Filled.OpenInNew

    fun forCategory(category: Category): ImageVector = when (category) {
        Category.LOCATION -> Icons.Filled.LocationOn
        Category.CLIPBOARD -> Icons.Filled.ContentPaste
        Category.IDENTIFIERS -> Icons.Filled.Fingerprint
        Category.SENSORS -> Icons.Filled.Sensors
        Category.NETWORK -> Icons.Filled.Wifi
        Category.CONTACTS -> Icons.Filled.Contacts
        Category.TELEPHONY -> Icons.Filled.SimCard
        Category.SYSTEM -> Icons.Filled.Settings
    }
}

/** Date and time of an epoch-millis timestamp, in the device's zone and language. */
fun formatTime(ts: Long): String = SimpleDateFormat("MMM d, HH:mm:ss", Locale.getDefault()).format(Date(ts))

/** A titled card; [subtitle] and [icon] are shown only when given. */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(12.dp))
                }
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** One label and its value on a row. */
@Composable
fun KeyValue(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(
            key,
            Modifier.weight(0.4f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Container and content colors of a [Tone]. */
@Composable
private fun toneColors(tone: Tone): Pair<Color, Color> {
    val scheme = MaterialTheme.colorScheme
    return when (tone) {
        Tone.GOOD -> scheme.primaryContainer to scheme.onPrimaryContainer
        Tone.WARN -> scheme.tertiaryContainer to scheme.onTertiaryContainer
        Tone.BAD -> scheme.errorContainer to scheme.onErrorContainer
        Tone.NEUTRAL -> scheme.surfaceVariant to scheme.onSurfaceVariant
    }
}

/** A short status word in a rounded pill colored by [tone]. */
@Composable
fun StatusPill(text: String, tone: Tone) {
    val (container, content) = toneColors(tone)
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(container)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = content,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** A status sentence led by a dot colored by [tone]. */
@Composable
fun StatusLine(text: String, tone: Tone) {
    val dot = if (tone == Tone.BAD) MaterialTheme.colorScheme.error else toneColors(tone).second
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** An icon on a round badge. */
@Composable
fun IconBadge(icon: ImageVector, container: Color, content: Color, size: Dp = 40.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(container),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = content)
    }
}

/** Centered placeholder for a list with nothing to show. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** A title that shows or hides [content] when tapped; starts collapsed. */
@Composable
fun Expandable(title: String, content: @Composable ColumnScope.() -> Unit) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { expanded = !expanded }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
        }
        if (expanded) Column(Modifier.padding(horizontal = 12.dp), content = content)
    }
}

/** One bulleted line of text. */
@Composable
fun Bullet(text: String) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text("•", Modifier.padding(end = 8.dp), style = MaterialTheme.typography.bodyMedium)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The launcher icon of [packageName]; an empty square until it loads or when it is not installed. */
@Composable
fun AppIcon(packageName: String, size: Dp) {
    val app = appGuard()
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    val icon by produceState<Bitmap?>(null, packageName, sizePx) {
        value = app.apps.icon(packageName, sizePx)
    }
    icon?.let { Image(it.asImageBitmap(), null, Modifier.size(size)) } ?: Spacer(Modifier.size(size))
}

/** What to check when policies do not take effect. */
@Composable
fun TroubleshootingContent() {
    Bullet("Module not active: enable AppGuard in the LSPosed/Vector manager, then force-stop and reopen AppGuard.")
    Bullet("A policy has no effect: add the app to the module scope, turn its policy on, then force-stop and reopen the app.")
    Bullet("\"Configuration not shared\": reopen AppGuard; if it stays, your framework does not let scoped apps read AppGuard's settings.")
    Bullet("An app misbehaves: turn its policy off, or pause every policy with the kill switch above.")
}
