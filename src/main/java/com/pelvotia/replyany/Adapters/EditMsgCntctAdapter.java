/*
 * Shows contacts as checkable rows for picking the recipients of a message being edited. Each
 * ContactM carries its own selected flag. When the host is SelectEditMsgCntctActivity, binding and
 * tapping mirror flagged contacts into selectedSmsContacts and pass that list to MyApplication
 * after each change. Letter headers come from comparing each name's first character with the row
 * above, pictures load through Picasso, and getFilter narrows the list by name over a full
 * snapshot.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelvotia.replyany.Activities.SelectEditMsgCntctActivity;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class EditMsgCntctAdapter extends RecyclerView.Adapter<EditMsgCntctAdapter.ViewHolder> {
    Animation checkAnim;
    List<ContactM> filterArr;

    Activity activity;
    List<ContactM> contactMS;
    String startLatter = "";
    /**
     * Starts empty; flagged contacts join it on bind, and taps add or remove them, only under
     * SelectEditMsgCntctActivity.
     */
    List<ContactM> selectedSmsContacts;

    public EditMsgCntctAdapter(Activity activity, List<ContactM> contactMS) {
        this.activity = activity;
        this.contactMS = contactMS;
        selectedSmsContacts = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contacts, null);
        ViewHolder viewHolder = new ViewHolder(view);
        // Reloaded with each new holder; every row starts whichever instance was loaded last.
        checkAnim = AnimationUtils.loadAnimation(activity, R.anim.check_bounce);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ContactM contactM = contactMS.get(position);
        if (contactM.getIsSelected()) {
            holder.iv_check.setVisibility(View.VISIBLE);
            if (activity instanceof SelectEditMsgCntctActivity) {
                // The contains check keeps a rebound flagged row from being added twice.
                if (!selectedSmsContacts.contains(contactM)) {
                    selectedSmsContacts.add(contactM);
                    MyApplication.getInstance().setSelectSmsContacts(selectedSmsContacts);
                }
            }
        } else {
            holder.iv_check.setVisibility(View.GONE);
        }

        // Names must be non-empty, since charAt(0) throws on an empty string.
        String s = String.valueOf(contactM.getName().charAt(0));
        holder.tv_start_latter.setText(s);
        // The previous letter is that of the row above in the shown list, so headers hold across
        // filter results and whatever order rows are bound in.
        startLatter = position == 0 ? "" : String.valueOf(contactMS.get(position - 1).getName().charAt(0));
        // Example: with Mia above Max both start with M, so Max hides its header and divider; Noah
        // after Max shows both.
        if (!startLatter.equals(s)) {
            startLatter = s;
            holder.tv_start_latter.setVisibility(View.VISIBLE);
            if (position != 0) {
                holder.devider_view.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tv_start_latter.setVisibility(View.GONE);
            holder.devider_view.setVisibility(View.GONE);
        }

        // Without a user image, the view goes back to its plain grey avatar.
        if (contactM.getUserImage() != null) {
            // Picasso loads the picture asynchronously into the view.
            Picasso.get().load(contactM.getUserImage()).into(holder.iv_contact_image);
        } else {
            holder.iv_contact_image.setImageResource(R.color.avatar_grey);
        }
        holder.tv_contact_name.setText(contactM.getName());
        holder.tv_contact_number.setText(contactM.getContactNum());

        // The listener is replaced on each bind and acts on the contact bound now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking sets the flag, shows and animates the mark, and appends to the list
                // without a contains test, relying on an unchecked contact not being in it.
                // Unchecking clears the flag and removes the contact. Under any other host only
                // the flag and mark change.
                if (!contactM.getIsSelected()) {
                    contactM.setIsSelected(true);
                    holder.iv_check.setVisibility(View.VISIBLE);
                    holder.iv_check.startAnimation(checkAnim);

                    if (activity instanceof SelectEditMsgCntctActivity) {
                        selectedSmsContacts.add(contactM);
                        MyApplication.getInstance().setSelectSmsContacts(selectedSmsContacts);
                    }
                } else {
                    contactM.setIsSelected(false);
                    holder.iv_check.setVisibility(View.GONE);
                    if (activity instanceof SelectEditMsgCntctActivity) {
                        selectedSmsContacts.remove(contactM);
                        MyApplication.getInstance().setSelectSmsContacts(selectedSmsContacts);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactMS.size();
    }

    /**
     * One view type per position ties each holder to a single position. A filter can put another
     * contact at that position, so bind sets the check mark and header afresh.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * All filters returned here share filterArr; performFiltering runs off the main thread and
     * publishResults on it.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence keyword) {
                FilterResults filterResults = new FilterResults();
                ArrayList<ContactM> tempList = new ArrayList<ContactM>();

                if (filterArr == null) {
                    // Copied once, on the first run, so each search starts from the full list
                    // instead of the previous result.
                    filterArr = new ArrayList<ContactM>(contactMS);
                }

                // Example: "MA" becomes "ma" and keeps Max and Emma but not Noah; a null or empty
                // keyword gives back the full snapshot.
                if (keyword != null && keyword.length() != 0) {

                    // search content in contact list
                    keyword = keyword.toString().toLowerCase();
                    for (int i = 0; i < filterArr.size(); i++) {
                        if (filterArr.get(i).getName().toLowerCase().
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
                // Result items are the same objects, so selected flags survive filtering and bind
                // redraws check marks from them.
                contactMS = (ArrayList<ContactM>) results.values;

                if (contactMS == null) {
                    contactMS = new ArrayList<ContactM>();
                }
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_start_latter, tv_contact_name, tv_contact_number;
        CircleImageView iv_contact_image;
        View devider_view;
        ImageView iv_check;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_start_latter = itemView.findViewById(R.id.tv_start_latter);
            iv_contact_image = itemView.findViewById(R.id.iv_contact_image);
            tv_contact_name = itemView.findViewById(R.id.tv_contact_name);
            tv_contact_number = itemView.findViewById(R.id.tv_contact_number);
            devider_view = itemView.findViewById(R.id.devider_view);
            iv_check = itemView.findViewById(R.id.iv_check);
        }
    }
}
