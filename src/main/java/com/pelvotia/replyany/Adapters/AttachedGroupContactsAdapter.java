/*
 * Lists the members of a group, as UserGroupContactM items, in list_item_contacts rows showing
 * name, number and an optional picture that Picasso loads. Each bind reads the first character of
 * its own name and of the previous item's name. A letter header appears only where they differ,
 * and a divider joins it on every row but the first. Nothing here reacts to taps or edits the
 * list.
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

import com.squareup.picasso.Picasso;
import com.pelvotia.replyany.Models.UserGroupContactM;
import com.pelvotia.replyany.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AttachedGroupContactsAdapter extends RecyclerView.Adapter<AttachedGroupContactsAdapter.ViewHolder>{
    Activity activity;
    List<UserGroupContactM> contacts;
    /**
     * Letter of the list item above the row being bound. A header shows only when the current row
     * starts with a different letter, so headers do not depend on the order rows are bound.
     */
    String startLatter = "";

    public AttachedGroupContactsAdapter(Activity activity, List<UserGroupContactM> contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing null as root means the row's root layout params from XML are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contacts, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserGroupContactM userGroupContactM = contacts.get(position);

        String s = userGroupContactM.getGroupContactName();

        // Names must be non-empty: an empty name makes charAt(0) throw and the bind fails.
        char start = s.charAt(0);
        String sChar = String.valueOf(start);

        holder.tv_start_latter.setText(sChar);

        // Example with Bella, Bruno, Carl: Bella at position 0 meets "" and gets a header with no
        // divider; Bruno meets B and hides both; Carl meets B and shows header and divider.
        // Letters are compared exactly, so b and B form separate groups.
        startLatter = position == 0 ? "" : String.valueOf(contacts.get(position - 1).getGroupContactName().charAt(0));
        if (!startLatter.equals(sChar)) {
            startLatter = sChar;
            holder.tv_start_latter.setVisibility(View.VISIBLE);
            if (position != 0) {
                holder.devider_view.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tv_start_latter.setVisibility(View.GONE);
            holder.devider_view.setVisibility(View.GONE);
        }

        holder.tv_contact_name.setText(userGroupContactM.getGroupContactName());
        holder.tv_contact_number.setText(userGroupContactM.getGroupContactNumber());
        // Picasso loads the picture asynchronously into the view; with a null image the view is
        // not touched.
        if (userGroupContactM.getUserContactImage() != null) {
            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_contact_image);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps each holder tied to the position it was created for, so
        // holders are never shared between rows.
        return position;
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
