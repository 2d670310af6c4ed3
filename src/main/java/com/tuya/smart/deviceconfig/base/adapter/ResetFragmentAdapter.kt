/*
 * Pager adapter showing one reset-step fragment per LinkModeStepBean. All fragments are created up
 * front in init, and each gets its step, first and last flags, the video url and the link mode as
 * arguments. Each is kept both in a list exposed by getFragments and in an index-keyed map that
 * getItem reads.
 */
package com.tuya.smart.deviceconfig.base.adapter

import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.tuya.smart.activator.guide.api.bean.LinkModeStepBean
import com.tuya.smart.deviceconfig.base.fragment.ResetDeviceStepFragment

class ResetFragmentAdapter(
    fragmentManager: FragmentManager,
    private val models: List<LinkModeStepBean>,
    private val url: String,
    private val linkMode: Int
) : FragmentPagerAdapter(fragmentManager) {

    private val mFragments: MutableList<ResetDeviceStepFragment> = mutableListOf()
    private val mFragmentMap: SparseArray<ResetDeviceStepFragment>

    init {
        mFragmentMap = SparseArray();
        models.forEachIndexed { index, item ->
            ResetDeviceStepFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable("model", item)
                bundle.putBoolean("isFirst", index == 0)
                // With a single step, both isFirst and isLast are true.
                bundle.putBoolean("isLast", index == models.size - 1)
                bundle.putString("video_url", url)
                bundle.putInt("link_mode", linkMode)
                arguments = bundle
            }.also {
                mFragmentMap.put(index, it)
                mFragments.add(it)
            }
        }
    }

    /**
     * Clears only the index map. The list returned by getFragments keeps its entries.
     */
    fun destroy() {
        mFragmentMap.clear();
    }

    fun getFragments(): List<ResetDeviceStepFragment> = mFragments

    override fun getCount(): Int {
        return models.size
    }

    override fun getItem(position: Int): Fragment {
        // Returns the instance built in init, so the pager receives the same fragment for a
        // position every time.
        return mFragmentMap[position]
    }

}
