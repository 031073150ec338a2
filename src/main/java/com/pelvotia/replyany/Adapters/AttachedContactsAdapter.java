/*
 * Shows a list of UserMessageContacts as list_item_contacts rows with name, number and, when an
 * image is set, a picture loaded through Picasso. Rows are grouped under letter headers. Each bind
 * compares the first character of its contact's name with that of the item one position above. The
 * header, plus a divider when not at the top, shows only where the two differ. No click listener
 * is set, and the list passed in is only read.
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
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AttachedContactsAdapter extends RecyclerView.Adapter<AttachedContactsAdapter.ViewHolder>{
    Activity activity;
    List<UserMessageContacts> contacts;
    /**
     * First letter of the list item above the row being bound. A header shows only when a row's
     * letter differs from it, so headers follow list order, whatever order rows are bound in.
     */
    String startLatter = "";

    public AttachedContactsAdapter(Activity activity, List<UserMessageContacts> contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null root the inflater applies none of the layout root's XML layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contacts, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserMessageContacts contact = contacts.get(position);
        String s = contact.getContactName();

        // Every contact name must be non-empty, since charAt(0) throws on an empty string.
        char start = s.charAt(0);
        String sChar = String.valueOf(start);

        holder.tv_start_latter.setText(sChar);

        // For names Anna, Alex, Ben: position 0 compares "" with A and shows a header; position 1
        // finds A above and hides it; position 2 finds A above B and shows header and divider. The
        // test is case-sensitive, so alex after Anna starts a new group.
        startLatter = position == 0 ? "" : String.valueOf(contacts.get(position - 1).getContactName().charAt(0));
        if (!startLatter.equals(sChar)) {
            startLatter = sChar;
            holder.tv_start_latter.setVisibility(View.VISIBLE);
            // At position 0 the divider keeps whatever visibility the holder already has.
            if (position != 0) {
                holder.devider_view.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tv_start_latter.setVisibility(View.GONE);
            holder.devider_view.setVisibility(View.GONE);
        }

        holder.tv_contact_name.setText(contact.getContactName());
        holder.tv_contact_number.setText(contact.getContactNumber());
        if (contact.getContactImage() != null) {
            Picasso.get().load(contact.getContactImage()).into(holder.iv_contact_image);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder made for one
        // position is bound only at that position.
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
