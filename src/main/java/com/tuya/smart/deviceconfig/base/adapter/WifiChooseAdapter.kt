/*
 * RecyclerView adapter listing scanned Wi-Fi networks. Each row shows the SSID, the frequency, a
 * signal icon and a lock icon for secured networks. Rows report taps as the clicked position to
 * the single listener set through setOnClickListener. Its nested ViewHolder is also used by
 * WifiHotspotChooseAdapter.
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

class WifiChooseAdapter(
    private val mData: List<WifiScanResult>
) : RecyclerView.Adapter<WifiChooseAdapter.ViewHolder>() {

    /**
     * Only one listener is held; setting another replaces it.
     */
    private var mListener: ((Int) -> Unit)? = null

    override fun getItemCount(): Int {
        return mData.size
    }

    fun setOnClickListener(listener: ((Int) -> Unit)) {
        mListener = listener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mData[position]
        holder.itemView.findViewById<TextView>(R.id.etSSID).text = item.ssid
        holder.itemView.findViewById<TextView>(R.id.tvFreq).text = item.frequency

        // rssiLevel is used directly as an index into RSSI_IMAGE, so it must lie within that
        // table's bounds.
        holder.itemView.findViewById<ImageView>(R.id.ivRSSI)
            .setImageResource(RSSI_IMAGE[item.rssiLevel])

        // INVISIBLE rather than GONE keeps the lock's space, so rows line up whether or not the
        // network is open.
        holder.itemView.findViewById<ImageView>(R.id.ivLock).visibility =
            if (item.isOpenWifi) View.INVISIBLE else View.VISIBLE

        holder.itemView.setOnClickListener {
            // The position is captured at bind time. A tap before any listener is set does
            // nothing.
            mListener?.invoke(position)
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(container.context)
                .inflate(R.layout.config_wifi_item_wifi_choose, container, false)
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
