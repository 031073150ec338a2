/*
 * Lets the user rename a group being edited and saves the group back to the database along with
 * the contacts currently selected in MyApplication. onCreate reads the user id, and init prefills
 * the name from MyApplication and wires the buttons. updateGroup writes the group, returns to
 * HomeActivity and empties the shared selection.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.content.Context;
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

public class EditGroupNameActivity extends Activity {
    EditText et_group_name;
    TextView tv_next;

    DatabaseReference createGroupDatabase;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_name);
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        createGroupDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userId);
        init();
    }

    public void init() {

        RelativeLayout back_layout = (RelativeLayout) findViewById(R.id.rel_back);
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        tv_next = (TextView) findViewById(R.id.tv_next);
        et_group_name.setText(MyApplication.getInstance().getEditedGroupName());
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = et_group_name.getText().toString();
                // Only an empty field is refused; a name of spaces alone has a length above zero
                // and is saved as typed.
                if (groupName.length() != 0) {
                    updateGroup(groupName);
                } else {
                    Toast.makeText(EditGroupNameActivity.this, "Please enter group name", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void updateGroup(String groupName) {
        // The group id and contacts come from MyApplication; the name is the only input taken from
        // this screen.
        List<ContactM> contactMS = MyApplication.getInstance().getSelectedGroupContacts();
        String groupId = MyApplication.getInstance().getEditedGroupId();
        List<UserGroupContactM> userGroupContactMList = new ArrayList<>();

        for (ContactM contactM : contactMS) {

            String ctctNum = contactM.getContactNum();
            // Reads the number as it was, so no separator is skipped as ctctNum shrinks
            for (int i = 0; i < contactM.getContactNum().length(); i++) {
                String extractedString = String.valueOf(contactM.getContactNum().charAt(i));
                // Meeting "(" strips all punctuation, dots and dashes included; otherwise only
                // dashes and spaces go. Example: "555-123 4567" loses its dash at the "-" and its
                // space at the " ", becoming "5551234567".
                if (extractedString.equals("(")) {
                    ctctNum = ctctNum.replaceAll("\\p{P}", "");
                } else {
                    if (extractedString.equals("-")) {
                        ctctNum = ctctNum.replaceAll("-", "");
                    } else if (extractedString.equals(" ")) {
                        ctctNum = ctctNum.replaceAll(" ", "");
                    }
                }
            }
            userGroupContactMList.add(new UserGroupContactM(contactM.getName(), ctctNum, contactM.getUserImage(), contactM.getStartTime(), contactM.getEndTime()));
        }

        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = pref.getString("USER_ID", null);
        // setValue replaces the whole group node, so contacts left out of the selection are
        // dropped from the stored group.
        FirebaseDatabase.getInstance().getReference("groups").child(userId).child(groupId).setValue(
                new HomeGroupM(groupId, userId, groupName, "", userGroupContactMList));

        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the screens stacked above an existing HomeActivity
        // instead of piling another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        List<ContactM> contactMList = new ArrayList<>();


        // The shared selection is reset to a new empty list, so a later screen that reads it finds
        // nothing selected.
        MyApplication.getInstance().setSelectedGroupContacts(contactMList);

    }

}
