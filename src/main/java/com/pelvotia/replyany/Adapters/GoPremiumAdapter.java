/*
 * Binds premium feature entries to rows of list_item_go_premium, where each row shows a circle
 * background, an icon and a name taken from the model at that position. The model supplies
 * drawable resource ids, which are applied as view backgrounds rather than as image content. Rows
 * have no click handling, so the list is display only.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvotia.replyany.Models.GoPremiumM;
import com.pelvotia.replyany.R;

import java.util.List;

public class GoPremiumAdapter extends RecyclerView.Adapter<GoPremiumAdapter.ViewHolder>{

    Activity activity;
    /**
     * Kept by reference; getItemCount reads its size on every call, so the caller's later changes
     * count once the adapter is notified.
     */
    List<GoPremiumM> goPremiumMS;

    public GoPremiumAdapter(Activity activity, List<GoPremiumM> goPremiumMS) {
        this.activity = activity;
        this.goPremiumMS = goPremiumMS;
    }

    @NonNull
    @Override
    public GoPremiumAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_go_premium,null);
        GoPremiumAdapter.ViewHolder viewHolder = new GoPremiumAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull GoPremiumAdapter.ViewHolder holder, int i) {
        GoPremiumM goPremiumM = goPremiumMS.get(i);

        // Each call takes a drawable resource id from the model; an id of 0 removes the background
        // instead of showing an image.
        holder.iv_circle.setBackgroundResource(goPremiumM.getCircleImage());
        holder.iv_icon.setBackgroundResource(goPremiumM.getIconImage());
        holder.tv_name.setText(goPremiumM.getName());
    }

    @Override
    public int getItemCount() {
        return goPremiumMS.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_circle, iv_icon;
        TextView tv_name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tv_name = (TextView)itemView.findViewById(R.id.tv_name);

            iv_circle = (ImageView)itemView.findViewById(R.id.iv_circle);
            iv_icon = (ImageView)itemView.findViewById(R.id.iv_icon);
        }
    }
}
