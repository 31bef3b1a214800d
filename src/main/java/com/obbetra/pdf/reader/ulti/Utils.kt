package com.obbetra.pdf.reader.ulti

import android.content.Context
import com.facebook.adx.commons.NetworkUtils

object Utils {
    /**
     * Delegates entirely to NetworkUtils.isOnline with the given context.
     */
    fun IsNetworkConnected(context: Context): Boolean = NetworkUtils.isOnline(context)
}
