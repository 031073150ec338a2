/*
 * Lists minute choices, showing each with its label. Tapping a row sets that row's getMinutes
 * value as the host activity's OK result under the key "result" and finishes the host.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvotia.replyany.Models.MinutesM;
import com.pelvotia.replyany.R;

import java.util.List;

public class MinutesAdapter extends RecyclerView.Adapter<MinutesAdapter.ViewHolder>{

    /**
     * Must be the activity hosting the list, because a click calls setResult and finish on it. The
     * result only reaches a caller if this activity was started for a result.
     */
    Activity context;
    List<MinutesM> minutesMS;

    public MinutesAdapter(Activity context, List<MinutesM> minutesMS) {
        this.context = context;
        this.minutesMS = minutesMS;
    }

    @Override
    public MinutesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_minutes, null);
        MinutesAdapter.ViewHolder viewHolder = new MinutesAdapter.ViewHolder(itemLayoutView);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MinutesAdapter.ViewHolder holder, int position) {
//         - get element from your dataset at this position
        //        - replace the contents of the view with that element

        final MinutesM minutesM = minutesMS.get(position);

        // tv_minutes shows the value that a click returns; tv_min shows the model's second text.
        holder.tv_minutes.setText(minutesM.getMinutes());
        holder.tv_min.setText(minutesM.getMin());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("result",minutesM.getMinutes());
                // The result is set before finish so that it is delivered when the activity
                // closes.
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            }
        });

    }

    @Override
    public int getItemCount() {
        return minutesMS.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        TextView tv_minutes,tv_min;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            tv_minutes = (TextView) itemLayoutView.findViewById(R.id.tv_minutes);
            tv_min = (TextView) itemLayoutView.findViewById(R.id.tv_min);

        }
    }
}
