/*
 * Shows message templates as rows with a check icon and passes the tapped template's text and id
 * to the hosting activity. Only AddNewMessageActivity or EditMessageActivity receives them; other
 * hosts only see the selection change. The selection is kept both in each model's isSelect flag
 * and in lastSelectPos. A tap marks the new row, clears the old one and calls notifyDataSetChanged
 * so every row redraws its icon from its flag.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvotia.replyany.Activities.AddNewMessageActivity;
import com.pelvotia.replyany.Activities.EditMessageActivity;
import com.pelvotia.replyany.Models.MessageTempletsM;
import com.pelvotia.replyany.R;

import java.util.List;

public class MessageTempletsAdapter extends RecyclerView.Adapter<MessageTempletsAdapter.ViewHolder>{

    Activity activity;
    /**
     * The caller's list is used directly, and the isSelect flags are written into its items.
     */
    List<MessageTempletsM> messageTempletsMS;
    // 20000 marks that no template has been selected yet
    int lastSelectPos = 20000;

    public MessageTempletsAdapter(Activity activity, List<MessageTempletsM> messageTempletsMS) {
        this.activity = activity;
        this.messageTempletsMS = messageTempletsMS;
    }

    @Override
    public MessageTempletsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_templets, null);
        MessageTempletsAdapter.ViewHolder viewHolder = new MessageTempletsAdapter.ViewHolder(itemLayoutView);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MessageTempletsAdapter.ViewHolder holder, final int position) {
//         - get element from your dataset at this position
        //        - replace the contents of the view with that element

        final MessageTempletsM messageTempletsM = messageTempletsMS.get(position);

        // The icon is set on every bind from the model flag, because a reused holder keeps the
        // previous row's icon.
        if(!messageTempletsM.getIsSelect()){
            holder.iv_check.setBackgroundResource(R.drawable.ic_unselect);
        } else {
            holder.iv_check.setBackgroundResource(R.drawable.ic_select);
        }

        holder.tv_message.setText(messageTempletsM.getMessage());

        // The click uses the position and model captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(lastSelectPos == 20000){
                    // On the first tap, a model already flagged as selected does nothing.
                    // lastSelectPos then stays at 20000 and nothing is sent to the activity.
                    if(!messageTempletsM.getIsSelect()){

                        messageTempletsMS.get(position).setIsSelect(true);
                        holder.iv_check.setBackgroundResource(R.drawable.ic_select);
                        lastSelectPos = position;
                        if (activity instanceof AddNewMessageActivity){
                            ((AddNewMessageActivity)activity).setMessageOnMessageField(messageTempletsM.getMessage(),messageTempletsM.getId());
                        } else if(activity instanceof EditMessageActivity){
                            ((EditMessageActivity)activity).setMessageOnMessageField(messageTempletsM.getMessage(),messageTempletsM.getId());
                        }
                        notifyDataSetChanged();
                    }
                } else if(lastSelectPos == position){
                    messageTempletsMS.get(position).setIsSelect(true);
                    holder.iv_check.setBackgroundResource(R.drawable.ic_select);
                    lastSelectPos = position;
                    if (activity instanceof AddNewMessageActivity){
                        ((AddNewMessageActivity)activity).setMessageOnMessageField(messageTempletsM.getMessage(),messageTempletsM.getId());
                    } else if(activity instanceof EditMessageActivity){
                        ((EditMessageActivity)activity).setMessageOnMessageField(messageTempletsM.getMessage(),messageTempletsM.getId());
                    }
                } else {

                    holder.iv_check.setBackgroundResource(R.drawable.ic_select);
                    // Example: row 2 is selected and row 5 is tapped. Model 2's flag is cleared,
                    // model 5's is set and lastSelectPos becomes 5, then the notify redraws row 2
                    // with the unselected icon.
                    messageTempletsMS.get(lastSelectPos).setIsSelect(false);
                    messageTempletsM.setIsSelect(true);
                    lastSelectPos = position;
                    if (activity instanceof AddNewMessageActivity){
                        ((AddNewMessageActivity)activity).setMessageOnMessageField(messageTempletsM.getMessage(),messageTempletsM.getId());
                    } else if(activity instanceof EditMessageActivity){
                        ((EditMessageActivity)activity).setMessageOnMessageField(messageTempletsM.getMessage(),messageTempletsM.getId());
                    }
                    notifyDataSetChanged();
                }



            }
        });


    }

    @Override
    public int getItemCount() {
        return messageTempletsMS.size();
    }

    /**
     * Holds the check icon and the text view of one template row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {

        ImageView iv_check;
        TextView tv_message;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            iv_check = (ImageView) itemLayoutView.findViewById(R.id.iv_check);
            tv_message = (TextView) itemLayoutView.findViewById(R.id.tv_message);

        }
    }
}
