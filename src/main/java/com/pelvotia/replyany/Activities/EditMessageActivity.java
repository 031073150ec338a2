/*
 * Edits a stored message, whose text the user types or picks from a list combining predefined
 * templates with the user's own saved ones. The message, its id, type and on flag arrive as Intent
 * extras. onStart attaches database listeners that rebuild the template list, and onStop removes
 * them. Next decides whether the text matches a template. CALL and SMS types are then handed to
 * SelectEditMsgCntctActivity; any other type is written directly and, when the text is new, also
 * saved as a user template before returning home.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Adapters.MessageTempletsAdapter;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.MessageTempletsM;
import com.pelvotia.replyany.Models.PredefineMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.Models.UserMessageTempletes;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditMessageActivity extends Activity implements View.OnClickListener {

    EditText et_type_message;
    TextView tv_msg_chr_count, tv_next;
    RelativeLayout back_layout;
    RecyclerView recyclerView;
    List<PredefineMessageM> predefineMessageMS;
    List<MessageTempletsM> messageTempletsMS;
    MessageTempletsAdapter messageTempletsAdapter;
    List<UserMessageTempletes> userMessageTempletes;
    DatabaseReference userMsgTempletsDatabase;

    String message,messageId;
    boolean isMessageOn;

    DatabaseReference predefinedMsgDatabase, userMessagesTempletsDatabase;
    /**
     * Kept so onStop can remove exactly the listeners onStart added.
     */
    ValueEventListener predefinedMsgListener, userMsgTempletsListener;
    String userId, messageType;

    /**
     * Holds the text last set by setMessageOnMessageField; onClick compares against it when
     * deciding isNewMessage.
     */
    String selectedMessage = "";
    boolean isNewMessage = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_message);
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        userId = pref.getString("USER_ID", null);
        predefinedMsgDatabase = FirebaseDatabase.getInstance().getReference("predefined_message_templets");
        // This and the next reference point at the same user_message_templates path for this user;
        // the first is listened to and the second is written to.
        userMsgTempletsDatabase = FirebaseDatabase.getInstance().getReference("user_message_templates").child(userId);
        userMessagesTempletsDatabase = FirebaseDatabase.getInstance().getReference("user_message_templates").child(userId);
        setInitialElements();
    }

    public void setInitialElements() {
        Intent intent = getIntent();
        messageType = intent.getStringExtra("messageType");
        message=intent.getStringExtra("message");
        messageId=intent.getStringExtra("messageId");
        // isMessageOn defaults to true when the extra is absent.
        isMessageOn=intent.getBooleanExtra("isMessageOn",true);

        predefineMessageMS = new ArrayList<>();
        userMessageTempletes = new ArrayList<>();
        messageTempletsMS = new ArrayList<>();
        et_type_message = (EditText) findViewById(R.id.et_type_message);
        tv_next = (TextView) findViewById(R.id.tv_next);
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_message_templates);
        tv_msg_chr_count = (TextView) findViewById(R.id.tv_msg_chr_count);
        // The text is set before the watcher is added, so the counter is not updated for the
        // initial message until the first edit.
        et_type_message.setText(message);
        et_type_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left out of 80; 25 typed characters show 55, and text
                // longer than 80 gives a negative count.
                int len = et_type_message.getText().toString().length();
                int charCount = 80 - len;
                tv_msg_chr_count.setText(String.valueOf(charCount));
            }
        });

        back_layout.setOnClickListener(this);
        tv_next.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        messageTempletsAdapter = new MessageTempletsAdapter(EditMessageActivity.this, messageTempletsMS);
        recyclerView.setAdapter(messageTempletsAdapter);
    }

    /**
     * Stores the picked text for the comparison in onClick, then places the cursor after the last
     * character.
     */
    public void setMessageOnMessageField(String msg, String templateId) {
        selectedMessage = msg;
        et_type_message.setText(msg);
        et_type_message.setSelection(msg.length());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is hidden in the inner user-template callback, or when either read is
        // cancelled. Both listeners are removed in onStop and added again here.
        Utils.showTransparentDialog(this);
        // Each predefined-template change rebuilds predefineMessageMS and, as a first pass,
        // messageTempletsMS, without notifying the adapter; the inner user-template callback
        // rebuilds the list again and refreshes the view.
        predefinedMsgDatabase.addValueEventListener(predefinedMsgListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messageTempletsMS.clear();
                predefineMessageMS.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    PredefineMessageM predefineMessageM = postSnapshot.getValue(PredefineMessageM.class);
                    predefineMessageMS.add(predefineMessageM);
                }
                for (int i = 0; i < predefineMessageMS.size(); i++) {
                    PredefineMessageM predefineMessageM = predefineMessageMS.get(i);
                    messageTempletsMS.add(new MessageTempletsM(predefineMessageM.getMessageId(), userId, predefineMessageM.getMessage(), false));
                }

                // The user-template listener of an earlier call is replaced, not added to.
                if (userMsgTempletsListener != null) {
                    userMsgTempletsDatabase.removeEventListener(userMsgTempletsListener);
                }
                userMsgTempletsDatabase.addValueEventListener(userMsgTempletsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each change rebuilds the whole list, predefined entries first, so no
                        // template is repeated and the order below holds.
                        userMessageTempletes.clear();
                        messageTempletsMS.clear();
                        for (PredefineMessageM predefineMessageM : predefineMessageMS) {
                            messageTempletsMS.add(new MessageTempletsM(predefineMessageM.getMessageId(), userId, predefineMessageM.getMessage(), false));
                        }
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            UserMessageTempletes userMessageTempletesM = postSnapshot.getValue(UserMessageTempletes.class);
                            userMessageTempletes.add(userMessageTempletesM);
                        }
                        for (int i = 0; i < userMessageTempletes.size(); i++) {
                            UserMessageTempletes userMessageTempletesM = userMessageTempletes.get(i);
                            messageTempletsMS.add(new MessageTempletsM(userMessageTempletesM.getMessageId(), userMessageTempletesM.getUserId(), userMessageTempletesM.getMessage(), false));
                        }

                        // Reversing puts the user templates first, last-read first, then the
                        // predefined ones backwards. Example: predefined P1, P2 and user U1 give
                        // P1, P2, U1, shown as U1, P2, P1.
                        Collections.reverse(messageTempletsMS);

                        Utils.hideTransparentProgressDialog();
                        messageTempletsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Utils.hideTransparentProgressDialog();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utils.hideTransparentProgressDialog();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // predefinedMsgListener is set in onStart, which runs before onStop; the user listener
        // exists only after the first predefined callback, hence the null check.
        predefinedMsgDatabase.removeEventListener(predefinedMsgListener);
        if (userMsgTempletsListener != null) {
            userMsgTempletsDatabase.removeEventListener(userMsgTempletsListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
            case R.id.tv_next:
                if (et_type_message.getText().toString().length() != 0) {

                    // This first guess matters only when the template list is empty; otherwise the
                    // loop below overrides it.
                    if (selectedMessage.equals(et_type_message.getText().toString())) {
                        isNewMessage = false;
                    } else {
                        isNewMessage = true;
                    }

                    // The text counts as new unless it equals some template exactly, case and
                    // spaces included. Example: with templates "Busy" and "Driving", "Driving"
                    // gives false and "driving" gives true.
                    for (int i = 0; i < messageTempletsMS.size(); i++) {
                        String str_msg = messageTempletsMS.get(i).getMessage();
                        if (str_msg.equals(et_type_message.getText().toString())) {
                            isNewMessage = false;
                            break;
                        } else {
                            isNewMessage = true;
                        }
                    }
                    // CALL and SMS messages go on to contact selection with all their data as
                    // extras; any other type is saved here without choosing contacts.
                    if (messageType.equals("CALL") || messageType.equals("SMS")) {
                        Intent intent = new Intent(EditMessageActivity.this, SelectEditMsgCntctActivity.class);
                        intent.putExtra("messageType", messageType);
                        intent.putExtra("message", et_type_message.getText().toString());
                        intent.putExtra("isNewMessage", isNewMessage);
                        intent.putExtra("isMessageOn", isMessageOn);
                        intent.putExtra("messageId", messageId);
                        startActivity(intent);
                    } else {
                        updateMessage(et_type_message.getText().toString(), messageId, messageType, isMessageOn, isNewMessage);
                    }
                } else {
                    Toast.makeText(EditMessageActivity.this, "Please type a message or select a message from message templates.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public void updateMessage(String message, String messageId, String messageType, boolean isMessageOn, boolean isNewMessage) {
        List<UserMessageContacts> uniqueMessageContactsList = new ArrayList<>();
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        // setValue replaces the message stored under messageId, so its contacts become the empty
        // list built above.
        FirebaseDatabase.getInstance().getReference("messages").child(userId).child(messageId).setValue(
                new HomeMessageM(userId, messageId, message, messageType, isMessageOn, uniqueMessageContactsList));
        // Text that matches a template returns home at once; new text is first saved as a user
        // template, which then returns home.
        if (!isNewMessage) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            saveUserMessageTemplates(message);
        }
    }

    public void saveUserMessageTemplates(String message) {
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        // push().getKey() makes a new unique key on the client without writing anything, and the
        // template is then stored under that key with the same id inside it.
        String templateId = userMessagesTempletsDatabase.push().getKey();
        UserMessageTempletes userMessageTemplate = new UserMessageTempletes(templateId, message, userId);
        userMessagesTempletsDatabase.child(templateId).setValue(userMessageTemplate);
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // CLEAR_TOP returns to an existing HomeActivity and finishes this screen and the others
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
