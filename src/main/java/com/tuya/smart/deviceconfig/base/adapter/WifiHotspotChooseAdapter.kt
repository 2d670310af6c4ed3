/*
 * RecyclerView adapter listing scanned hotspots plus one trailing "other Wi-Fi" row. The view type
 * chooses the layout inflated in onCreateViewHolder, and onBindViewHolder fills the SSID and
 * signal only for real rows. Every row, footer included, reports its position to the listener, so
 * a position equal to the data size means the footer was tapped. It reuses
 * WifiChooseAdapter.ViewHolder for both row kinds.
 */
package com.tuya.smart.deviceconfig.base.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tuya.smart.deviceconfig.R
import com.tuya.smart.deviceconfig.constant.RSSI_IMAGE
import com.tuya.smart.deviceconfig.utils.wifiutil.WifiScanResult

/**
 * 热点列表，末尾添加一个"其他 Wi-Fi" footer item
 */
class WifiHotspotChooseAdapter(
    private val mData: List<WifiScanResult>
) : RecyclerView.Adapter<WifiChooseAdapter.ViewHolder>() {

    /**
     * Receives the tapped position, including the footer's. Setting a new listener replaces the
     * old one.
     */
    private var mListener: ((Int) -> Unit)? = null

    companion object {
        /**
         * Item 类型。
         * 真实的热点列表项
         */
        const val WIFI_REAL = 0

        /**
         * Item 类型。
         * 其他Wi-Fi Item
         */
        const val WIFI_OTHER = 1
    }

    override fun getItemCount(): Int {
        // Three networks give four rows: positions 0–2 are real and 3 is the footer. An empty list
        // still shows the footer alone.
        return mData.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The footer is always the last position, so its type follows the data size.
        return if (position == itemCount - 1) WIFI_OTHER else WIFI_REAL
    }

    fun setOnItemClickListener(listener: ((Int) -> Unit)) {
        mListener = listener
    }

    override fun onBindViewHolder(holder: WifiChooseAdapter.ViewHolder, position: Int) {
        // The footer has no entry in mData, so binding is skipped for it; reading mData there
        // would be out of range.
        if (position != itemCount - 1) {
            val item = mData[position]
            holder.itemView.findViewById<TextView>(R.id.etSSID).text = item.ssid

            holder.itemView.findViewById<ImageView>(R.id.ivRSSI)
                .setImageResource(RSSI_IMAGE[item.rssiLevel])
        }

        holder.itemView.setOnClickListener {
            // The click handler is set for the footer too, so callers must tell it apart by
            // position.
            mListener?.invoke(position)
        }
    }

    override fun onCreateViewHolder(
        container: ViewGroup,
        type: Int
    ): WifiChooseAdapter.ViewHolder {
        // The type comes from getItemViewType, and any value other than WIFI_REAL gets the footer
        // layout.
        return if (type == WIFI_REAL) {
            WifiChooseAdapter.ViewHolder(
                LayoutInflater.from(container.context)
                    .inflate(R.layout.config_wifi_item_wifi_hotspot_choose, container, false)
            )
        } else {
            WifiChooseAdapter.ViewHolder(
                LayoutInflater.from(container.context)
                    .inflate(R.layout.config_wifi_item_wifi_hotspot_other, container, false)
            )
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
