package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.bondvpn.data.model.InstalledAppInfo

import kotlin.jvm.functions.Function4

class SplitTunnelingItem(
    private val items: List<Any?>,
    private val bypassPackages: Set<String>,
    private val onTogglePackage: (String, Boolean) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        p3: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var localP2 = p3
        // When bits 0x6 are unset, compare scope now: 0x4 means changed, 0x2 means unchanged.
        if (p3 and 0x6 == 0) {
            localP2 =
                p3 or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Index gets the same treatment in bits 0x30: 0x20 means changed, 0x10 means unchanged.
        if (p3 and 0x30 == 0) {
            localP2 = localP2 or
                    if (composer.changed(index)) 0x20 else 0x10
        }
        // Skips only if the masked bits are exactly 0x92, so both scope and index are reported
        // unchanged.
        if (localP2 and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    localP2, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if the item at this index is not an InstalledAppInfo.
            val app = items[index] as InstalledAppInfo
            // Must pair with endReplaceGroup below on this same non-skipped path.
            composer.startReplaceGroup(-1539445043)
            sourceInformation(
                composer,
                "CN(app)*1751@63160L124,1748@62969L345:HomeScreen.kt#q9cz2d"
            )
            // Recomputed on each pass, so a change to bypassPackages updates the row.
            val bypass =
                bypassPackages.contains(app.packageName)
            sourceInformationMarkerStart(composer, -465295623, "CC(remember):HomeScreen.kt#9igjgp")
            // Reuse the remembered toggle callback while the handler and app stay the same
            val invalid = composer.changed(onTogglePackage) or composer.changed(app)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing has been stored yet in this slot.
            if (invalid || remembered == Composer.Empty) {
                remembered = SplitTunnelingToggle(onTogglePackage, app)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggle = remembered as (Boolean) -> Unit
            sourceInformationMarkerEnd(composer)
            AppBypassRow(
                app,
                bypass,
                onToggle,
                composer,
                0x0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
