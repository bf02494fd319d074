/*
 * A closed set of exactly two routing modes, compared by identity.
 */
package com.example.bondvpn.data.model

enum class VpnRoutingMode {
    NORMAL,
    SOCIAL_ONLY
}
