/*
 * Shows the message contacts held in MyApplication's attached-message list in a vertical
 * RecyclerView, with a back control that closes the screen. It reuses the layout of the
 * group-contacts screen and is built once in init from onCreate.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvotia.replyany.Adapters.AttachedContactsAdapter;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class AttachedMessageContactsActivity extends Activity {


    RelativeLayout back_layout;

    RecyclerView recyclerView;

    List<UserMessageContacts> attachedContacts;

    AttachedContactsAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attached_message_contacts);

        init();
    }

    public void init()
    {
        attachedContacts = new ArrayList<>();
        back_layout = findViewById(R.id.back_layout);
        recyclerView = findViewById(R.id.recycler_contacts);

        // The adapter receives the list object returned by MyApplication rather than a copy made
        // here, so the screen shows that stored list.
        attachedContacts = MyApplication.getInstance().getAttachedMessageContacts();

        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(AttachedMessageContactsActivity.this,RecyclerView.VERTICAL,false));
        adapter = new AttachedContactsAdapter(AttachedMessageContactsActivity.this,attachedContacts);
        recyclerView.setAdapter(adapter);
    }
}
