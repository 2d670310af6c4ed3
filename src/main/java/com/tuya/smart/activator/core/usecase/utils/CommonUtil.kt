/*
 * Returns the default zone's standard UTC offset as a sign followed by hours and minutes, such as
 * "+08:00" or "-05:00", and falls back to "+08:00" when no default zone is available.
 */
package com.tuya.smart.activator.core.usecase.utils

import android.text.TextUtils
import java.util.Locale
import java.util.TimeZone

object CommonUtil {

    fun getTimeZone() : String? {
        val timeZone = TimeZone.getDefault()

        // Fallback when there is no default zone.
        var tzString = "+08:00"
        timeZone?.run {
            // The zone's standard offset as "GMT+08:00"; a zone's display name mostly carries no offset.
            val offset = rawOffset / 60000
            val displayName = String.format(Locale.US, "GMT%s%02d:%02d", if (offset < 0) "-" else "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)
            if (!TextUtils.isEmpty(displayName)) {
                var index = displayName.indexOf("+", 0, false)
                if (index == -1) {
                    index = displayName.indexOf("-", 0, false)
                }
                if (index != -1) {
                    tzString = displayName.substring(index)
                }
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
