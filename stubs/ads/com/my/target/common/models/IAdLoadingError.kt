// Stand-in for the myTarget SDK (com.my.target.common.models), written from the app's callers (VkAdsManager,
// VkBottomBanner): the reason a load got no ad.
package com.my.target.common.models

interface IAdLoadingError {
    val message: String
}

internal class AdLoadingError(override val message: String) : IAdLoadingError
