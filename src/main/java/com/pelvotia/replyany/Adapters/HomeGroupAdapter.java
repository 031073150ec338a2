/*
 * Lists a user's contact groups. Each row shows the group name, its first letter as a section
 * header, up to three member avatars with a +N badge, and a popup menu for editing, deleting or
 * viewing the group's contacts. onBindViewHolder decides the header by comparing the row's first
 * letter with the previous row's, loads avatars with Picasso, and hooks the menu button to
 * popupEdit. popupEdit routes Edit and Contacts through the MyApplication instance before starting
 * the target activity, and sends Delete straight to Firebase Realtime Database. Names sharing a
 * first letter need to sit together in the list, since each change of letter starts a new header.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;
import com.pelvotia.replyany.Activities.AttachedGroupContactsActivity;
import com.pelvotia.replyany.Activities.EditGroupContactsActivity;
import com.pelvotia.replyany.Models.HomeGroupM;
import com.pelvotia.replyany.Models.UserGroupContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HomeGroupAdapter extends RecyclerView.Adapter<HomeGroupAdapter.ViewHolder>{

    Activity activity;
    List<HomeGroupM> homeGroupMS;
    List<UserGroupContactM> selectedGroupContacts = new ArrayList<>();

    /**
     * Holds the first letter of the list item above the row being bound. The header decision in
     * onBindViewHolder compares against it.
     */
    String startLatter = "";

    public HomeGroupAdapter(Activity activity, List<HomeGroupM> homeGroupMS) {
        this.activity = activity;
        this.homeGroupMS = homeGroupMS;
    }

    /**
     * Using the position as the view type means RecyclerView only hands a row a holder that was
     * created for that same position, so holders are never shared between rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public HomeGroupAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_home_groups,null);
        HomeGroupAdapter.ViewHolder viewHolder = new HomeGroupAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HomeGroupAdapter.ViewHolder holder, final int i) {
        final HomeGroupM homeGroupM = homeGroupMS.get(i);
        holder.tv_group_name.setText(homeGroupM.getGroupName());

        // The first character of the name is taken as is; its case is kept for display and is
        // ignored only in the header comparison below.
        String latter = String.valueOf(homeGroupM.getGroupName().charAt(0));
        holder.tv_first_latter.setText(latter);

        // The compare ignores case and is made against the previous row in the list. The header
        // shows only on the first row of each letter, whatever order rows bind in. Example:
        // "Alpha", "apex", "Beta" gives headers on Alpha and Beta.
        startLatter = i == 0 ? "" : String.valueOf(homeGroupMS.get(i - 1).getGroupName().charAt(0));
        if (!startLatter.equalsIgnoreCase(latter))
        {
            startLatter = latter;
            holder.tv_first_latter.setVisibility(View.VISIBLE);

            // The spacer above a header separates one letter group from the one before, so the
            // first row, which has nothing above it, gets none.
            if(i != 0)
            {
                holder.blank_view.setVisibility(View.VISIBLE);
            }
        }else{

            holder.tv_first_latter.setVisibility(View.GONE);
            holder.blank_view.setVisibility(View.GONE);
        }

        List<UserGroupContactM> userGroupContactMS = homeGroupM.getUserGroupContactMS();

        // A null or empty contact list skips this whole block, so none of the avatar views or the
        // count badge are touched for that row.
        if(userGroupContactMS != null && userGroupContactMS.size() != 0)
        {
            for(int j=0; j<userGroupContactMS.size(); j++)
            {
                UserGroupContactM userGroupContactM = userGroupContactMS.get(j);

                // The size branch is evaluated for each member but depends only on the list size,
                // so the same branch runs on every pass. j picks which of the three avatar slots
                // the member fills, and members after the third fill none.
                if(userGroupContactMS.size() > 3)
                {
                    if(j==0)
                    {
                        // Picasso is called only for a non-empty image string; for any other value
                        // the slot is not set here.
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    }
                    else if(j==1)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_second);
                        }
                    }
                    else if(j==2)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_third);
                        }
                    }

                    // The badge counts members beyond the three shown, so with 5 members it reads
                    // "+2". It is rewritten with the same value on every pass.
                    holder.tv_user_count.setVisibility(View.VISIBLE);
                    holder.tv_user_count.setText("+"+(userGroupContactMS.size() - 3));
                }
                else if(userGroupContactMS.size() == 3)
                {
                    if(j==0)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    }
                    else if(j==1)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_second);
                        }
                    }
                    else if(j==2)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_third);
                        }
                    }
                    // Three members or fewer all fit in the avatar slots, so the badge is hidden.
                    holder.tv_user_count.setVisibility(View.GONE);
                }
                else if(userGroupContactMS.size() == 2)
                {
                    if(j==0)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    }
                    else if(j==1)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_second);
                        }
                    }
                    holder.tv_user_count.setVisibility(View.GONE);
                }
                else if(userGroupContactMS.size() == 1)
                {
                    if(j==0)
                    {
                        if(userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0)
                        {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    }

                    holder.tv_user_count.setVisibility(View.GONE);
                }
            }

        }

        holder.rlPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group fields come from the model captured when the row was bound, so the
                // menu acts on the group this row showed at its last bind.
                popupEdit(v, homeGroupM.getUserId(), homeGroupM.getGroupId(), homeGroupM.getGroupName(), homeGroupM.getUserGroupContactMS());
            }
        });
    }

    /**
     * Builds and shows the group action menu anchored to the tapped view. user_id and group_id
     * locate the group in Firebase, while group_name and userGroupContactS are handed on for
     * editing or viewing.
     */
    private void popupEdit(View view, final String user_id, final String group_id, final String group_name, final List<UserGroupContactM> userGroupContactS) {
        PopupMenu popup = new PopupMenu(activity, view);

        // Force the popup menu to show icons via its internal helper
        try {
            // Searches PopupMenu's own declared fields for mPopup, then calls
            // setForceShowIcon(true) on that helper through reflection.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // A missing field or method, or a failed access, only loses the icons; the exception
            // is printed and the menu is still inflated and shown below.
            e.printStackTrace();
        }

        popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Actions are chosen by matching the item's displayed title against "Edit",
                // "Delete" and "Contacts", so the titles in R.menu.menu must keep that exact text.
                // An item with any other title does nothing.
                if (item.getTitle().equals("Edit"))
                {
                    // Edit passes its data through the MyApplication instance, not through Intent
                    // extras. All three values are set before startActivity, so they are in place
                    // when EditGroupContactsActivity is launched.
                    MyApplication.getInstance().setSelectedEditGroupContacts(userGroupContactS);
                    MyApplication.getInstance().setEditedGroupId(group_id);
                    MyApplication.getInstance().setEditedGroupName(group_name);
                    Intent i = new Intent(activity, EditGroupContactsActivity.class);
                    activity.startActivity(i);
                }
                else if (item.getTitle().equals("Delete"))
                {
                    // Delete removes the node groups/<user_id>/<group_id> from Firebase Realtime
                    // Database; this method neither touches homeGroupMS nor notifies the adapter.
                    FirebaseDatabase.getInstance().getReference("groups").child(user_id).child(group_id).removeValue();
                }else if(item.getTitle().equals("Contacts"))
                {
                    // Contacts stores only the group's member list in MyApplication before opening
                    // AttachedGroupContactsActivity; no group id or name is set.
                    MyApplication.getInstance().setAttachedGroupContacts(userGroupContactS);
                    Intent i = new Intent(activity, AttachedGroupContactsActivity.class);
                    activity.startActivity(i);
                }

                // Returning true marks the click as consumed for every item, whether its title
                // matched or not.
                return true;
            }
        });

        popup.show();

    }

    @Override
    public int getItemCount() {
        return homeGroupMS.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tv_group_name;
        CircleImageView iv_user_first;
        CircleImageView iv_user_second;
        CircleImageView iv_user_third;
        TextView tv_user_count;
        TextView tv_first_latter;
        RelativeLayout blank_view;
        RelativeLayout rel_main, rlPopup;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_group_name = (TextView)itemView.findViewById(R.id.tv_group_name);

            iv_user_first = (CircleImageView)itemView.findViewById(R.id.iv_user_first);
            iv_user_second = (CircleImageView)itemView.findViewById(R.id.iv_user_second);
            iv_user_third = (CircleImageView)itemView.findViewById(R.id.iv_user_third);

            tv_user_count = (TextView)itemView.findViewById(R.id.tv_user_count);
            tv_first_latter = (TextView)itemView.findViewById(R.id.tv_first_latter);

            blank_view = (RelativeLayout)itemView.findViewById(R.id.blank_view);

            rel_main = (RelativeLayout)itemView.findViewById(R.id.rel_main);

            rlPopup = (RelativeLayout)itemView.findViewById(R.id.rlPopup);

        }
    }
}
