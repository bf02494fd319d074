/*
 * Declares an enum visible only inside its module, with exactly three constants: LIST, NEW and
 * DIALOG.
 */
package com.example.bondvpn.ui.screens

internal enum class SupportPage { LIST, NEW, DIALOG }
