package com.example.bondvpn.data.model

/**
 * Every default keeps ads off, so an instance built with no arguments shows nothing. Pacing still
 * defaults to 180 seconds between ads and 10 per day.
 */
data class AdsConfig(
    // Глобальный kill-switch рекламы
    val enabled: Boolean = false,

    // Текущий рекламный провайдер на клиенте
    val provider: String = "admob",

    // Показывать рекламу premium-пользователям
    val showForPremium: Boolean = false,

    // Триггеры показа
    val showOnConnect: Boolean = false,
    val showOnDisconnect: Boolean = false,

    // Ad unit IDs / slot IDs
    val interstitialAdUnitId: String = "",
    val bannerAdUnitId: String = "",

    // Баннер
    val showBanner: Boolean = false,
    val bannerProvider: String = "",
    val vkBannerSlotId: String = "",
    val vkInterstitialSlotId: String = "",

    // Pacing / frequency cap
    val minSecondsBetweenAds: Int = 180,
    val maxAdsPerDay: Int = 10,

    val premiumEnabled: Boolean? = null,

    val updatedAt: String = ""
)
