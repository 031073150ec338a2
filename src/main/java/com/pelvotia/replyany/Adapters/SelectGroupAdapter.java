/*
 * Feeds a RecyclerView with one row per HomeGroupM, showing the group name, a letter header and up
 * to three member avatars with a "+N" count for the rest. onBindViewHolder decides whether to show
 * the header by comparing each group's first letter with the row before it, so letters group into
 * sections only when the list is sorted by name. Tapping a row inside SelectContactActivity turns
 * the group's members into ContactM objects. It stores them on the MyApplication singleton and
 * then calls the activity's checkOldMessages. The adapter keeps the caller's list by reference and
 * reads it on every bind.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelvotia.replyany.Activities.SelectContactActivity;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.HomeGroupM;
import com.pelvotia.replyany.Models.UserGroupContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SelectGroupAdapter extends RecyclerView.Adapter<SelectGroupAdapter.ViewHolder> {

    /**
     * Read directly by getItemCount and every bind, so the caller must notify the adapter after
     * changing it before the list shows the change.
     */
    List<HomeGroupM> homeGroupMS;
    /**
     * Supplies the content resolver for decoding member images, and its type decides whether a tap
     * does anything.
     */
    Activity activity;
    /**
     * Letter of the list item above the row being bound, so header visibility follows position
     * rather than bind order.
     */
    String startLatter = "";

    public SelectGroupAdapter(Activity activity, List<HomeGroupM> homeGroupMS) {
        this.activity = activity;
        this.homeGroupMS = homeGroupMS;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_group, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HomeGroupM homeGroupM = homeGroupMS.get(position);

        holder.tv_group_name.setText(homeGroupM.getGroupName());
        // Group names must be non-empty: charAt(0) here and for the previous row throws
        // StringIndexOutOfBoundsException on an empty name.
        String first_latter = String.valueOf(homeGroupM.getGroupName().charAt(0));
        holder.tv_first_latter.setText(first_latter);

        // A header shows when this row's first letter differs, ignoring case, from the previous
        // row's; position 0 compares against "" and so always shows one. Example: "Alpha",
        // "apple", "Beta" gives a header at 0, none at 1 because 'a' matches 'A', and a header
        // plus blank spacer at 2.
        startLatter = position == 0 ? "" : String.valueOf(homeGroupMS.get(position - 1).getGroupName().charAt(0));
        if (!startLatter.equalsIgnoreCase(first_latter)) {
            startLatter = first_latter;
            holder.tv_first_latter.setVisibility(View.VISIBLE);
            // Only later sections turn the spacer on; the first row never sets it, so it keeps the
            // visibility it already has.
            if (position != 0) {
                holder.blank_view.setVisibility(View.VISIBLE);
            }
        } else {
            // Hidden explicitly because a reused holder may still show them from an earlier bind.
            holder.tv_first_latter.setVisibility(View.GONE);
            holder.blank_view.setVisibility(View.GONE);
        }

        holder.rel_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the host is SelectContactActivity, since checkOldMessages
                // is called on that type.
                if (activity instanceof SelectContactActivity) {
                    List<UserGroupContactM> userGroupContactMS = homeGroupM.getUserGroupContactMS();
                    List<ContactM> groupContacts = new ArrayList<>();

                    // Each member becomes a ContactM flagged true, carrying its start and end
                    // times. Its bitmap stays null when there is no image path or opening the URI
                    // throws IOException, and BitmapFactory also returns null for data it cannot
                    // decode. Decoding runs one image per member inside the click handler.
                    for (UserGroupContactM userGroupContactM : userGroupContactMS) {
                        Bitmap bitmap = null;
                        String imgpath = userGroupContactM.getUserContactImage();
                        if (imgpath != null) {
                            // try-with-resources closes the stream even when decoding fails.
                            try (InputStream stream = activity.getContentResolver()
                                    .openInputStream(Uri.parse(imgpath))) {
                                bitmap = BitmapFactory.decodeStream(stream);


                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        groupContacts.add(new ContactM(userGroupContactM.getGroupContactName(), userGroupContactM.getGroupContactNumber(), userGroupContactM.getUserContactImage(), true, userGroupContactM.getStartTime(), userGroupContactM.getEndTime(), bitmap));
                    }

                    // The selection is stored on the application singleton before checkOldMessages
                    // runs.
                    MyApplication.getInstance().setSelectSmsContacts(groupContacts);
                    ((SelectContactActivity) activity).checkOldMessages();
                }
            }
        });

        // Members at indexes 0, 1 and 2 each load into their own avatar slot when their image
        // string is non-empty; otherwise that slot keeps its current image. Picasso loads the
        // images asynchronously. A null or empty list skips the whole block and leaves the count
        // badge unchanged.
        List<UserGroupContactM> userGroupContactsList = homeGroupM.getUserGroupContactMS();
        if (userGroupContactsList != null && userGroupContactsList.size() != 0) {
            for (int i = 0; i < userGroupContactsList.size(); i++) {
                UserGroupContactM userGroupContactM = userGroupContactsList.get(i);
                // The size test gives the same result on every pass, so the badge is set again
                // with the same value each time, and indexes 3 and up only do that. Example: 5
                // members fill three slots and show "+2"; 1 to 3 members hide the badge.
                if (userGroupContactsList.size() > 3) {
                    if (i == 0) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    } else if (i == 1) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_second);
                        }
                    } else if (i == 2) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_third);
                        }
                    }
                    holder.tv_user_count.setVisibility(View.VISIBLE);
                    holder.tv_user_count.setText("+" + (userGroupContactsList.size() - 3));
                } else if (userGroupContactsList.size() == 3) {
                    if (i == 0) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    } else if (i == 1) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_second);
                        }
                    } else if (i == 2) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_third);
                        }
                    }
                    holder.tv_user_count.setVisibility(View.GONE);
                } else if (userGroupContactsList.size() == 2) {
                    if (i == 0) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    } else if (i == 1) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_second);
                        }
                    }
                    holder.tv_user_count.setVisibility(View.GONE);
                } else if (userGroupContactsList.size() == 1) {
                    if (i == 0) {
                        if (userGroupContactM.getUserContactImage() != null && userGroupContactM.getUserContactImage().length() > 0) {
                            Picasso.get().load(userGroupContactM.getUserContactImage()).into(holder.iv_user_first);
                        }
                    }
                    holder.tv_user_count.setVisibility(View.GONE);
                }
            }
        }


    }

    @Override
    public int getItemCount() {
        return homeGroupMS.size();
    }

    /**
     * Returning the position gives every row its own view type, so a holder bound at one position
     * is never reused for another and each position gets a newly created holder.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Looks up the row's views once per inflated row so that binds do not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_group_name, tv_user_count, tv_first_latter;
        CircleImageView iv_user_first, iv_user_second, iv_user_third;
        RelativeLayout blank_view, rel_main;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_group_name = itemView.findViewById(R.id.tv_group_name);
            iv_user_first = itemView.findViewById(R.id.iv_user_first);
            iv_user_second = itemView.findViewById(R.id.iv_user_second);
            iv_user_third = itemView.findViewById(R.id.iv_user_third);
            tv_user_count = itemView.findViewById(R.id.tv_user_count);
            tv_first_latter = itemView.findViewById(R.id.tv_first_latter);
            blank_view = itemView.findViewById(R.id.blank_view);
            rel_main = itemView.findViewById(R.id.rel_main);
        }
    }
}
