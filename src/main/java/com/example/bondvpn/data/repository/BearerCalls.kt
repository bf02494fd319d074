/*
 * Both helpers prefix the given token with "Bearer " and pass the resulting header value to the
 * suspend block, returning its result.
 */
package com.example.bondvpn.data.repository

internal suspend inline fun <T> callWithToken(
    accessToken: String,
    noinline block: suspend (auth: String) -> T
): T {
    val auth = "Bearer $accessToken"
    return block(auth)
}

internal suspend inline fun <T> callWithRefreshedToken(
    refreshedToken: String,
    noinline block: suspend (auth: String) -> T
): T {
    val auth = "Bearer $refreshedToken"
    return block(auth)
}
