/*
 * Asks for a group name and saves a new group with the contacts picked earlier, read from
 * MyApplication, under the groups node for the stored user id. The next button refuses an empty
 * name. Otherwise createGroup cleans each phone number, writes the group under a fresh push key,
 * opens HomeActivity and clears the shared selection.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.HomeGroupM;
import com.pelvotia.replyany.Models.UserGroupContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupNameActivity extends Activity {

    EditText et_group_name;

    TextView tv_next;

    DatabaseReference createGroupDatabase;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_name);


        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID",null);

        // Scoped to the USER_ID saved in REPLY_ANY_DATA; the same id is read again when the group
        // record is built.
        createGroupDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userId);
        init();
    }

    public void init()
    {
        RelativeLayout rel_back = findViewById(R.id.rel_back);
        et_group_name = findViewById(R.id.et_group_name);
        tv_next = findViewById(R.id.tv_next);
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String groupName = et_group_name.getText().toString();

                // Only a zero-length name is refused, so a name made only of spaces passes.
                if (groupName.length() == 0)
                {
                    Toast.makeText(CreateGroupNameActivity.this,"Please enter group name",Toast.LENGTH_LONG).show();
                }
                else
                {
                    createGroup(groupName);
                }
            }
        });
    }

    /**
     * Builds one UserGroupContactM per selected contact, in selection order, with the number
     * cleaned, then writes the whole group with a single setValue.
     */
    private void createGroup(String groupName) {

        List<ContactM> selectedContacts =  MyApplication.getInstance().getSelectedGroupContacts();
        String groupId = createGroupDatabase.push().getKey();

        List<UserGroupContactM> groupContacts = new ArrayList<>();
        for (ContactM contact:selectedContacts)
        {
            // strip punctuation, dashes and spaces from the number
            String phoneNumber = contact.getContactNum();
            // The loop reads the number as it was, not the shrinking string, so no character is
            // skipped. Each replaceAll removes every occurrence at once.
            for (int i=0;i<contact.getContactNum().length();i++) {
                String ch = String.valueOf(contact.getContactNum().charAt(i));
                // A "(" anywhere removes all Unicode punctuation, which includes parentheses and
                // hyphens, while "-" and " " remove only themselves. For "(12) 34-56", the first
                // character strips "()" and "-", and the space later gives "123456". "+" is not
                // punctuation, so "+12 34" keeps it and becomes "+1234".
                if (ch.equals("(")) {
                    phoneNumber = phoneNumber.replaceAll("\\p{P}","");
                } else if (ch.equals("-")) {
                    phoneNumber = phoneNumber.replaceAll("-","");
                } else if (ch.equals(" ")) {
                    phoneNumber = phoneNumber.replaceAll(" ","");
                }
            }


            UserGroupContactM userGroupContactM = new UserGroupContactM(contact.getName(),phoneNumber,contact.getUserImage(),contact.getStartTime(),contact.getEndTime());
            groupContacts.add(userGroupContactM);
        }


        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID",null);

        // setValue is not awaited, so HomeActivity opens without waiting for the write.
        HomeGroupM homeGroupM = new HomeGroupM(groupId,userId,groupName,"",groupContacts);
        createGroupDatabase.child(groupId).setValue(homeGroupM);
        Intent intent = new Intent(CreateGroupNameActivity.this, HomeActivity.class);
        startActivity(intent);

        // The shared selection is reset to an empty list so a later group starts with no contacts;
        // the saved group already holds its own converted copies.
        ArrayList<ContactM> list = new ArrayList<>();
        MyApplication.getInstance().setSelectedGroupContacts(list);
    }
}
