package com.example.bondvpn.data

import android.content.Context
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage

/** The repository as MainActivity builds it. */
internal fun appRepository(context: Context) = BondRepository(context.applicationContext, TokenStorage(context), false)
