/*
 * RecyclerView adapter that lists device activation results. Each row shows a success or failure
 * status image, an icon loaded from the bean's icon string, and the device name or a default
 * label. It keeps the caller's list by reference, so setData clears and refills that same list
 * before asking for a full redraw.
 */
package com.tuya.smart.deviceconfig.auto.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tuya.smart.deviceconfig.R;
import com.tuya.smart.deviceconfig.auto.bean.ActiveResultUiBean;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LightningDeviceBindAdapter extends RecyclerView.Adapter<LightningDeviceBindAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Not copied: changes made through setData also appear in the list the caller passed to the
     * constructor.
     */
    private List<ActiveResultUiBean> mBeanList;

    public LightningDeviceBindAdapter(Context context, List<ActiveResultUiBean> beanList) {
        mContext = context;
        mBeanList = beanList;
    }

    @Override
    public int getItemCount() {
        return mBeanList.size();
    }

    /**
     * Clearing happens before the null check, so passing null empties the list. Synchronized only
     * against other setData calls on this adapter.
     */
    public synchronized void setData(List<ActiveResultUiBean> beanList) {
        mBeanList.clear();
        if (beanList != null) {
            mBeanList.addAll(beanList);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry returns early and leaves the row showing whatever it was last bound to.
        ActiveResultUiBean activeResultUiBean = mBeanList.get(position);
        if (activeResultUiBean == null) {
            return;
        }
        // Both branches set the status background, so a recycled row never keeps the previous
        // row's state.
        if (activeResultUiBean.isSuccess()) {
            holder.mStatusView.setBackgroundResource(R.drawable.config_success);
        } else {
            holder.mStatusView.setBackgroundResource(R.drawable.config_failure);
        }
        // The icon string is parsed as a URI for the drawee view. An empty or null string uses the
        // placeholder background instead, with a recycled row's image cleared.
        if (!TextUtils.isEmpty(activeResultUiBean.getIcon())) {
            Uri uri = Uri.parse(activeResultUiBean.getIcon());
            holder.mIconView.setImageURI(uri);
        } else {
            holder.mIconView.setImageURI((Uri) null);
            holder.mIconView.setBackgroundResource(R.drawable.config_bitmap);
        }
        // An empty or null name falls back to the config_new_device string resource.
        if (!TextUtils.isEmpty(activeResultUiBean.getName())) {
            holder.mNameView.setText(activeResultUiBean.getName());
        } else {
            holder.mNameView.setText(R.string.config_new_device);
        }
    }

    @Override
    @NotNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching to RecyclerView.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.config_lightning_device_show_layout, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the three row views once per inflated row so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mNameView;
        final SimpleDraweeView mIconView;
        final ImageView mStatusView;

        ViewHolder(View view) {
            super(view);
            mNameView = view.findViewById(R.id.tv_device_name);
            mIconView = view.findViewById(R.id.iv_device_icon);
            mStatusView = view.findViewById(R.id.iv_choose_icon);
        }
    }
}
