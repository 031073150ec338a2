/*
 * Lets the user type a reply message, with a countdown from 80 characters, or pick one from a list
 * that merges shared predefined templates with the user's own, both read live from Firebase
 * Realtime Database. onStart attaches the predefined listener, whose callback in turn attaches the
 * user-template listener, and onStop detaches both. When next is tapped, the text is compared with
 * the loaded templates to decide whether it is new. CALL and SMS types then continue to contact
 * selection. Other types are written straight to the user's messages node and, when new, also
 * saved as a user template before returning home.
 */
package com.pelvotia.replyany.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.MessageTempletsM;
import com.pelvotia.replyany.Models.PredefineMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.Models.UserMessageTempletes;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddNewMessageActivity extends AppCompatActivity implements View.OnClickListener {

    EditText et_type_message;
    TextView tv_next;
    RelativeLayout back_layout;
    /**
     * Read from the launching intent; it picks the path taken when next is tapped and is stored
     * with the created message. It is compared with equals, so it must be non-null by then.
     */
    String messageType;

    RecyclerView recyclerView;
    TextView tv_msg_chr_count;

    MessageTempletsAdapter messageTempletsAdapter;

    /**
     * Each reference points under a fixed top-level node; the message and user-template references
     * are scoped to the stored user id.
     */
    DatabaseReference addMessageDatabase,userMsgTempletsDatabase,predefinedMsgDatabase;
    ValueEventListener predefinedMsgListener,userMsgTempletsListener;

    String userId;

    /**
     * Raw rows from the two reads, kept so the user-template callback can rebuild the combined
     * list without reading the predefined data again.
     */
    List<PredefineMessageM> predefineMessageMS;
    List<UserMessageTempletes> userMessageTempletes;

    /**
     * The one list the adapter shows. It is shared by reference, so every rebuild clears and
     * refills it in place and then notifies the adapter.
     */
    List<MessageTempletsM>  messageTempletsMS;

    boolean isNewMessage = false;
    /**
     * Text of the last template put in the field; stays empty until a template is picked.
     */
    String selectedMessage = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_message);

        // The user id saved under USER_ID in REPLY_ANY_DATA keys the per-user database paths
        // below.
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        userId = sharedPreferences.getString("USER_ID",null);

        addMessageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        predefinedMsgDatabase = FirebaseDatabase.getInstance().getReference("predefined_message_templets");
        userMsgTempletsDatabase = FirebaseDatabase.getInstance().getReference("user_message_templates").child(userId);


        setInitialElements();
    }


    /**
     * The lists are created before the adapter, so the adapter and the database callbacks work on
     * the same list objects.
     */
    public void setInitialElements()
    {
        messageType = getIntent().getStringExtra("messageType");
        predefineMessageMS =new ArrayList<>();
        userMessageTempletes = new ArrayList<>();
        messageTempletsMS = new ArrayList<>();
        et_type_message = findViewById(R.id.et_type_message);
        tv_next = findViewById(R.id.tv_next);
        back_layout = findViewById(R.id.back_layout);
        recyclerView = findViewById(R.id.recycler_message_templates);
        tv_msg_chr_count = findViewById(R.id.tv_msg_chr_count);


        et_type_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // characters left out of 80
                int remaining = 80 - et_type_message.getText().toString().length();

                // The number is recomputed from the whole text after every edit, so 30 characters
                // shows 50.
                tv_msg_chr_count.setText(String.valueOf(remaining));
            }
        });


        back_layout.setOnClickListener(this);
        tv_next.setOnClickListener(this);


        recyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        messageTempletsAdapter =  new MessageTempletsAdapter(AddNewMessageActivity.this,messageTempletsMS);
        recyclerView.setAdapter(messageTempletsAdapter);
    }


    /**
     * Puts a picked template's text in the field and remembers it in selectedMessage, then places
     * the cursor after the last character.
     */
    public void setMessageOnMessageField(String message,String templateId) {

        selectedMessage = message;
        et_type_message.setText(message);
        et_type_message.setSelection(message.length());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The progress dialog covers the screen until one of the callbacks below hides it.
        Utils.showTransparentDialog(AddNewMessageActivity.this);
        // Predefined templates load first. Each change clears the combined list and rebuilds it
        // from them. Both listeners are removed in onStop and added again here.
        predefinedMsgDatabase.addValueEventListener(predefinedMsgListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messageTempletsMS.clear();
                predefineMessageMS.clear();


                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    PredefineMessageM predefineMessageM = postSnapshot.getValue(PredefineMessageM.class);
                    predefineMessageMS.add(predefineMessageM);
                }

                for (int i=0;i< predefineMessageMS.size();i++)
                {
                    PredefineMessageM currentItem = predefineMessageMS.get(i);
                    // Predefined rows are tagged with the current user id and a false flag, the
                    // same shape used for user rows.
                    MessageTempletsM messageTempletsM = new MessageTempletsM(currentItem.getMessageId(),userId,currentItem.getMessage(),false);
                    messageTempletsMS.add(messageTempletsM);
                }


                // Registered inside the predefined callback, so user templates are always appended
                // after the predefined ones. The one registered by an earlier call is removed first.
                if (userMsgTempletsListener != null) {
                    userMsgTempletsDatabase.removeEventListener(userMsgTempletsListener);
                }
                // Storing the new listener in the field lets onStop and the next predefined
                // callback remove whichever one is current.
                userMsgTempletsDatabase.addValueEventListener(userMsgTempletsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each change rebuilds the combined list from the predefined templates, so
                        // none is repeated and the order below holds.
                        userMessageTempletes.clear();
                        messageTempletsMS.clear();
                        for (PredefineMessageM currentItem : predefineMessageMS) {
                            messageTempletsMS.add(new MessageTempletsM(currentItem.getMessageId(),userId,currentItem.getMessage(),false));
                        }

                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            UserMessageTempletes userMessageTemplet = postSnapshot.getValue(UserMessageTempletes.class);
                            userMessageTempletes.add(userMessageTemplet);
                        }

                        for (int i=0;i< userMessageTempletes.size();i++)
                        {
                            UserMessageTempletes userTemplate = userMessageTempletes.get(i);
                            MessageTempletsM messageTemplets = new MessageTempletsM(userTemplate.getMessageId(),userTemplate.getUserId(),userTemplate.getMessage(),false);
                            messageTempletsMS.add(messageTemplets);
                        }

                        // Reversing puts the user templates first, with the last one read at the
                        // top. With predefined P1, P2 and user U1, the list [P1, P2, U1] becomes
                        // [U1, P2, P1].
                        Collections.reverse(messageTempletsMS);
                        // The dialog shown in onStart is hidden here, once both lists have loaded,
                        // or when a read fails.
                        Utils.hideTransparentProgressDialog();
                        messageTempletsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed read still dismisses the dialog, so the screen is not left
                        // covered.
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
        // Detaching here stops updates while the activity is not visible; onStart registers fresh
        // listeners, so none is attached twice.
        predefinedMsgDatabase.removeEventListener(predefinedMsgListener);
        if (userMsgTempletsListener != null) {
            userMsgTempletsDatabase.removeEventListener(userMsgTempletsListener);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.back_layout:
                finish();
                break;
            case  R.id.tv_next:


                // Empty text is refused with a toast and nothing else happens.
                if (et_type_message.getText().toString().length() == 0)
                {
                    Toast.makeText(AddNewMessageActivity.this,"Please type a message or select a message from message templates.",Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (messageType.equals("CALL") || messageType.equals("SMS"))
                    {
                        // First guess: text equal to the last picked template is not new.
                        if (selectedMessage.equals(et_type_message.getText().toString()))
                        {
                            isNewMessage = false;
                        }
                         else
                            {
                            isNewMessage = true;
                        }

                        // Whenever the list has rows, this scan overrides the first guess. The
                        // flag ends false only if some template's text equals the field exactly,
                        // and true otherwise. With an empty list the first guess stands.
                        for (int i=0;i<messageTempletsMS.size();i++)
                        {
                            MessageTempletsM currentItem = messageTempletsMS.get(i);
                            if (currentItem.getMessage().equals(et_type_message.getText().toString()))
                            {
                                isNewMessage = false;
                                break;
                            }
                            else
                            {
                                isNewMessage = true;
                            }
                        }

                        // CALL and SMS pass the text and the flag on to contact selection instead
                        // of saving here.
                        Intent intent = new Intent(AddNewMessageActivity.this,SelectContactActivity.class);
                        intent.putExtra("messageType",messageType);
                        intent.putExtra("message",et_type_message.getText().toString());
                        intent.putExtra("isNewMessage",isNewMessage);
                        startActivity(intent);
                    }
                    else
                    {
                        if (selectedMessage.equals(et_type_message.getText().toString()))
                        {
                            isNewMessage = false;
                        }
                        else
                        {
                            isNewMessage = true;
                        }
                        for (int i=0;i<messageTempletsMS.size();i++)
                        {
                            MessageTempletsM currentItem = messageTempletsMS.get(i);
                            if (currentItem.getMessage().equals(et_type_message.getText().toString()))
                            {
                                isNewMessage = false;
                                break;
                            }
                            else
                            {
                                isNewMessage = true;
                            }
                        }

                        // Other types skip contact selection and are saved at once with the
                        // contacts already chosen.
                        createNewMessage(isNewMessage,et_type_message.getText().toString());
                    }
                }
                break;
        }
    }


    /**
     * Writes one message record under a fresh push key and records in preferences that a message
     * of this type exists. It then goes home, first saving the text as a template when
     * isNewMessage is true.
     */
    public void createNewMessage(boolean isNewMessage,String message) {

        // The contacts come from the app-wide SMS selection in MyApplication; each is copied with
        // both trailing flags set to false.
        List<ContactM> selectedContacts = MyApplication.getInstance().getSelectSmsContacts();
        List<UserMessageContacts> messageContacts = new ArrayList<>();
        for (ContactM contactM : selectedContacts) {
            messageContacts.add(new UserMessageContacts(contactM.getName(),contactM.getContactNum(),
                    contactM.getUserImage(),contactM.getStartTime(),contactM.getEndTime(),false,false));
        }
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID",null);
        // push().getKey() makes a unique child key locally, so the record's id is known before it
        // is written.
        String messageID = addMessageDatabase.push().getKey();


        HomeMessageM homeMessageM = new HomeMessageM(userId,messageID,message,messageType,true,messageContacts);
        addMessageDatabase.child(messageID).setValue(homeMessageM);

        SharedPreferences sharedPreferences1 = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences1.edit();


        // Only FACEBOOK, WHATSAPP and GMAIL set a flag; any other type writes the message without
        // touching preferences. commit writes the change synchronously.
        if (messageType.equals("FACEBOOK"))
        {
            editor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED",true);
            editor.commit();
        }
        else if(messageType.equals("WHATSAPP"))
        {
            editor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED",true);
            editor.commit();
        }
        else if(messageType.equals("GMAIL"))
        {
            editor.putBoolean("IS_GMAIL_MESSAGE_CREATED",true);
            editor.commit();
        }




        // Both branches end at HomeActivity with CLEAR_TOP; the template branch reaches it through
        // saveUserMessageTemplates.
        if (isNewMessage)
        {
            saveUserMessageTemplates(message);
        }
        else {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    /**
     * Stores the text as a user template under a new push key, then opens HomeActivity. setValue
     * is not awaited, so navigation does not wait for the write to finish.
     */
    public void saveUserMessageTemplates(String message) {
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID",null);

        String messageId = userMsgTempletsDatabase.push().getKey();
        UserMessageTempletes userMessageTempletes = new UserMessageTempletes(messageId,message,userId);
        userMsgTempletsDatabase.child(messageId).setValue(userMessageTempletes);

        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
