package com.tuya.smart.activator.core.usecase.utils

import android.text.TextUtils
import java.util.TimeZone

object CommonUtil {

    fun getTimeZone() : String? {
        val timeZone = TimeZone.getDefault()

        // Fallback when there is no default zone, its display name is empty, or the name has no
        // sign.
        var tzString = "+08:00"
        timeZone?.run {
            val displayName = timeZone.displayName
            if (!TextUtils.isEmpty(displayName)) {
                var index = displayName.indexOf("+", 0, false)
                if (index == -1) {
                    index = displayName.indexOf("-", 0, false)
                }
                if (index != -1) {
                    tzString = displayName.substring(index)
                }
                // Inserts a colon after the sign and two hour digits, e.g. "GMT+0800" gives
                // "+0800", then "+08:00".
                tzString = if (!tzString.contains(":")) {
                    StringBuilder().append(tzString.substring(0, 3)).append(":")
                        .append(tzString.substring(3)).toString()
                } else {
                    tzString
                }
            }
        }
        return tzString
    }

}
