package com.example.bondvpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app is always dark: the window background and accent match @color/bond_background and
// @color/bond_accent in res/values/themes.xml.
private val BondDarkColors = darkColorScheme(
    primary = Color(0xFF22C55E),
    onPrimary = Color(0xFF0F172A),
    background = Color(0xFF0F172A),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF16243B),
    onSurface = Color(0xFFE2E8F0),
)

@Composable
fun BondVpnTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BondDarkColors, content = content)
}
