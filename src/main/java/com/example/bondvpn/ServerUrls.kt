package com.example.bondvpn

import java.net.URI

/**
 * The one setting that points every server URL the app names at another base, such as the backend
 * stand-in on this machine: the system property `bondvpn.server.base` (e.g. http://127.0.0.1:8080).
 * Unset, each URL stays as the code names it; set, its scheme, host and port are replaced and its
 * path and query kept.
 */
object ServerUrls {
    const val PROPERTY = "bondvpn.server.base"

    fun of(url: String): String {
        val base = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return url
        val uri = URI(url)
        val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
        return base + path + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
