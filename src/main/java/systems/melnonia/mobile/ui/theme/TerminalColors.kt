package systems.melnonia.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Terminal colour pairs for light and dark mode.
 */
object TerminalColors {
    // Command colours
    val commandLight = Color(0xFF007DB3)     // Dark blue for light mode
    /**
     * Each light/dark pair is chosen by isSystemInDarkTheme in the terminal colour functions, so
     * add new colours in pairs.
     */
    val commandDark  = Color(0xFF6CCBF2)     // Light blue for dark mode

    // Response colours
    val responseLight = Color(0xFF1E6B3A)    // Dark green for light mode
    val responseDark  = Color(0xFF9BD8A6)    // Light green for dark mode

    // Background tint (very subtle, tied to mode)
    val backgroundLight = Color(0xFFF7FAFC)   // Slight blue-grey for light mode
    val backgroundDark  = Color(0xFF08161D)   // Near-black blue-grey for dark mode
}
