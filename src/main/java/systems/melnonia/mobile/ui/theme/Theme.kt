/*
 * Builds the app's light and dark Material 3 colour schemes and applies one of them around the UI.
 * MelnoNiaTheme asks isSystemInDarkTheme which scheme to use and hands it to MaterialTheme, from
 * which descendants read it as MaterialTheme.colorScheme. The terminal colour helpers below run
 * the same system check on their own and draw from TerminalColors rather than from either scheme.
 */
package systems.melnonia.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Brand palette used by the light and dark colour schemes.
 */
val BrandBlue = Color(0xFF009BDC)
/**
 * Only the light scheme refers to these two values; the dark scheme supplies its own lighter
 * primary and a separate navy secondary.
 */
val BrandNavy = Color(0xFF003547)

/**
 * Each role is given together with its matching on-colour; roles not named here, such as the
 * inverse and surface-tint colours, keep lightColorScheme's defaults.
 */
private val Light: ColorScheme =
    lightColorScheme(
        primary = BrandBlue,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD3EEFA),
        onPrimaryContainer = Color(0xFF00364F),
        secondary = BrandNavy,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFDDE7EC),
        onSecondaryContainer = Color(0xFF002230),
        tertiary = Color(0xFFB56A00),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFF7EAD6),
        onTertiaryContainer = Color(0xFF3A2300),
        background = Color(0xFFF3F8FB),
        onBackground = Color(0xFF112530),
        surface = Color.White,
        onSurface = Color(0xFF112530),
        surfaceVariant = Color(0xFFE3EDF3),
        onSurfaceVariant = Color(0xFF3F5866),
        error = Color(0xFFB3261E),
        onError = Color.White,
        errorContainer = Color(0xFFF9DEDC),
        onErrorContainer = Color(0xFF410E0B),
        outline = Color(0xFF6F8794),
        outlineVariant = Color(0xFFCDDBE3),
    )

/**
 * Follows Light role for role, but here the containers are dark and their on-colours light; any
 * role not named falls back to darkColorScheme's defaults.
 */
private val Dark: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF3DB8EC),
        onPrimary = Color(0xFF00283A),
        primaryContainer = Color(0xFF004A68),
        onPrimaryContainer = Color(0xFFC6EAF9),
        secondary = Color(0xFF0E4256),
        onSecondary = Color(0xFFE6F2F7),
        secondaryContainer = Color(0xFF1B3341),
        onSecondaryContainer = Color(0xFFDCE8EE),
        tertiary = Color(0xFFE6A24A),
        onTertiary = Color(0xFF2B1A00),
        tertiaryContainer = Color(0xFF3A2B14),
        onTertiaryContainer = Color(0xFFF7E2C0),
        background = Color(0xFF0B1B24),
        onBackground = Color(0xFFE1ECF2),
        surface = Color(0xFF12262F),
        onSurface = Color(0xFFE1ECF2),
        surfaceVariant = Color(0xFF1C333F),
        onSurfaceVariant = Color(0xFFAEC3CE),
        error = Color(0xFFF2B8B5),
        onError = Color(0xFF601410),
        errorContainer = Color(0xFF8C1D18),
        onErrorContainer = Color(0xFFF9DEDC),
        outline = Color(0xFF7A929E),
        outlineVariant = Color(0xFF2B4350),
    )

/**
 * Only colours are customised, so typography and shapes stay at MaterialTheme's defaults. Because
 * isSystemInDarkTheme reads the current configuration, switching system night mode recomposes this
 * and swaps the scheme.
 */
@Composable
fun MelnoNiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme =
            if (isSystemInDarkTheme()) {
                Dark
            } else {
                Light
            },
        content = content,
    )
}

/**
 * Choose the appropriate terminal colour based on the current theme.
 */
@Composable
fun terminalCommandColor(): Color =
    if (isSystemInDarkTheme()) TerminalColors.commandDark else TerminalColors.commandLight

/**
 * These read the system setting directly, not MaterialTheme.colorScheme. They match
 * MelnoNiaTheme only because both call isSystemInDarkTheme.
 */
@Composable
fun terminalResponseColor(): Color =
    if (isSystemInDarkTheme()) TerminalColors.responseDark else TerminalColors.responseLight

/**
 * Subtle terminal background tint for the current theme.
 */
@Composable
fun terminalBackground(): Color =
    if (isSystemInDarkTheme()) TerminalColors.backgroundDark else TerminalColors.backgroundLight
