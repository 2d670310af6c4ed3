/*
 * A two-page pager adapter. Page 0 shows configuration progress and page 1 the bind-success
 * screen, and both are created from the same optional bundle.
 */
package com.tuya.smart.deviceconfig.base.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.tuya.smart.deviceconfig.base.fragment.ConfigProgressFragment
import com.tuya.smart.deviceconfig.base.fragment.DeviceWifiBindSuccessFragment

class ProgressAndResultAdapter(
    fragmentManager: FragmentManager,
    val bundle: Bundle?
) : FragmentPagerAdapter(fragmentManager) {
    override fun getCount(): Int {
        return 2
    }

    /**
     * Any position other than 0 yields the success page.
     */
    override fun getItem(position: Int): Fragment {
        if (position == 0) {
            return ConfigProgressFragment.getFragment(bundle)
        }
        return DeviceWifiBindSuccessFragment.getFragment(bundle)
    }
}
