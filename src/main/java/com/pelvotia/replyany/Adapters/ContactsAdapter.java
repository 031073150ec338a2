/*
 * Shows contacts as checkable rows and keeps the checked ones in lists handed to MyApplication. A
 * contact's checked state lives on ContactM itself. Binding and tapping mirror it into
 * selectedGroupContacts when the host is SelectContactsForGorupCreation or
 * EditGroupContactsActivity, or into selectedSmsContacts when it is SelectContactActivity, and
 * pass the changed list to MyApplication after each change. Rows get letter headers from comparing
 * first characters with the row above. getFilter narrows the shown list by name, searching a full
 * snapshot taken on first use, then rebinds every row.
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

import com.pelvotia.replyany.Activities.EditGroupContactsActivity;
import com.pelvotia.replyany.Activities.SelectContactActivity;
import com.pelvotia.replyany.Activities.SelectContactsForGorupCreation;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.MyBounceInterpolator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    MyBounceInterpolator interpolator;
    /**
     * Loaded again on every holder creation; every row starts the most recently loaded instance.
     */
    Animation checkAnim;
    /**
     * Full contact list, copied on the first filter run and searched by every later run; null
     * until then.
     */
    List<ContactM> filterArr;

    Activity activity;
    List<ContactM> contactMS;
    String startLatter = "";
    /**
     * Each add or remove is followed by handing the whole list to MyApplication. Both start empty
     * and fill from contacts already flagged selected and from taps.
     */
    List<ContactM> selectedGroupContacts, selectedSmsContacts;

    public ContactsAdapter(Activity activity, List<ContactM> contactMS) {
        this.activity = activity;
        this.contactMS = contactMS;
        selectedGroupContacts = new ArrayList<>();
        selectedSmsContacts = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contacts, null);
        ViewHolder viewHolder = new ViewHolder(view);
        checkAnim = AnimationUtils.loadAnimation(activity, R.anim.check_bounce);
        // Runs on every holder creation, which with one view type per position happens for each
        // newly shown position, so the group list is seeded from flagged contacts as rows are
        // created.
        updateArrayValues();
        return viewHolder;
    }

    /**
     * Scans all of contactMS and adds each flagged contact missing from selectedGroupContacts,
     * whatever the host activity; contains relies on ContactM's equals to skip ones already added.
     */
    public void updateArrayValues() {
        for (int i = 0; i < contactMS.size(); i++) {
            ContactM contactM = contactMS.get(i);
            if (contactM.getIsSelected()) {
                if (!selectedGroupContacts.contains(contactM)) {
                    selectedGroupContacts.add(contactM);
                    MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ContactM contactM = contactMS.get(position);
        // Rebinding a flagged row must not add it twice, hence the contains checks; an unflagged
        // row is left to the tap handler, which removes it.
        if (contactM.getIsSelected()) {
            holder.iv_check.setVisibility(View.VISIBLE);
            if (activity instanceof SelectContactsForGorupCreation) {
                if (!selectedGroupContacts.contains(contactM)) {
                    selectedGroupContacts.add(contactM);
                    MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
                }
            } else if (activity instanceof SelectContactActivity) {
                if (!selectedSmsContacts.contains(contactM)) {
                    selectedSmsContacts.add(contactM);
                    MyApplication.getInstance().setSelectSmsContacts(selectedSmsContacts);
                }
            } else if (activity instanceof EditGroupContactsActivity) {
                if (!selectedGroupContacts.contains(contactM)) {
                    selectedGroupContacts.add(contactM);
                    MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
                }
            }
        } else {
            holder.iv_check.setVisibility(View.GONE);
        }

        // Names must be non-empty or charAt(0) throws.
        String s = String.valueOf(contactM.getName().charAt(0));

        holder.tv_start_latter.setText(s);
        // The header test compares against the row above in the shown list, so it holds across
        // filter results and whatever order rows are bound in.
        startLatter = position == 0 ? "" : String.valueOf(contactMS.get(position - 1).getName().charAt(0));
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

        // The grey fallback replaces any bitmap an earlier bind left in the view.
        if (contactM.getImageBitmap() != null) {
            holder.iv_contact_image.setImageBitmap(contactM.getImageBitmap());
        } else {
            holder.iv_contact_image.setImageResource(R.color.avatar_grey);
        }
        holder.tv_contact_name.setText(contactM.getName());
        holder.tv_contact_number.setText(contactM.getContactNum());

        // A fresh listener per bind captures this bind's contact, so a tap acts on the contact now
        // shown at the position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping flips the flag and mirrors it into the host's list; the check mark
                // animates only when checking. Adds skip the contains test, relying on an
                // unflagged contact being absent from that list. A host of any other type changes
                // only the flag and mark.
                if (!contactM.getIsSelected()) {
                    contactM.setIsSelected(true);
                    holder.iv_check.setVisibility(View.VISIBLE);
                    holder.iv_check.startAnimation(checkAnim);

                    if (activity instanceof SelectContactsForGorupCreation) {
                        selectedGroupContacts.add(contactM);
                        MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
                    } else if (activity instanceof SelectContactActivity) {
                        selectedSmsContacts.add(contactM);
                        MyApplication.getInstance().setSelectSmsContacts(selectedSmsContacts);
                    } else if (activity instanceof EditGroupContactsActivity) {
                        selectedGroupContacts.add(contactM);
                        MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
                    }
                } else {
                    contactM.setIsSelected(false);
                    holder.iv_check.setVisibility(View.GONE);
                    if (activity instanceof SelectContactsForGorupCreation) {
                        // List.remove(Object) drops the first equal element and does nothing when
                        // none is present.
                        selectedGroupContacts.remove(contactM);
                        MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
                    } else if (activity instanceof SelectContactActivity) {
                        selectedSmsContacts.remove(contactM);
                        MyApplication.getInstance().setSelectSmsContacts(selectedSmsContacts);
                    } else if (activity instanceof EditGroupContactsActivity) {
                        selectedGroupContacts.remove(contactM);
                        MyApplication.getInstance().setSelectedGroupContacts(selectedGroupContacts);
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
     * Each position gets its own view type, so a holder is only reused for its own position. A
     * filter can put another contact at that position, so bind sets the check, header and image
     * afresh.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Each call builds a new Filter, but all of them share filterArr. Android runs
     * performFiltering on a worker thread and publishResults on the main thread.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence keyword) {
                FilterResults filterResults = new FilterResults();
                ArrayList<ContactM> tempList = new ArrayList<ContactM>();

                // Taken lazily, before any result has replaced contactMS, so every search covers
                // the full list rather than the last result.
                if (filterArr == null) {
                    filterArr = new ArrayList<ContactM>(contactMS);
                }

                // Example: keyword "AN" is lowered to "an"; among Anna, Dana and Ben, Anna and
                // Dana match as substrings and Ben does not. A null or empty keyword returns the
                // whole snapshot.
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
                    // The snapshot itself is returned, so after a cleared search contactMS and
                    // filterArr are the same list object.
                    filterResults.values = filterArr;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // The results hold the same ContactM objects, so their selected flags, and the
                // check marks drawn from them, carry across searches.
                contactMS = (ArrayList<ContactM>) results.values;

                if (contactMS == null) {
                    contactMS = new ArrayList<ContactM>();
                }
                // A full rebind redraws headers, which depend on each row's new neighbour above.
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
