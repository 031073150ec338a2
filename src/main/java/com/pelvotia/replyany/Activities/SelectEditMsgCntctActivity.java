/*
 * Lets the user choose which phone contacts a CALL or SMS auto-reply message applies to, then
 * saves that message and the user's GENERAL message to the Firebase "messages" node for the stored
 * user id. The list comes from the device address book: its numbers are normalized, it is sorted
 * by name and de-duplicated, and the contacts in MyApplication's edit list are pre-ticked.
 * Pressing next reads all the user's messages once and looks for selected numbers that already
 * belong to another message of the same type. If it finds any, a yes/no popup offers to strip
 * those numbers from the other messages before updateMessage writes this one. After every save,
 * saveUserMessageTemplates (for new messages only) and updateGeneralMessage run, and
 * updateGeneralMessage recomputes the GENERAL message's per-contact call and SMS flags before
 * returning to HomeActivity.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Adapters.EditMsgCntctAdapter;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.Models.UserMessageTempletes;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.KeyboardUtils;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Screen logic shared across asynchronous Firebase callbacks through its fields, so message,
 * messageType and messageId from the intent must be set by init before any save path runs.
 */
public class SelectEditMsgCntctActivity extends Activity implements View.OnClickListener
{
    RelativeLayout rel_back;
    RelativeLayout rel_message_list;
    RecyclerView recycler_contact_list;
    TextView tv_next;

    EditText et_search;

    /**
     * Three of these references point at the same messages/<userId> path and are used for separate
     * single reads; the fourth points at user_message_templates/<userId>.
     */
    DatabaseReference addMessageDatabase,checkAllDatabase,generalMsgDatabase,userMessagesTempletsDatabase;
    /**
     * Copied from the intent; messageType is compared against "CALL" and "SMS" everywhere, so any
     * other value makes the conflict scan and the flag passes match nothing.
     */
    String message,messageType,messageId;
    EditMsgCntctAdapter contactsAdapter;

    boolean isMessageOn;
    boolean isNewMessage;
    /**
     * Backing list handed to the adapter; getContactList refills it in place, so any list
     * reference taken earlier sees the final contents.
     */
    List<ContactM>contactMS;
    List<HomeMessageM> checkAllMsgList;

    List<HomeMessageM>generalMsgUpdateList;

    boolean contactListVisible = true;
    /**
     * Reused by the popup's yes handler and reassigned there to each scanned message's own contact
     * list in turn.
     */
    List<UserMessageContacts>checkContacts = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_edit_msg_cntct);

        // Every database path below is keyed by the USER_ID string kept in the REPLY_ANY_DATA
        // preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA",MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID",null);

        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        checkAllDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        generalMsgDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        userMessagesTempletsDatabase = FirebaseDatabase.getInstance().getReference("user_message_templates").child(userId);

        // init must run first: it sets the intent fields, the RecyclerView and the initial adapter
        // that getContactList later replaces.
        init();
        getContactList();

    }

    public void init()
    {
        Intent intent = getIntent();
        message = intent.getStringExtra("message");
        messageType  = intent.getStringExtra("messageType");
        messageId = intent.getStringExtra("messageId");
        // A missing extra means the message is saved as switched on; isNewMessage defaults to
        // false, which skips the template save in updateMessage.
        isMessageOn = intent.getBooleanExtra("isMessageOn",true);
        isNewMessage = intent.getBooleanExtra("isNewMessage",false);

        contactMS = new ArrayList<>();
        rel_back = (RelativeLayout)findViewById(R.id.rel_back);
        rel_message_list = (RelativeLayout)findViewById(R.id.rel_message_list);
        recycler_contact_list = (RecyclerView)findViewById(R.id.recycler_contact_list);
        tv_next = (TextView)findViewById(R.id.tv_next);

        et_search = (EditText)findViewById(R.id.et_search);

        rel_back.setOnClickListener(this);
        tv_next.setOnClickListener(this);

        // Hides the next button while the soft keyboard is open, so it only shows when the search
        // field is not being typed into.
        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener()
        {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible)
            {
                Log.d("keyboard","keyboard visible: "+isVisible);
                if(isVisible)
                {
                    tv_next.setVisibility(View.GONE);
                }else
                {
                    tv_next.setVisibility(View.VISIBLE);
                }

            }
        });

        et_search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Reads the contactsAdapter field on each keystroke, so it filters whichever
                // adapter getContactList installed last, not the one created in init.
                contactsAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Starts with an adapter over the still-empty contactMS so the list has an adapter before
        // the address book is read.
        recycler_contact_list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        contactsAdapter = new EditMsgCntctAdapter(SelectEditMsgCntctActivity.this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * First step of the save flow: finds selected numbers that already sit in another CALL or SMS
     * message of the same type and routes either to the popup or straight to updateMessage.
     */
    public void checkOldMessages()
    {
        // Hidden at the end of updateGeneralMessage once the GENERAL message has been rewritten,
        // or when the popup's No is pressed or a read fails.
        Utils.showTransparentDialog(this);

        checkAllMsgList = new ArrayList<>();
        // The current selection is read from MyApplication, not from the adapter, so the selection
        // shown on screen and this list must stay in step.
        final List<ContactM> selectedContacts = MyApplication.getInstance().getSelectSmsContacts();
        final List<UserMessageContacts>contactList = new ArrayList<>();
        final List<UserMessageContacts>removedContactList = new ArrayList<>();

        // One-shot read of every message under the user; the callback runs after the read
        // completes, so everything depending on the snapshot stays inside it.
        checkAllDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                checkAllMsgList.clear();
                for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren())
                {
                    HomeMessageM c = dataSnapshot1.getValue(HomeMessageM.class);
                    checkAllMsgList.add(c);

                }

                for (ContactM model : selectedContacts)
                {
                    String name = model.getName();
                    String number = model.getContactNum();

                    // The length is re-read each pass, so the loop walks the shrinking string:
                    // "(555) 123-4567" hits "(" at index 0 and loses all punctuation, giving "555
                    // 1234567", then the space at index 3 removes spaces, giving "5551234567".
                    for (int i=0; i<number.length(); i++)
                    {
                        String n = String.valueOf(number.charAt(i));
                        if(n.equals("("))
                        {
                            number = number.replaceAll("\\p{P}","");
                        }
                        else if(n.equals("-"))
                        {
                            number = number.replaceAll("-","");
                        }
                        else if(n.equals(" "))
                        {
                            number = number.replaceAll(" ","");
                        }
                    }

                    String imageUrl = model.getUserImage();
                    String sTime = model.getStartTime();
                    String eTime = model.getEndTime();
                    // Both flags start false; they are only meaningful on the GENERAL message,
                    // where updateGeneralMessage sets them.
                    contactList.add(new UserMessageContacts(name,number,imageUrl,sTime,eTime,false,false));
                }


                // Pairs each stored same-type message's numbers with the selected numbers;
                // matching is exact string equality on the normalized form.
                for(int i=0; i<checkAllMsgList.size(); i++)
                {
                    HomeMessageM messageM = checkAllMsgList.get(i);
                    String type = messageM.getMessageType();
                    List<UserMessageContacts> contacts = messageM.getUserMessageContacts();

                    // GENERAL messages never count as a conflict. Their contact flags are rebuilt
                    // separately in updateGeneralMessage. Nor does the message being edited.
                    if(type.equals("GENERAL") || messageM.getMessageId().equals(messageId))
                    {
                        continue;
                    }

                    if(messageType.equals("CALL"))
                    {
                        if(type.equals("CALL"))
                        {
                            if(contacts!=null && contacts.size()>0)
                            {
                                for(int j=0; j<contacts.size(); j++)
                                {
                                    UserMessageContacts mcontact = contacts.get(j);
                                    String n = mcontact.getContactNumber();

                                    for(int k=0; k<contactList.size(); k++)
                                    {
                                        UserMessageContacts cm = contactList.get(k);
                                        if(n.equals(cm.getContactNumber()))
                                        {
                                            // A selected number is added once per matching stored
                                            // entry, so a number used by two other messages
                                            // appears twice; the popup only needs a non-empty
                                            // list.
                                            removedContactList.add(cm);
                                        }
                                    }

                                }

                            }

                        }
                    }
                    else if(messageType.equals("SMS"))
                    {
                        if(type.equals("SMS"))
                        {
                            if(contacts!=null && contacts.size()>0)
                            {
                                for(int j=0; j<contacts.size(); j++)
                                {
                                    UserMessageContacts mcontact = contacts.get(j);
                                    String n = mcontact.getContactNumber();

                                    for(int k=0; k<contactList.size(); k++)
                                    {
                                        UserMessageContacts cm = contactList.get(k);
                                        if(n.equals(cm.getContactNumber()))
                                        {
                                            removedContactList.add(cm);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

                // Any conflict needs the user's decision before saving; with none, this message is
                // written at once.
                if(removedContactList.size()>0)
                {
                    showAssociationPopup(checkAllMsgList,removedContactList);
                }else
                {
                    updateMessage();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // On a failed read only the progress overlay is removed and the user stays on this
                // screen with nothing written.
                Utils.hideTransparentProgressDialog();
            }
        });
    }

    /**
     * Asks whether conflicting numbers should be moved to this message; yes strips them from the
     * other same-type messages and saves, no leaves everything unsaved.
     */
    public void showAssociationPopup(final List<HomeMessageM>checkAllMsgList, final List<UserMessageContacts>removedContactList)
    {

        final Dialog dialog = new Dialog(SelectEditMsgCntctActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_contact_association);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Touches outside the popup do not close it, so the flow ends only through one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);

        Button no_btn = (Button)dialog.findViewById(R.id.no_btn);
        Button yes_btn = (Button)dialog.findViewById(R.id.yes_btn);

        no_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No discards the edit: nothing is written, the overlay from checkOldMessages is
                // hidden, and HomeActivity is brought to the top with the activities above it
                // cleared.
                dialog.dismiss();
                Utils.hideTransparentProgressDialog();
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        // Collects, as strings, the position j of each stripped entry within its message's contact
        // list, accumulating over all scanned messages.
        final List<String>removeIndex = new ArrayList<>();

        yes_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkContacts.clear();

                // Unlike the scan in checkOldMessages, GENERAL and the edited message are not
                // skipped here; GENERAL never passes the type tests below, and updateMessage
                // writes the edited message's node after this loop.
                for(int i=0; i<checkAllMsgList.size(); i++)
                {
                    HomeMessageM messageM = checkAllMsgList.get(i);

                    String type = messageM.getMessageType();
                    checkContacts = messageM.getUserMessageContacts();

                    List<UserMessageContacts>remainingContacts = new ArrayList<>();
                    List<UserMessageContacts>removeContacts = new ArrayList<>();
                    List<UserMessageContacts>newRemovedContacts = new ArrayList<>();

                    if(checkContacts!=null && checkContacts.size()>0)
                    {
                        // Removals go to a copy so the loops below can keep indexing checkContacts
                        // while entries are dropped.
                        remainingContacts.addAll(checkContacts);
                    }

                    final String userId = messageM.getUserId();
                    final String mId = messageM.getMessageId();
                    final String msg = messageM.getMessage();
                    final boolean isOn = messageM.getIsOn();


                    if(messageType.equals("CALL"))
                    {
                        if(type.equals("CALL"))
                        {
                            if(checkContacts!=null && checkContacts.size()>0)
                            {

                                for(int j=0; j<checkContacts.size(); j++)
                                {
                                    UserMessageContacts cm = checkContacts.get(j);
                                    String n = cm.getContactNumber();

                                    for(int k=0; k<removedContactList.size(); k++)
                                    {
                                        UserMessageContacts mcontact = removedContactList.get(k);
                                        String rm = mcontact.getContactNumber();

                                        if(n.equals(rm))
                                        {
                                            // cm is the same object that was copied into
                                            // remainingContacts, so remove finds it;
                                            // newRemovedContacts only records that this message
                                            // changed.
                                            remainingContacts.remove(cm);
                                            removeIndex.add(String.valueOf(j));
                                            newRemovedContacts.add(cm);
                                        }

                                    }

                                }
                            }

                        }

                        if(newRemovedContacts.size()>0)
                        {
                            // Rewrites the whole message node with its original id, text, type and
                            // on-state but only the remaining contacts; untouched messages are not
                            // written.
                            FirebaseDatabase.getInstance().getReference("messages").child(userId).child(mId).setValue(new HomeMessageM(userId, mId, msg, type,  isOn,remainingContacts));
                        }
                    }
                    else if(messageType.equals("SMS"))
                    {
                        if(type.equals("SMS"))
                        {
                            if(checkContacts!=null && checkContacts.size()>0)
                            {

                                for(int j=0; j<checkContacts.size(); j++)
                                {
                                    UserMessageContacts cm = checkContacts.get(j);
                                    String n = cm.getContactNumber();

                                    for(int k=0; k<removedContactList.size(); k++)
                                    {
                                        UserMessageContacts mcontact = removedContactList.get(k);
                                        String rm = mcontact.getContactNumber();

                                        if(n.equals(rm))
                                        {
                                            remainingContacts.remove(cm);
                                            removeIndex.add(String.valueOf(j));
                                            newRemovedContacts.add(cm);
                                        }

                                    }
                                }
                            }
                        }

                        if(newRemovedContacts.size()>0)
                        {
                            FirebaseDatabase.getInstance().getReference("messages").child(userId).child(mId).setValue(new HomeMessageM(userId, mId, msg, type,  isOn, remainingContacts));
                        }

                    }

                }

                // Closes the popup and continues saving; the progress overlay stays up until
                // updateGeneralMessage finishes.
                dialog.dismiss();
                updateMessage();
            }
        });

        dialog.show();
    }

    /**
     * Writes the edited or new message with the current selection and then always continues to
     * updateGeneralMessage, either directly or through saveUserMessageTemplates.
     */
    public void updateMessage()
    {
        // Uses the same normalization as checkOldMessages so the saved numbers match those used in
        // the conflict checks.
        List<ContactM>selectedContacts = MyApplication.getInstance().getSelectSmsContacts();
        List<UserMessageContacts> contactList = new ArrayList<>();

        for (ContactM model : selectedContacts)
        {
            String name = model.getName();
            String number = model.getContactNum();

            for (int i=0; i<number.length(); i++)
            {
                String n = String.valueOf(number.charAt(i));
                if(n.equals("("))
                {
                    number = number.replaceAll("\\p{P}","");
                }
                if(n.equals("-"))
                {
                    number = number.replaceAll("-","");
                }
                if(n.equals(" "))
                {
                    number = number.replaceAll(" ","");
                }
            }

            String imageUrl = model.getUserImage();
            String sTime = model.getStartTime();
            String eTime = model.getEndTime();

            contactList.add(new UserMessageContacts(name,number,imageUrl,sTime,eTime,false,false));
        }

        SharedPreferences prefs = getSharedPreferences("REPLY_ANY_DATA",MODE_PRIVATE);
        String uId = prefs.getString("USER_ID",null);

        DatabaseReference messagesDatabase = FirebaseDatabase.getInstance().getReference("messages").child(uId);
        // setValue replaces the whole node at messageId, so contacts dropped from the selection
        // disappear from the stored message.
        messagesDatabase.child(messageId).setValue(new HomeMessageM(uId, messageId, message, messageType,  isMessageOn, contactList));

        // Only a new message also gets its text saved as a reusable template.
        if(!isNewMessage)
        {
            updateGeneralMessage(messageType);
        }
        else
        {
            saveUserMessageTemplates(messageType);
        }

    }

    /**
     * Recomputes, for each GENERAL contact, whether it is also used by a CALL message and by an
     * SMS message, then writes the GENERAL message and returns home.
     */
    public void updateGeneralMessage(final String msgType)
    {
        generalMsgUpdateList = new ArrayList<>();
        final List<UserMessageContacts>callContacts = new ArrayList<>();
        final List<UserMessageContacts>smsContacts = new ArrayList<>();
        List<UserMessageContacts>generalContactList = new ArrayList<>();
        // These contact objects from MyApplication are changed in place and then written back as
        // the GENERAL message's contacts.
        final List<UserMessageContacts> generalContacts = MyApplication.getInstance().getGeneralMessageContacts();

        generalMsgDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                generalMsgUpdateList.clear();
                for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren())
                {
                    HomeMessageM c = dataSnapshot1.getValue(HomeMessageM.class);
                    generalMsgUpdateList.add(c);

                }

                // Gathers every contact entry of all CALL messages and of all SMS messages;
                // duplicates are kept because only membership is tested.
                for(int i=0; i<generalMsgUpdateList.size(); i++)
                {
                    HomeMessageM model = generalMsgUpdateList.get(i);
                    String mType = model.getMessageType();

                    if(model.getMessageType().equals("GENERAL"))
                    {
                        continue;
                    }
                    if(mType.equals("CALL"))
                    {
                        if(model.getUserMessageContacts()!=null && model.getUserMessageContacts().size()>0)
                        {
                            callContacts.addAll(model.getUserMessageContacts());
                        }
                    }
                    else if(mType.equals("SMS"))
                    {
                        if(model.getUserMessageContacts()!=null && model.getUserMessageContacts().size()>0)
                        {
                            smsContacts.addAll(model.getUserMessageContacts());
                        }
                    }
                }

                // Clears both flags first so no stale flag survives a contact leaving its last
                // CALL or SMS message.
                for (int i=0; i<generalContacts.size(); i++)
                {
                    UserMessageContacts  model = generalContacts.get(i);
                    model.setIsForCall(false);
                    model.setIsForSms(false);
                }

                // Sets the flag that matches the type just saved, such as isForCall for "CALL", by
                // searching the gathered numbers for an exact match.
                for (int i=0; i<generalContacts.size(); i++)
                {
                    boolean status = false;
                    UserMessageContacts  model = generalContacts.get(i);
                    String genNum = model.getContactNumber();

                    if(msgType.equals("CALL"))
                    {
                        for (int j=0; j<callContacts.size(); j++)
                        {
                            UserMessageContacts  model2 = callContacts.get(j);
                            String m2Num = model2.getContactNumber();

                            if(genNum.equals(m2Num))
                            {
                                status = true;
                                break;
                            }
                        }

                        if(status)
                        {
                            model.setIsForCall(true);
                        }
                        else
                        {
                            model.setIsForCall(false);
                        }
                    }

                    else if(msgType.equals("SMS"))
                    {
                        for (int j=0; j<smsContacts.size(); j++)
                        {
                            UserMessageContacts  model2 = smsContacts.get(j);
                            String m2Num = model2.getContactNumber();

                            if(genNum.equals(m2Num))
                            {
                                status = true;
                                break;
                            }
                        }

                        if(status)
                        {
                            model.setIsForSms(true);
                        }
                        else
                        {
                            model.setIsForSms(false);
                        }
                    }

                }

                // Also mark the contacts already used by messages of the other type

                if(msgType.equals("CALL"))
                {
                    // With this second pass both flags end up set for "CALL" and "SMS": a general
                    // number found in one CALL message and no SMS message gets isForCall true and
                    // isForSms false.
                    for (int i=0; i<generalContacts.size(); i++)
                    {
                        boolean status = false;
                        UserMessageContacts  model = generalContacts.get(i);
                        String genNum = model.getContactNumber();

                        for (int j=0; j<smsContacts.size(); j++)
                        {
                            UserMessageContacts  model2 = smsContacts.get(j);
                            String m2Num = model2.getContactNumber();

                            if(genNum.equals(m2Num))
                            {
                                status = true;
                                break;
                            }
                        }
                        if(status)
                        {
                            model.setIsForSms(true);
                        }
                        else
                        {
                            model.setIsForSms(false);
                        }

                    }
                }
                else if(msgType.equals("SMS"))
                {

                    for (int i=0; i<generalContacts.size(); i++)
                    {
                        boolean status = false;
                        UserMessageContacts  model = generalContacts.get(i);
                        String genNum = model.getContactNumber();

                        for (int j=0; j<callContacts.size(); j++)
                        {
                            UserMessageContacts  model2 = callContacts.get(j);
                            String m2Num = model2.getContactNumber();

                            if(genNum.equals(m2Num))
                            {
                                status = true;
                                break;
                            }
                        }

                        if(status)
                        {
                            model.setIsForCall(true);
                        }
                        else
                        {
                            model.setIsForCall(false);
                        }

                    }

                }

                SharedPreferences prefs = getSharedPreferences("REPLY_ANY_DATA",MODE_PRIVATE);
                String uId = prefs.getString("USER_ID",null);

                String generalMsgId  = MyApplication.getInstance().getGeneralMessageId();

                DatabaseReference messagesDatabase = FirebaseDatabase.getInstance().getReference("messages").child(uId);
                // The GENERAL message is always written as on, with its id and text taken from
                // MyApplication, replacing the stored node.
                messagesDatabase.child(generalMsgId).setValue(new HomeMessageM(uId, generalMsgId, MyApplication.getInstance().getGeneralMessage(), "GENERAL",  true, generalContacts));


                // Resets the shared selection so the next screen that uses it starts empty.
                List<ContactM> list = new ArrayList<>();
                MyApplication.getInstance().setSelectSmsContacts(list);

                // Success path end: hides the overlay from checkOldMessages and returns to
                // HomeActivity with the activities above it cleared.
                Utils.hideTransparentProgressDialog();

                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // On a failed read the edited message is already written, but the GENERAL message
                // is not updated and the screen stays open.
                Utils.hideTransparentProgressDialog();
            }
        });

    }

    /**
     * Stores the message text as a template under a fresh key and then runs the GENERAL update.
     */
    public void saveUserMessageTemplates(String msgType)
    {
        SharedPreferences preferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        String userId = preferences.getString("USER_ID",null);

        // push() generates a unique key on the client, so saving the same text twice creates two
        // template entries.
        String msgKey = userMessagesTempletsDatabase.push().getKey();
        UserMessageTempletes m = new UserMessageTempletes(msgKey,message,userId);
        userMessagesTempletsDatabase.child(msgKey).setValue(m);


        updateGeneralMessage(msgType);
    }

    /**
     * Back closes the screen without saving; next starts the save flow only when at least one
     * contact is selected.
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.rel_back:
                finish();
                break;
            case R.id.tv_next:

                List<ContactM> selectedContacts = MyApplication.getInstance().getSelectSmsContacts();

                if(selectedContacts.size()==0)
                {
                    Toast.makeText(SelectEditMsgCntctActivity.this, "Please select at least one contact", Toast.LENGTH_LONG).show();
                }else
                {
                    checkOldMessages();
                }

                break;

        }
    }

    /**
     * Builds the list from the address book and swaps in a new adapter over the normalized,
     * sorted, de-duplicated contacts with the edit list's contacts ticked.
     */
    public void getContactList()
    {
        HashSet<String> phoneSet = new HashSet<String>();

        contactMS.clear();

        ContentResolver cr = getContentResolver();
        // A null projection returns every column; each row is one phone number, so a contact with
        // two numbers gives two rows.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        while (cur.moveToNext())
        {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumberValue = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String photo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

            Uri photoURI = null;
            Bitmap img = null;
            // The photo is decoded to a Bitmap on the calling thread; a failed open is only logged
            // and leaves img null.
            if(photo!=null)
            {
                try
                {
                    photoURI = Uri.parse(photo);
                    InputStream input = getContentResolver().openInputStream(photoURI);
                    img = BitmapFactory.decodeStream(input);
                    input.close();

                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            phoneSet.add(phoneNumberValue);

            System.out.println("id :" + id + "Contact1 : " + name + ", Number "+phoneNumberValue+", image_uri "+photo);

            if(photo!=null)
                System.out.println(Uri.parse(photo));

            String number = phoneNumberValue;
            // Spaces are removed here already; the full normalization runs again after the loop.
            if(number.contains(" "))
            {
                number = number.replace(" ","");
            }


            // Every entry starts unselected with fixed default start and end time strings, which
            // the edit list may override below.
            contactMS.add(new ContactM(name, number,photo,false,"1970-01-01 01:01:01","1970-01-01 01:01:01",img));


            // The list is re-sorted after each row using String.compareTo on names, which is
            // case-sensitive, so uppercase initials come before lowercase ones.
            Collections.sort(contactMS, new Comparator<ContactM>()
            {
                public int compare(ContactM obj1, ContactM obj2)
                {
                    return obj1.getName().compareTo(obj2.getName());
                }
            });

        }
        cur.close();

        // Same normalization as in checkOldMessages and updateMessage, so the numbers shown,
        // selected and saved compare equal to the stored ones.
        for (int k=0; k<contactMS.size(); k++)
        {
            ContactM mode = contactMS.get(k);
            String num = mode.getContactNum();
            for (int i=0; i<num.length(); i++)
            {
                String n = String.valueOf(num.charAt(i));
                if(n.equals("("))
                {
                    num = num.replaceAll("\\p{P}","");
                }
                if(n.equals("-"))
                {
                    num = num.replaceAll("-","");
                }
                if(n.equals(" "))
                {
                    num = num.replaceAll(" ","");
                }
            }
            mode.setContactNum(num);
        }


        // Skip entries whose number repeats the previous one
        List<ContactM>contacts = new ArrayList<>();
        // Only neighbours after the name sort are compared: [Ann 111, Ann 111, Bob 222, Cid 111]
        // keeps Ann 111, Bob 222 and Cid 111.
        for (int i=0; i<contactMS.size(); i++)
        {
            ContactM model = contactMS.get(i);
            String num = model.getContactNum();
            if(i==0)
            {
                contacts.add(model);
            }else
            {
                ContactM mod = contactMS.get(i-1);
                String pNum = mod.getContactNum();

                if(!num.equals(pNum))
                {
                    contacts.add(model);
                }
            }

        }

        // Runs over the full list, but contacts holds the same objects, so the kept entries carry
        // the ticks and saved times; every entry with a matching number is ticked.
        final List<UserMessageContacts> editMsgContacts = MyApplication.getInstance().getEditMessageContacts();
        if(editMsgContacts!=null && editMsgContacts.size()>0)
        {
            for (int i=0; i<editMsgContacts.size(); i++)
            {
                UserMessageContacts model = editMsgContacts.get(i);
                String num = model.getContactNumber();
                String sTime = model.getStartTime();
                String eTime = model.getEndTime();


                for(ContactM mm: contactMS)
                {
                    if(mm.getContactNum().equals(num))
                    {
                        mm.setIsSelected(true);
                        mm.setStartTime(sTime);
                        mm.setEndTime(eTime);
                    }
                }

            }
        }

        // Refills the shared list in place with the de-duplicated entries, keeping the contactMS
        // reference itself unchanged.
        contactMS.clear();
        contactMS.addAll(contacts);

        // A new adapter replaces the one from init; the search listener reads the field, so it
        // filters this one.
        contactsAdapter = new EditMsgCntctAdapter(SelectEditMsgCntctActivity.this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);
    }
}
