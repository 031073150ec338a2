/*
 * Shows FAQ entries as collapsible rows. onCreateViewHolder inflates list_item_faq and the
 * ViewHolder looks up its views. onBindViewHolder fills the question and answer from the item at
 * that position and makes a tap anywhere on the row toggle the answer. Whether a row is open is
 * held only in the answer view's visibility, never in the model, so every rebind resets a row to
 * closed. The list passed in is kept by reference and read live by getItemCount and
 * onBindViewHolder.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvotia.replyany.Models.FaqListM;
import com.pelvotia.replyany.R;

import java.util.List;

public class FaqListAdapter extends RecyclerView.Adapter<FaqListAdapter.ViewHolder>{

    Activity activity;
    List<FaqListM> faqListMS;

    public FaqListAdapter(Activity activity, List<FaqListM> faqListMS) {
        this.activity = activity;
        this.faqListMS = faqListMS;
    }

    @NonNull
    @Override
    public FaqListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_faq,null);
        FaqListAdapter.ViewHolder viewHolder = new FaqListAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final FaqListAdapter.ViewHolder holder, final int i) {
        final FaqListM faqListM = faqListMS.get(i);

        holder.tv_question.setText(faqListM.getQuestion());
        holder.tv_answer.setText(faqListM.getAnswer());
        // A recycled holder may still show another question's answer, so each bind starts collapsed.
        holder.rel_answer.setVisibility(View.GONE);
        // Plus marks a closed row and minus an open one; the click handler swaps the icon together
        // with the answer's visibility so the two stay in step.
        holder.iv_add_minus.setBackgroundResource(R.drawable.ic_add_black_24dp);

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle reads the current visibility instead of a stored flag, so a row that
                // was opened and then rebound starts closed again and the next tap opens it.
                if(holder.rel_answer.getVisibility() == View.GONE)
                {
                    holder.rel_answer.setVisibility(View.VISIBLE);
                    holder.iv_add_minus.setBackgroundResource(R.drawable.ic_remove_black_24dp);
                }
                else
                {
                    holder.rel_answer.setVisibility(View.GONE);
                    holder.iv_add_minus.setBackgroundResource(R.drawable.ic_add_black_24dp);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return faqListMS.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rel_question, rel_answer;
        TextView tv_question, tv_answer;
        ImageView iv_add_minus;

        public ViewHolder(View itemView)
        {
            super(itemView);

            rel_question = (RelativeLayout)itemView.findViewById(R.id.rel_question);
            rel_answer = (RelativeLayout)itemView.findViewById(R.id.rel_answer);

            tv_question = (TextView)itemView.findViewById(R.id.tv_question);
            tv_answer = (TextView)itemView.findViewById(R.id.tv_answer);

            iv_add_minus = (ImageView)itemView.findViewById(R.id.iv_add_minus);
        }
    }
}
