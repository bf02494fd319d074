/*
 * Pairs a server id with its measured ping in milliseconds.
 */
package com.example.bondvpn.utils

data class BestServerResult(
    val serverId: Int,
    val pingMs: Int
)
