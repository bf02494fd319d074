package com.example.bondvpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.bondvpn.ads.YandexBottomBanner
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.ui.screens.HomeScreen
import com.example.bondvpn.ui.screens.ReferralScreen
import com.example.bondvpn.ui.screens.SupportScreen

class MainActivity : ComponentActivity() {

    private lateinit var repository: BondRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws edge to edge behind the transparent status and navigation bars set next.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // The application context outlives this activity, so the repository does not hold the
        // activity after it is destroyed.
        repository = BondRepository(applicationContext)

        setContent {
            // Collection pauses while the lifecycle is below STARTED, so the UI gets no state
            // updates while in the background.
            val state by viewModel.state.collectAsStateWithLifecycle()

            BondTheme {
                // The order of these checks sets precedence: referral wins over support, and home
                // shows only when neither is open.
                if (referralOpen) {
                    ReferralScreen(
                        repository = repository,
                        onBack = {
                            referralOpen = false
                            referralCodeEntryOnOpen = false
                        },
                        startInCodeActivation = referralCodeEntryOnOpen,
                    )
                } else if (supportOpen) {
                    SupportScreen(
                        repository = repository,
                        pinnedTicketId = supportPushTicketId,
                        onBack = {
                            if (supportPushTicketId != null) {
                                // A support screen opened for a pinned ticket has no home screen
                                // to return to, so back closes the activity instead of only
                                // clearing supportOpen.
                                finish()
                            } else {
                                supportOpen = false
                            }
                        },
                        onUnreadHint = { unread -> supportUnreadCount = unread },
                    )
                } else {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // weight(1f) gives HomeScreen all the height the banner below does not
                        // use, so the banner is never pushed off screen.
                        Box(modifier = Modifier.weight(1f)) {
                            HomeScreen(
                                vpnStatus = state.vpnStatus,
                                accessToken = state.accessToken,
                                profileState = state.profileState,
                                servers = state.servers,
                                selectedServerId = state.selectedServerId,
                                selectedConfig = state.selectedConfig,
                                installedApps = installedApps,
                                bypassPackages = bypassPackages,
                                bypassDomains = bypassDomains,
                                routingMode = routingMode,
                                isUpdateDownloading = isUpdateDownloading,
                                updateProgressPercent = updateProgressPercent,
                                updateProgressText = updateProgressText,
                                billingPlans = billingPlans,
                                isBillingLoading = isBillingLoading,
                                isPurchaseBusy = isPurchaseBusy,
                                billingStatusKey = billingStatusText,
                                premiumDisplayEnabled = premiumEnabled,
                                supportUnreadCount = supportUnreadCount,
                                referralEnabled = referralEntryVisible,
                                onToggleVpn = { onHomeAction1(this@MainActivity) },
                                onAction = { onHomeAction2(this@MainActivity) },
                                onLogin = { onHomeAction3(this@MainActivity) },
                                onLoginPasswordSubmit = { value -> onHomeAction4(this@MainActivity, value) },
                                onQrLoginClick = { onHomeAction5(this@MainActivity) },
                                onQrScannerClosed = { onHomeAction6(this@MainActivity) },
                                onQrScanned = { onHomeAction7(this@MainActivity) },
                                onQrApprove = { onHomeAction8(this@MainActivity) },
                                onSendEmailOtp = { value, flag -> onHomeAction9(this@MainActivity, value, flag) },
                                onEmailOtpSubmit = { onHomeAction10(this@MainActivity) },
                                onLogout = { value -> onHomeAction11(this@MainActivity, value) },
                                onAppearanceLanguageSelected = { language -> onHomeAction12(this@MainActivity, language) },
                                onSelectLocation = { onHomeAction13(this@MainActivity) },
                                onManageApps = { onHomeAction14(this@MainActivity) },
                                onOpenSelectedLocation = { onHomeAction15(this@MainActivity) },
                                onOpenApps = { onHomeAction16(this@MainActivity) },
                                onBuySubscription = { period -> onHomeAction17(this@MainActivity, period) },
                            )
                        }
                        // Subscribers see the banner only when the config allows ads for premium.
                        val showBottomBanner = adsConfig.enabled &&
                            adsConfig.showBanner &&
                            adsConfig.provider.equals("yandex", ignoreCase = true) &&
                            adsConfig.bannerAdUnitId.isNotBlank() &&
                            (adsConfig.showForPremium || state.profileState?.subscriptionActive != true)
                        // Keyed on the same config fields and subscription flag that feed
                        // showBottomBanner, so registration re-runs whenever any of them changes.
                        LaunchedEffect(
                            adsConfig.enabled,
                            adsConfig.showBanner,
                            adsConfig.provider,
                            adsConfig.bannerAdUnitId,
                            adsConfig.showForPremium,
                            state.profileState?.subscriptionActive,
                        ) {
                            // The developer premium override applies only in debug builds with the
                            // flag on, a token starting with "mock-access-", and a profile that
                            // reports subscriptionActive as exactly false. A null profile does not
                            // count.
                            val showDev = BuildConfig.DEBUG &&
                                devPremiumBuildFlag() &&
                                (state.accessToken ?: "").startsWith("mock-access-") &&
                                state.profileState?.subscriptionActive == false
                            // A null profile or a null subscription flag counts as not premium
                            // unless the developer override applies.
                            val premiumEffective = state.profileState?.subscriptionActive == true || showDev
                            // The ad unit id is passed only when the banner will actually show.
                            // Otherwise it is null, even if adsConfig holds a non-blank id.
                            WithYandexAdsRegistration(
                                annotatedAdUnitId = adsConfig.bannerAdUnitId.takeIf { showBottomBanner && it.isNotBlank() },
                                enabled = adsConfig.enabled,
                                showBanner = adsConfig.showBanner,
                                premiumEnabled = premiumEffective,
                            )
                        }
                        // The banner is composed only when every condition holds, and leaves the
                        // composition as soon as one fails.
                        if (showBottomBanner) {
                            YandexBottomBanner(adUnitId = adsConfig.bannerAdUnitId)
                        }
                    }
                }
            }
        }
    }
}
