/*
 * Lists countries as "name (+code)" rows and lets the user pick one. A tap puts the country's name
 * and its code with a leading plus into the result Intent, sets RESULT_OK and finishes the
 * activity. getFilter narrows the rows by a case-insensitive substring of the country name. It
 * searches a copy of the full list taken on its first run.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.pelvotia.replyany.Models.SelectCountryM;
import com.pelvotia.replyany.R;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.ViewHolder> {

    Activity activity;
    List<SelectCountryM> countryMS;
    List<SelectCountryM> filterArr;

    public CountryCodeAdapter(Activity activity, List<SelectCountryM> countryMS) {
        this.activity = activity;
        this.countryMS = countryMS;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country_codes, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final SelectCountryM countryM = countryMS.get(position);

        // Codes are stored without a plus: for name France and code 33 the row reads France (+33),
        // and the result gets the same plus prefix.
        holder.tv_country_code.setText(countryM.getCountryName() + " (+" + countryM.getCountryCode() + ")");

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller must read the extras under these exact keys, countryName and
                // countryCode.
                intent.putExtra("countryName", countryM.getCountryName());
                intent.putExtra("countryCode", "+" + countryM.getCountryCode());
                activity.setResult(Activity.RESULT_OK, intent);
                // Finishing right away means one tap both chooses and closes; the caller receives
                // the result once this activity ends.
                activity.finish();

            }
        });
    }

    @Override
    public int getItemCount() {
        return countryMS.size();
    }

    /**
     * Android's Filter runs the filtering on a worker thread and the publishing on the main
     * thread; every filter returned here shares filterArr.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence keyword) {
                FilterResults filterResults = new FilterResults();
                ArrayList<SelectCountryM> tempList = new ArrayList<SelectCountryM>();

                if (filterArr == null) {
                    // Copied on the first run only, while countryMS still holds the full list, so
                    // later searches never narrow an earlier result.
                    filterArr = new ArrayList<SelectCountryM>(countryMS);
                }

                // Example: "UNI" becomes "uni" and keeps every name containing it in any case; a
                // null or empty keyword returns the full copy.
                if (keyword != null && keyword.length() != 0) {

                    // search content in country list
                    keyword = keyword.toString().toLowerCase();
                    for (int i = 0; i < filterArr.size(); i++) {
                        if (filterArr.get(i).getCountryName().toLowerCase().
                                contains(keyword.toString())) {
                            tempList.add(filterArr.get(i));
                        }
                    }

                    filterResults.count = tempList.size();
                    filterResults.values = tempList;

                } else {
                    filterResults.count = filterArr.size();
                    filterResults.values = filterArr;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Swaps in the result list, which is the snapshot itself when the keyword was
                // empty.
                countryMS = (ArrayList<SelectCountryM>) results.values;

                if (countryMS == null) {
                    countryMS = new ArrayList<SelectCountryM>();
                }
                // Rebinds every row to the new list.
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_country_code;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_country_code = itemView.findViewById(R.id.tv_country_code);
        }
    }
}
