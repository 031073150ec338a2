/*
 * Fills message-history rows of list_item_history, each showing the contact name, the message
 * text, its date string and a label naming the channel it was sent through. onBindViewHolder reads
 * the HistoryM at the bound position and maps its history type code to that label. The list is
 * kept by reference, so changes the caller makes show up once the adapter is notified.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvotia.replyany.Models.HistoryM;
import com.pelvotia.replyany.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder>{

    Activity activity;
    List<HistoryM> historyMS;

    public HistoryAdapter(Activity activity, List<HistoryM> historyMS) {
        this.activity = activity;
        this.historyMS = historyMS;
    }

    @NonNull
    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_history,null);
        HistoryAdapter.ViewHolder viewHolder = new HistoryAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryAdapter.ViewHolder holder, int i) {
        HistoryM historyM = historyMS.get(i);

        holder.tv_name.setText(historyM.getUserName());
        holder.tv_message.setText(historyM.getMessage());
        // The date is shown exactly as the model holds it; no formatting happens here.
        holder.tv_date.setText(historyM.getDate());

        // Type codes are matched exactly and case-sensitively against seven values: "SMS" gives
        // "Sent on SMS", but "sms" matches none of them, and a code that matches nothing leaves
        // the label's text untouched.
        if(historyM.getHistoryType().equals("CALL"))
        {
            holder.tv_message_type.setText("Sent on call");
        }else if(historyM.getHistoryType().equals("SMS")){
            holder.tv_message_type.setText("Sent on SMS");
        }else if(historyM.getHistoryType().equals("FACEBOOK")){
            holder.tv_message_type.setText("Sent on facebook");
        }else if(historyM.getHistoryType().equals("WHATSAPP")){
            holder.tv_message_type.setText("Sent on whatsapp");
        }else if(historyM.getHistoryType().equals("SKYPE")){
            holder.tv_message_type.setText("Sent on skype");
        }else if(historyM.getHistoryType().equals("INSTAGRAM")){
            holder.tv_message_type.setText("Sent on instagram");
        }else if(historyM.getHistoryType().equals("GMAIL")){
            holder.tv_message_type.setText("Sent on gmail");
        }
    }

    @Override
    public int getItemCount() {
        return historyMS.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView iv_contact;
        TextView tv_name, tv_message,tv_message_type, tv_date;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            iv_contact = (CircleImageView)itemView.findViewById(R.id.iv_contact);

            tv_name = (TextView)itemView.findViewById(R.id.tv_name);
            tv_message = (TextView)itemView.findViewById(R.id.tv_message);
            tv_message_type = (TextView)itemView.findViewById(R.id.tv_message_type);
            tv_date = (TextView)itemView.findViewById(R.id.tv_date);
        }
    }
}
