/*
 * Shows a user's auto-reply messages as rows with the message text, a label for the channel type
 * and, for rows that are not GENERAL, an on/off switch and a popup menu. Flipping the switch
 * rewrites the whole record at messages/userId/messageId in Firebase with the new on flag. The
 * menu opens the edit or contacts screen, handing the contact list over through the MyApplication
 * singleton, or deletes the message. Deleting a single-channel message resets its "created"
 * preference flag and removes the record. Deleting any other type first reads all of the user's
 * messages, clears the deleted contacts' call or SMS flags in the GENERAL message and writes it
 * back, then removes the record after a short delay. The fields userMessages and generalMsgId hold
 * shared scratch state for that delete flow.
 */
package com.pelvotia.replyany.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Activities.AttachedMessageContactsActivity;
import com.pelvotia.replyany.Activities.EditMessageActivity;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HomeMessageAdapter  extends RecyclerView.Adapter<HomeMessageAdapter.ViewHolder>{

    Activity activity;
    /**
     * The adapter keeps the caller's list reference and reads it by index on each bind and by size
     * in getItemCount, so changes the caller makes show up after a notify call.
     */
    List<HomeMessageM> homeMessageMS;

    public HomeMessageAdapter(Activity activity, List<HomeMessageM> homeMessageMS) {
        this.activity = activity;
        this.homeMessageMS = homeMessageMS;
    }

    @Override
    public HomeMessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_messages, null);
        HomeMessageAdapter.ViewHolder viewHolder = new HomeMessageAdapter.ViewHolder(itemLayoutView);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(HomeMessageAdapter.ViewHolder holder, int position) {
//         - get element from your dataset at this position
        //        - replace the contents of the view with that element

        final HomeMessageM model = homeMessageMS.get(position);

        // GENERAL rows get neither the switch nor the menu, so that message cannot be turned off
        // or edited from this list. Both branches set visibility because a reused holder keeps
        // whatever the last bind left.
        if(model.getMessageType().equalsIgnoreCase("GENERAL")){
            holder.switch_msg.setVisibility(View.GONE);
            holder.rlPopup.setVisibility(View.GONE);
        } else {
            holder.switch_msg.setVisibility(View.VISIBLE);
            holder.rlPopup.setVisibility(View.VISIBLE);
        }



        holder.tv_message.setText(model.getMessage());

        // Maps the stored type to a display label, ignoring case. A type that matches no branch
        // leaves the text the holder showed on its previous bind.
        if(model.getMessageType().equalsIgnoreCase("CALL")){
            holder.tv_message_type.setText("Call");
        } else if(model.getMessageType().equalsIgnoreCase("SMS")){
            holder.tv_message_type.setText("Sms message");
        } else if(model.getMessageType().equalsIgnoreCase("WHATSAPP")){
            holder.tv_message_type.setText("Whatsapp");
        } else if(model.getMessageType().equalsIgnoreCase("FACEBOOK")){
            holder.tv_message_type.setText("Facebook");
        } else if(model.getMessageType().equalsIgnoreCase("SKYPE")){
            holder.tv_message_type.setText("Skype");
        } else if(model.getMessageType().equalsIgnoreCase("INSTAGRAM")){
            holder.tv_message_type.setText("Instagram");
        } else if(model.getMessageType().equalsIgnoreCase("GMAIL")){
            holder.tv_message_type.setText("Gmail");
        } else if(model.getMessageType().equalsIgnoreCase("GENERAL")){
            holder.tv_message_type.setText("");
        }

        // The listener from the holder's previous bind still holds that bind's message, so it is
        // dropped before the switch is set to this row's state.
        holder.switch_msg.setOnCheckedChangeListener(null);
        // Because the listener was removed just above, setting the checked state here triggers no
        // database write.
        if(model.getIsOn()){
            holder.switch_msg.setChecked(true);
        } else {
            holder.switch_msg.setChecked(false);
        }

        // Runs only on a real toggle after binding. b is the new checked state, and the other
        // fields are read from the captured model at the moment of the click.
        holder.switch_msg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String userId = model.getUserId();
                String messageId = model.getMessageId();
                String message = model.getMessage();
                String messageType = model.getMessageType();
                List<UserMessageContacts> userMessageContacts = model.getUserMessageContacts();
                // Every field except the on flag is written back unchanged from the model. The
                // model object held in the list is not updated.
                updateDatabase(userId,messageId,message,messageType,b,userMessageContacts);
            }
        });

        holder.rlPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are read from the model when the menu row is clicked, not when it is
                // bound.
                popupEdit(view,model.getUserId(),model.getMessageId(),model.getMessage(),model.getMessageType(),model.getIsOn(),model.getUserMessageContacts());
            }
        });
    }

    @Override
    public int getItemCount() {
        return homeMessageMS.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binds don't search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {

        TextView tv_message;
        TextView tv_message_type;
        Switch switch_msg;
        RelativeLayout rlPopup;

        public ViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);

            tv_message = (TextView) itemLayoutView.findViewById(R.id.tv_message);
            tv_message_type = (TextView) itemLayoutView.findViewById(R.id.tv_message_type);
            switch_msg = (Switch) itemLayoutView.findViewById(R.id.switch_msg);
            rlPopup = (RelativeLayout) itemLayoutView.findViewById(R.id.rlPopup);
        }
    }

    /**
     * setValue replaces the whole node, so the record afterwards holds only what the HomeMessageM
     * constructor carries. For example, toggling a CALL message off writes its userId, id, text,
     * type, false and its contact list.
     */
    private void updateDatabase(String userId,String messageId, String message, String messageType, final boolean isMsgOn,List<UserMessageContacts> contacts) {
        DatabaseReference messageDatabase = FirebaseDatabase.getInstance().getReference("messages");
        HomeMessageM homeMessageM = new HomeMessageM(userId,messageId,message, messageType,isMsgOn,contacts);
        messageDatabase.child(userId).child(messageId).setValue(homeMessageM);

    }

    /**
     * Builds and shows the menu for one row. The parameters are final because the anonymous
     * listeners below capture them.
     */
    private void popupEdit(View v, final String userId, final String messageId, final String message, final String messageType, final boolean isMsgOn, final List<UserMessageContacts> contactList){

        PopupMenu popup = new PopupMenu(activity, v);

        // Force the popup menu to show item icons via reflection
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for(Field field : fields){
                // Searches PopupMenu's declared fields for one named mPopup and calls
                // setForceShowIcon(true) on the object it holds. If the field is absent or any
                // reflective step throws, the catch logs it and the menu still shows, only without
                // icons.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Picks the menu resource from the type with exact, case-sensitive matches: GENERAL, then
        // CALL or SMS, then every other type.
        if(messageType.equals("GENERAL")){
            popup.getMenuInflater().inflate(R.menu.menu_general_message, popup.getMenu());
        } else if(messageType.equals("CALL") || messageType.equals("SMS")){
            popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
        } else {
            popup.getMenuInflater().inflate(R.menu.other_messages_menu, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are told apart by their title text, so a menu title must read exactly
                // "Edit", "Contacts" or "Delete". Any other item does nothing, and the click is
                // still reported as handled.
                if (item.getTitle().equals("Edit")) {
                        // The contact list travels through the MyApplication singleton, not the
                        // intent extras. Only the scalar fields go into the intent.
                        MyApplication.getInstance().setEditMessageContacts(contactList);
                        Intent intent = new Intent(activity, EditMessageActivity.class);
                        intent.putExtra("message",message);
                        intent.putExtra("messageId",messageId);
                        intent.putExtra("messageType",messageType);
                        intent.putExtra("isMessageOn",isMsgOn);
                        activity.startActivity(intent);

                } else if (item.getTitle().equals("Contacts")) {
                    MyApplication.getInstance().setAttachedMessageContacts(contactList);
                    Intent intent = new Intent(activity, AttachedMessageContactsActivity.class);
                    activity.startActivity(intent);
                } else if (item.getTitle().equals("Delete")) {
                    // A GENERAL message is never deleted here; the user sees a toast instead.
                    if (messageType.equals("GENERAL")){
                        Toast.makeText(activity,"You can't perform this action",Toast.LENGTH_LONG).show();
                    } else if(messageType.equals("FACEBOOK")){
                        // For each single-channel type, its flag in REPLY_ANY_DATA is set to false
                        // before the record is removed. commit writes synchronously, so the flag
                        // is stored before the removal is requested.
                        SharedPreferences preferences1 = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences1.edit();
                        editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
                        editor.commit();
                        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                    } else if(messageType.equals("WHATSAPP")){
                        SharedPreferences preferences1 = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences1.edit();
                        editor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED", false);
                        editor.commit();
                        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                    } else if(messageType.equals("GMAIL")){
                        SharedPreferences preferences1 = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences1.edit();
                        editor.putBoolean("IS_GMAIL_MESSAGE_CREATED", false);
                        editor.commit();
                        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                    } else if(messageType.equals("SKYPE")){
                        SharedPreferences preferences1 = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences1.edit();
                        editor.putBoolean("IS_SKYPE_MESSAGE_CREATED", false);
                        editor.commit();
                        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                    } else if(messageType.equals("INSTAGRAM")){
                        SharedPreferences preferences1 = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences1.edit();
                        editor.putBoolean("IS_INSTA_MESSAGE_CREATED", false);
                        editor.commit();
                        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                    }
                    else {

                        // Reached by CALL, SMS and any type not named above. These messages also
                        // have their contacts cleared from the GENERAL message.
                        Utils.showTransparentDialog(activity);
                        // userMessages and generalMsgId are adapter fields. Every delete
                        // overwrites them.
                        userMessages = new ArrayList<>();

                        // A one-time read of every message under this user. The callback runs
                        // later, after popupEdit has returned.
                        FirebaseDatabase.getInstance().getReference("messages").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                userMessages.clear();
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                                    HomeMessageM homeMessageM = snapshot.getValue(HomeMessageM.class);
                                    userMessages.add(homeMessageM);
                                }

                                // The loop stops at the first GENERAL message. Its contact list is
                                // the same object that the loops below change in place and then
                                // write.
                                List<UserMessageContacts> generalList = new ArrayList<>();
                                for (int i = 0; i < userMessages.size(); i++){
                                    HomeMessageM m = userMessages.get(i);
                                    if(m.getMessageType().equals("GENERAL")){
                                        generalMsgId = m.getMessageId();
                                        generalList = m.getUserMessageContacts();
                                        break;
                                    }
                                }

                                // Clear the deleted message's contacts from the general message
                                if(contactList != null && contactList.size() > 0){
                                    for (int i = 0; i < contactList.size(); i++){
                                        UserMessageContacts m = contactList.get(i);
                                        String deletedNumber = m.getContactNumber();
                                        // Every deleted number is compared with every GENERAL
                                        // contact. For example, deleting a CALL message that holds
                                        // number N clears isForCall on each GENERAL contact whose
                                        // number is N. SMS works the same way with isForSms, and
                                        // other types change no flag.
                                        for (int j = 0; j < generalList.size(); j++){
                                            UserMessageContacts generalContact = generalList.get(j);
                                            String number = generalContact.getContactNumber();
                                            if(messageType.equals("CALL")){
                                                if(number.equals(deletedNumber)){
                                                    generalContact.setIsForCall(false);
                                                }
                                            } else if(messageType.equals("SMS")){
                                                if(number.equals(deletedNumber)){
                                                    generalContact.setIsForSms(false);
                                                }
                                            }
                                        }
                                    }
                                }

                                DatabaseReference messageDb = FirebaseDatabase.getInstance().getReference("messages").child(userId).child(generalMsgId);
                                // The GENERAL text comes from MyApplication, not from the record
                                // just read, and the message is always written as on (true).
                                String message = MyApplication.getInstance().getGeneralMessage();
                                HomeMessageM messageM = new HomeMessageM(userId,generalMsgId,message,"GENERAL",true,generalList);
                                messageDb.setValue(messageM);
                                Handler handler = new Handler();
                                // The deleted record is removed 200 ms after the GENERAL write is
                                // issued, on the thread that runs this callback.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                            FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).removeValue();
                                        // Here, or in onCancelled below, the dialog shown by
                                        // showTransparentDialog is hidden.
                                        Utils.hideTransparentProgressDialog();
                                    }
                                }, 200);
                            }

                            // If the read is cancelled, nothing is written or removed; the dialog
                            // is hidden and the failure shown.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Utils.hideTransparentProgressDialog();
                                Toast.makeText(activity,"Message could not be deleted, please try again",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Returning true marks every item click as handled.
                return true;
            }
        });
        popup.show();
    }


    /**
     * Scratch state written only by the delete flow in popupEdit. It is replaced on each delete
     * that takes that branch.
     */
    List<HomeMessageM> userMessages;
    String generalMsgId;

    /**
     * Each position gets its own view type. RecyclerView pools holders per type, so a holder is
     * only rebound to the same position; a data change can still put another message there, so
     * bind sets the switch and menu visibility for every row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
