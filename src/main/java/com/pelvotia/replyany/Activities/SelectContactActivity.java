/*
 * Lets the user pick recipients from the device address book or from their saved groups, then
 * stores a CALL or SMS message for them in the Firebase Realtime Database under messages/<userId>.
 * onCreate reads the user id from shared preferences and builds the database references. init
 * wires up the views, and getContactList then loads, cleans and de-duplicates the device phone
 * numbers. The groups list stays live between onStart and onStop. Pressing next runs
 * checkOldMessages, then optionally showAssociationPopup, then createNewMessage, and ends in
 * updateGeneralMessage (directly or through saveUserMessageTemplates), which returns to
 * HomeActivity; the selected contacts are read from MyApplication at each of these steps.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import com.pelvotia.replyany.Adapters.ContactsAdapter;
import com.pelvotia.replyany.Adapters.SelectGroupAdapter;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.HomeGroupM;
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for choosing message recipients; it handles its own clicks through the onClick switch
 * below.
 */
public class SelectContactActivity extends Activity implements View.OnClickListener {

    RelativeLayout rel_contact_combo, rel_group_combo, rel_back,
            rel_group, rel_message_list, rel_no_group, rel_main, rel_search;
    RecyclerView recycler_contact_list, recycler_grp_list;
    Animation fabClose, fabOpen;
    /**
     * contactListVisible records which of the two panels, contacts or groups, is shown, so onClick
     * only switches panels when the other one is tapped.
     */
    boolean contactListVisible = true, isSearchOpen = false, isContactSelectedForCall = false,
            isContactSelectedForSMS = false;

    List<ContactM> contactMS;
    ContactsAdapter contactsAdapter;
    SelectGroupAdapter selectGroupAdapter;
    List<HomeGroupM> homeGroupMS;
    EditText et_search;
    TextView tv_next;
    /**
     * Text and type of the message being created, taken from the launching intent; the type is
     * compared with the strings CALL and SMS throughout.
     */
    String message, messageType;
    /**
     * addMessageDatabase, checkAllDatabase and checkMessageDatabase all resolve to the same
     * messages/<userId> node.
     */
    DatabaseReference groupsDatabase, addMessageDatabase,
            checkAllDatabase, checkMessageDatabase, userMessagesTempletsDatabase;
    /**
     * Kept in a field so onStop can detach exactly the listener that onStart attached.
     */
    ValueEventListener groupsListener;
    List<HomeMessageM> homeMessageMS, checkAllMsgList;
    boolean isNewMessage;
    List<UserMessageContacts> addedMsgContacts, userMessageContacts;
    /**
     * Reassigned in the popup's yes handler to each stored message's own contact list, so it does
     * not stay an independent list.
     */
    List<UserMessageContacts> checkContacts = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        // Assumes a user id was saved earlier under USER_ID; every database path below is built
        // from it.
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        groupsDatabase = FirebaseDatabase.getInstance().getReference("groups")
                .child(userId);
        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages")
                .child(userId);
        checkAllDatabase = FirebaseDatabase.getInstance().getReference("messages")
                .child(userId);
        checkMessageDatabase = FirebaseDatabase.getInstance().getReference("messages")
                .child(userId);
        userMessagesTempletsDatabase = FirebaseDatabase.getInstance().getReference("user_message_templates")
                .child(userId);
        // init must come first, because getContactList fills contactMS and sets an adapter on
        // recycler_contact_list, and both are created in init.
        init();
        getContactList();
    }

    public void init() {
        Intent intent = getIntent();
        message = intent.getStringExtra("message");
        messageType = intent.getStringExtra("messageType");
        // Defaults to false when the extra is absent, which routes createNewMessage to
        // updateGeneralMessage without saving a template.
        isNewMessage = intent.getBooleanExtra("isNewMessage", false);
        fabOpen = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
        fabClose = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        contactMS = new ArrayList<>();
        homeGroupMS = new ArrayList<>();
        rel_contact_combo = (RelativeLayout) findViewById(R.id.rel_contact_combo);
        rel_group_combo = (RelativeLayout) findViewById(R.id.rel_group_combo);
        rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        rel_group = (RelativeLayout) findViewById(R.id.rel_group);
        rel_message_list = (RelativeLayout) findViewById(R.id.rel_message_list);
        recycler_contact_list = (RecyclerView) findViewById(R.id.recycler_contact_list);
        recycler_grp_list = (RecyclerView) findViewById(R.id.recycler_grp_list);
        tv_next = (TextView) findViewById(R.id.tv_next);
        rel_no_group = (RelativeLayout) findViewById(R.id.rel_no_group);
        rel_search = (RelativeLayout) findViewById(R.id.rel_search);
        et_search = (EditText) findViewById(R.id.et_search);
        rel_main = (RelativeLayout) findViewById(R.id.rel_main);

        rel_back.setOnClickListener(this);
        rel_contact_combo.setOnClickListener(this);
        rel_group_combo.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        rel_main.setOnClickListener(this);
        // Hides the next button while the soft keyboard is up and shows it again once the keyboard
        // closes.
        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                Log.d("keyboard", "keyboard visible: " + isVisible);
                if (isVisible) {
                    tv_next.setVisibility(View.GONE);
                } else {
                    tv_next.setVisibility(View.VISIBLE);
                }
            }
        });
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the contactsAdapter field on each keystroke, so after getContactList swaps
                // in a new adapter the filter applies to that new one.
                contactsAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recycler_contact_list.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        // Built over the still-empty contactMS; getContactList later replaces this adapter with
        // one over the loaded contacts.
        contactsAdapter = new ContactsAdapter(this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);

        recycler_grp_list.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        selectGroupAdapter = new SelectGroupAdapter(this, homeGroupMS);
        recycler_grp_list.setAdapter(selectGroupAdapter);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // This listener stays attached until onStop, so it runs once with the current groups and
        // again after each change. Each run rebuilds the list from scratch and shows the
        // empty-state view when there are no groups.
        groupsDatabase.addValueEventListener(groupsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                homeGroupMS.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    // Each child of groups/<userId> is mapped into a HomeGroupM.
                    HomeGroupM group = postSnapshot.getValue(HomeGroupM.class);
                    homeGroupMS.add(group);
                }
                if (homeGroupMS.size() == 0) {
                    rel_no_group.setVisibility(View.VISIBLE);
                    recycler_grp_list.setVisibility(View.GONE);
                } else {
                    rel_no_group.setVisibility(View.GONE);
                    recycler_grp_list.setVisibility(View.VISIBLE);
                }

                selectGroupAdapter.notifyDataSetChanged();
            }

            // On a failed read nothing changes, so the list keeps whatever it last showed.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without this the listener would keep updating views after the screen stops; onStart
        // assigns a fresh listener each time, so the two calls must stay paired.
        groupsDatabase.removeEventListener(groupsListener);
    }

    /**
     * Reads all of the user's stored messages once and collects every selected contact whose
     * cleaned number already appears on a stored message of the same type. If any are found the
     * user is asked whether to move them; otherwise the new message is created at once.
     */
    public void checkOldMessages() {
        // The progress dialog opened here is closed by updateGeneralMessage, by the popup's no
        // button, or by onCancelled below.
        Utils.showTransparentDialog(this);
        checkAllMsgList = new ArrayList<>();
        final List<ContactM> selectedContacts = MyApplication.getInstance().getSelectSmsContacts();
        final List<UserMessageContacts> userMsgContactList = new ArrayList<>();
        final List<UserMessageContacts> removedContactList = new ArrayList<>();
        // A single read, so later changes to the messages do not run this check again.
        checkAllDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                checkAllMsgList.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    HomeMessageM message = postSnapshot.getValue(HomeMessageM.class);
                    checkAllMsgList.add(message);
                }
                for (ContactM cm : selectedContacts) {
                    String phoneNum = cm.getContactNum();
                    // Each replaceAll removes every occurrence of its kind at once, so one
                    // sighting is enough; a parenthesis removes all punctuation, including hyphens
                    // and dots. The string shortens while it is scanned, and the loop keeps
                    // indexing into the shortened string. Example: "(555) 123-4567" becomes "555
                    // 1234567" at index 0, then "5551234567" when the space at index 3 is reached.
                    for (int i = 0; i < phoneNum.length(); i++) {
                        String chr = String.valueOf(phoneNum.charAt(i));
                        if (chr.equals("(")) {
                            phoneNum = phoneNum.replaceAll("\\p{P}", "");
                        }
                        if (chr.equals("-")) {
                            phoneNum = phoneNum.replaceAll("-", "");
                        }
                        if (chr.equals(" ")) {
                            phoneNum = phoneNum.replaceAll(" ", "");
                        }
                    }
                    // Wrapped in the same UserMessageContacts form that stored messages hold, so
                    // the numbers can be compared directly below.
                    userMsgContactList.add(new UserMessageContacts(cm.getName(), phoneNum,
                            cm.getUserImage(), cm.getStartTime(), cm.getEndTime(), false, false));
                }
                for (int i = 0; i < checkAllMsgList.size(); i++) {
                    HomeMessageM hm = checkAllMsgList.get(i);
                    String msgType = hm.getMessageType();
                    List<UserMessageContacts> storedContacts = hm.getUserMessageContacts();
                    // The general message is skipped here; updateGeneralMessage rewrites it
                    // separately.
                    if (msgType.equals("GENERAL")) {
                        continue;
                    }
                    // messageType is the type of the message being created, msgType the type of the
                    // stored message it is compared with.
                    if (messageType.equals("CALL")) {
                        if (msgType.equals("CALL")) {
                            if (storedContacts != null && storedContacts.size() > 0) {
                                for (int j = 0; j < storedContacts.size(); j++) {
                                    String phone_number = storedContacts.get(j).getContactNumber();
                                    for (int k = 0; k < userMsgContactList.size(); k++) {
                                        UserMessageContacts selectedContact = userMsgContactList.get(k);
                                        // A selected contact is added again for every stored
                                        // message of the same type that holds its number, so
                                        // removedContactList can contain repeats. Example:
                                        // creating a CALL message for 5551234567 when a stored
                                        // CALL message already lists that number adds it here,
                                        // while a stored SMS message with the same number is
                                        // ignored.
                                        if (phone_number.equals(selectedContact.getContactNumber())) {
                                            removedContactList.add(selectedContact);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (messageType.equals("SMS")) {
                        if (msgType.equals("SMS")) {
                            if (storedContacts != null && storedContacts.size() > 0) {
                                for (int j = 0; j < storedContacts.size(); j++) {
                                    String phone_number = storedContacts.get(j).getContactNumber();
                                    for (int k = 0; k < userMsgContactList.size(); k++) {
                                        UserMessageContacts selectedContact = userMsgContactList.get(k);
                                        if (phone_number.equals(selectedContact.getContactNumber())) {
                                            removedContactList.add(selectedContact);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Any overlap leads to the confirmation popup; no overlap goes straight to writing
                // the new message.
                if (removedContactList.size() > 0) {
                    showAssociationPopup(checkAllMsgList, removedContactList);
                } else {
                    createNewMessage();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utils.hideTransparentProgressDialog();
            }
        });
    }

    /**
     * Asks whether contacts already attached to stored messages of the same type should be moved
     * to the new message. Yes removes them from those stored messages and then creates the new
     * one; no abandons the whole operation.
     */
    public void showAssociationPopup(final List<HomeMessageM> messageList, final List<UserMessageContacts> removedContactList) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_contact_association);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside the dialog does not close it, so a tap outside cannot bypass the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);


        Button no_btn = (Button) dialog.findViewById(R.id.no_btn);
        Button yes_btn = (Button) dialog.findViewById(R.id.yes_btn);

        // Nothing is written on this path: the progress dialog is closed and HomeActivity is
        // brought forward with CLEAR_TOP.
        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Utils.hideTransparentProgressDialog();
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        final List<String> removeIndex = new ArrayList<>();
        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContacts.clear();
                for (int i = 0; i < messageList.size(); i++) {
                    HomeMessageM homeMessageM = messageList.get(i);
                    String msgType = homeMessageM.getMessageType();
                    // checkContacts now points at this stored message's own contact list.
                    // remainingContacts is a separate copy, so entries can be dropped from it while
                    // checkContacts is being iterated.
                    checkContacts = homeMessageM.getUserMessageContacts();
                    // Starts as a copy of the stored contacts; matched entries are removed from
                    // it, and what is left becomes the stored message's new contact list.
                    List<UserMessageContacts> remainingContacts = new ArrayList<>();
                    List<UserMessageContacts> tempUserContactList = new ArrayList<>();

                    if (checkContacts != null && checkContacts.size() > 0) {
                        remainingContacts.addAll(checkContacts);
                    }
                    // These fields are copied so the stored message can be rewritten with
                    // everything unchanged except its contacts.
                    String userId = homeMessageM.getUserId();
                    String messageId = homeMessageM.getMessageId();
                    String message = homeMessageM.getMessage();
                    boolean isOn = homeMessageM.getIsOn();
                    // Only stored messages of the same type as the new one are edited, the same
                    // rule that checkOldMessages used to find the overlap.
                    if (messageType.equals("CALL")) {
                        if (msgType.equals("CALL")) {
                            if (checkContacts != null && checkContacts.size() > 0) {
                                for (int j = 0; j < checkContacts.size(); j++) {
                                    UserMessageContacts user_cm = checkContacts.get(j);
                                    String phoneNum = user_cm.getContactNumber();
                                    for (int k = 0; k < removedContactList.size(); k++) {
                                        if (phoneNum.equals(removedContactList.get(k).getContactNumber())) {
                                            // Removes the first entry equal to user_cm;
                                            // remainingContacts holds the same object references
                                            // as checkContacts. Example: stored contacts [A, B]
                                            // with A among the removed contacts gives
                                            // remainingContacts [B] and tempUserContactList [A].
                                            remainingContacts.remove(user_cm);
                                            removeIndex.add(String.valueOf(j));
                                            tempUserContactList.add(user_cm);
                                        }
                                    }
                                }
                            }
                        }
                        // A stored message is written back only when at least one of its contacts
                        // was taken out, so untouched messages are not rewritten.
                        if (tempUserContactList.size() > 0) {
                            DatabaseReference db = FirebaseDatabase.getInstance().getReference("messages")
                                    .child(userId).child(messageId);
                            HomeMessageM hm = new HomeMessageM(userId, messageId, message, msgType,
                                    isOn, remainingContacts);
                            // setValue replaces the whole node at messages/<userId>/<messageId>.
                            // The write is not awaited, so createNewMessage below runs while these
                            // writes may still be pending.
                            db.setValue(hm);
                        }

                    } else if (messageType.equals("SMS")) {
                        if (msgType.equals("SMS")) {
                            if (checkContacts != null && checkContacts.size() > 0) {
                                for (int j = 0; j < checkContacts.size(); j++) {
                                    UserMessageContacts user_cm = checkContacts.get(j);
                                    String phoneNum = user_cm.getContactNumber();
                                    for (int k = 0; k < removedContactList.size(); k++) {
                                        if (phoneNum.equals(removedContactList.get(k).getContactNumber())) {
                                            remainingContacts.remove(user_cm);
                                            removeIndex.add(String.valueOf(j));
                                            tempUserContactList.add(user_cm);
                                        }
                                    }
                                }
                            }
                        }

                        // Same write-back rule as the CALL branch, applied to SMS messages.
                        if (tempUserContactList.size() > 0) {
                            DatabaseReference db = FirebaseDatabase.getInstance().getReference("messages")
                                    .child(userId).child(messageId);
                            HomeMessageM hm = new HomeMessageM(userId, messageId, message, msgType,
                                    isOn, remainingContacts);
                            db.setValue(hm);
                        }
                    }
                }


                dialog.dismiss();
                // The progress dialog from checkOldMessages is still showing; it is closed at the
                // end of updateGeneralMessage.
                createNewMessage();
            }
        });


        dialog.show();
    }

    /**
     * Writes the new message, with the selected contacts in cleaned form, under a freshly
     * generated key. It then hands off to the general-message update, saving the text as a
     * template first when this is a new message.
     */
    public void createNewMessage() {

        List<ContactM> contactList = MyApplication.getInstance().getSelectSmsContacts();
        List<UserMessageContacts> userMessageContacts = new ArrayList<>();
        for (ContactM cm : contactList) {
            UserMessageContacts userMsgContact;
            String phoneNum = cm.getContactNum();
            // Same character stripping as in checkOldMessages, so stored numbers keep the form
            // that later overlap checks compare against.
            for (int i = 0; i < phoneNum.length(); i++) {
                String chr = String.valueOf(phoneNum.charAt(i));
                if (chr.equals("(")) {
                    phoneNum = phoneNum.replaceAll("\\p{P}", "");
                }
                if (chr.equals("-")) {
                    phoneNum = phoneNum.replaceAll("-", "");
                }
                if (chr.equals(" ")) {
                    phoneNum = phoneNum.replaceAll(" ", "");
                }
            }
            userMsgContact = new UserMessageContacts(cm.getName(),
                    phoneNum, cm.getUserImage(), cm.getStartTime(), cm.getEndTime(),
                    false, false);
            userMessageContacts.add(userMsgContact);
        }

        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);

        // push().getKey() generates a new unique child key; it is used both as the node key and as
        // the stored messageId.
        String msgId = addMessageDatabase.push().getKey();
        HomeMessageM homeMessage = new HomeMessageM(userId, msgId, message,
                messageType, true, userMessageContacts);
        addMessageDatabase.child(msgId).setValue(homeMessage);
        if (!isNewMessage) {
            updateGeneralMessage(messageType);
        } else {
            saveUserMessageTemplates(messageType);
        }
    }

    /**
     * Marks each selected contact that is already on the general message as used for CALL or SMS,
     * then rewrites the general message and returns to HomeActivity. The numbers are taken as they
     * are in the selection, without the stripping done in createNewMessage, so a match needs both
     * sides to be in the same form.
     */
    public void updateGeneralMessage(String msgType) {
        List<ContactM> contactList = MyApplication.getInstance().getSelectSmsContacts();
        List<UserMessageContacts> generalContacts = MyApplication.getInstance().getGeneralMessageContacts();
        List<UserMessageContacts> userMessageContacts = new ArrayList<>();
        List<UserMessageContacts> addedContactList = new ArrayList<>();
        for (ContactM cm : contactList) {
            userMessageContacts.add(new UserMessageContacts(cm.getName(), cm.getContactNum(),
                    cm.getUserImage(), cm.getStartTime(), cm.getEndTime(), false, false));
        }
        // Selected contacts that are not on the general list are skipped; this loop never adds
        // entries to that list.
        for (int i = 0; i < userMessageContacts.size(); i++) {
            String phoneNum = userMessageContacts.get(i).getContactNumber();
            for (int j = 0; j < generalContacts.size(); j++) {
                UserMessageContacts userContact = generalContacts.get(j);
                String phNum = userContact.getContactNumber();
                if (phoneNum.equals(phNum)) {
                    // The flag is set on the object held in the list from
                    // getGeneralMessageContacts, and that same list is written below; any other
                    // type sets no flag.
                    if (msgType.equals("CALL")) {
                        userContact.setIsForCall(true);
                    } else if (msgType.equals("SMS")) {
                        userContact.setIsForSms(true);
                    }
                    // Stops at the first general contact with a matching number, so a duplicate
                    // number later in that list is not flagged.
                    break;
                }
            }
        }

        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);

        String msgId = MyApplication.getInstance().getGeneralMessageId();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference("messages")
                .child(userId).child(msgId);
        String msg = MyApplication.getInstance().getGeneralMessage();
        // Replaces the whole general message node, keeping its id and text from MyApplication and
        // forcing the type to GENERAL and the on flag to true.
        HomeMessageM hm = new HomeMessageM(userId, msgId, msg,
                "GENERAL", true, generalContacts);
        db.setValue(hm);
        // Resets the shared selection to an empty list so the next pick starts from nothing.
        List<ContactM> addEmptyContact = new ArrayList<>();
        MyApplication.getInstance().setSelectSmsContacts(addEmptyContact);
        Utils.hideTransparentProgressDialog();
        // CLEAR_TOP brings an existing HomeActivity forward and removes the activities above it,
        // this one included.
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Stores the message text as a reusable template under user_message_templates/<userId> with a
     * pushed key, then continues with the general-message update like the existing-message path.
     */
    public void saveUserMessageTemplates(String msgType) {
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        String msgId = userMessagesTempletsDatabase.push().getKey();
        UserMessageTempletes umt = new UserMessageTempletes(msgId, message, userId);
        userMessagesTempletsDatabase.child(msgId).setValue(umt);
        updateGeneralMessage(msgType);
    }

    @Override
    public void onClick(View view) {
        // Back closes the screen, the two combo headers switch between the contacts and groups
        // panels, next starts the save flow, and a tap on the background hides the keyboard.
        switch (view.getId()) {
            case R.id.rel_back:
                finish();
                break;
            case R.id.rel_contact_combo:
                if (!contactListVisible) {
                    contactListVisible = true;
                    rel_group.setVisibility(View.GONE);
                    rel_message_list.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rel_group_combo:
                if (contactListVisible) {
                    contactListVisible = false;
                    rel_message_list.setVisibility(View.GONE);
                    rel_group.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_next:
                List<ContactM> contactList = MyApplication.getInstance().getSelectSmsContacts();
                // An empty selection only shows a toast; no database read starts and no progress
                // dialog appears.
                if (contactList.size() == 0) {
                    Toast.makeText(this, "Please select at least one contact", Toast.LENGTH_LONG).show();
                } else {
                    checkOldMessages();
                }
                break;
            case R.id.rel_main:
                hideSoftKeyboard();
                break;
        }
    }

    /**
     * Uses rel_main's window token, and flag 0 hides the keyboard however it was opened.
     */
    public void hideSoftKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(rel_main.getWindowToken(), 0);
    }

    /**
     * Loads every phone entry on the device into contactMS, cleans the numbers, drops adjacent
     * duplicates, caches the names and numbers as JSON in shared preferences, and shows the
     * result.
     */
    public void getContactList() {
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        Set<String> contactList = new HashSet<>();
        contactMS.clear();

        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String _ID = ContactsContract.CommonDataKinds.Phone._ID;
        String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String PHOTO_URI = ContactsContract.CommonDataKinds.Phone.PHOTO_URI;
        ContentResolver contentResolver = getContentResolver();
        // A null projection, selection and sort order return all columns of every phone row. Each
        // row is a single number, so a person with two numbers gives two rows.
        Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null, null);

        // Loop for every phone number entry on the device
        while (cursor.moveToNext()) {

            Bitmap bitMap = null;
            String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
            String name = cursor.getString(cursor
                    .getColumnIndex(DISPLAY_NAME));
            String phoneNumberValue = cursor.getString(cursor
                    .getColumnIndex(NUMBER));
            String imageUri = cursor.getString(cursor
                    .getColumnIndex(PHOTO_URI));
            // The contact photo is decoded in full from its content URI; if opening or reading
            // fails, the contact keeps a null bitmap.
            if(imageUri!=null){
                try {
                    InputStream input = getContentResolver().openInputStream(Uri.parse(imageUri));
                    bitMap = BitmapFactory.decodeStream(input);
                    input.close();
                } catch (IOException e) {
                    bitMap = null;
                    e.printStackTrace();
                }
            }

            contactList.add(phoneNumberValue);
            System.out.println("id :" + contact_id + "" +
                    "Contact1 : " + name + ", Number " + phoneNumberValue + ", image_uri " + imageUri);
            if (imageUri != null) {
                Uri myUri = Uri.parse(imageUri);
                System.out.println(myUri);
            }
            ContactM cm;
            String addNumber = phoneNumberValue;
            // Only spaces are removed here; the remaining characters are stripped in the pass
            // after the loop.
            if (addNumber.contains(" "))
                addNumber = addNumber.replace(" ", "");
            // Every contact starts unselected, with the same fixed default for its start and end
            // time.
            cm = new ContactM(name, addNumber, imageUri, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", bitMap);

            contactMS.add(cm);
            // The list is re-sorted after every insert, so it is in name order once the loop ends.
            // String.compareTo is case-sensitive, so uppercase initials sort before lowercase
            // ones.
            Collections.sort(contactMS, new Comparator<ContactM>() {
                @Override
                public int compare(ContactM o1, ContactM o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        cursor.close();

        for (int i = 0; i < contactMS.size(); i++) {
            ContactM cm = contactMS.get(i);
            String phoneNum = cm.getContactNum();
            // Same character stripping as in checkOldMessages, applied to every loaded contact in
            // place.
            for (int j = 0; j < phoneNum.length(); j++) {
                String chr = String.valueOf(phoneNum.charAt(j));
                if (chr.equals("(")) {
                    phoneNum = phoneNum.replaceAll("\\p{P}", "");
                }
                if (chr.equals("-")) {
                    phoneNum = phoneNum.replaceAll("-", "");
                }
                if (chr.equals(" ")) {
                    phoneNum = phoneNum.replaceAll(" ", "");
                }
            }
            cm.setContactNum(phoneNum);
        }
        // Each entry is compared only with the one just before it in name order, so repeats are
        // dropped only when they sit next to each other. Example: two rows for one person with
        // 5551234567 keep one entry, but the same number under two names separated by another name
        // keeps both. The first entry is always kept, and an empty list stays empty.
        List<ContactM> uniqueContacts = new ArrayList<>();
        for (int i = 0; i < contactMS.size(); i++) {
            ContactM c1 = contactMS.get(i);
            String number = c1.getContactNum();
            if (i == 0) {
                uniqueContacts.add(c1);
            } else {
                ContactM c2 = contactMS.get(i - 1);
                String number1 = c2.getContactNum();
                if (!number.equals(number1)) {
                    uniqueContacts.add(c1);
                }
            }
        }
        contactMS.clear();
        contactMS.addAll(uniqueContacts);
        // Caches an array of objects holding name and contact_number under CONTACT_LIST; commit
        // writes synchronously before returning.
        try {
            JSONArray mJsonArray = new JSONArray();
            for (int i = 0; i < contactMS.size(); i++) {
                ContactM cm = contactMS.get(i);
                JSONObject contactObj = new JSONObject();
                contactObj.put("name", cm.getName());
                contactObj.put("contact_number", cm.getContactNum());
                mJsonArray.put(contactObj);

            }
            String jsonString = mJsonArray.toString();

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
            editor.putString("CONTACT_LIST", jsonString);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Replaces the adapter created in init; the search watcher reads this field, so filtering
        // uses the new adapter from now on.
        contactsAdapter = new ContactsAdapter(this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);
    }

}
