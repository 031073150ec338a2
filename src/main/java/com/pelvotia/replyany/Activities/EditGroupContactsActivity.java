/*
 * Shows the device's phone contacts as a selectable list for editing an existing group, with the
 * group's current members already marked. onCreate builds the views and an empty adapter.
 * getContactList then reads every phone row from the contacts provider, normalizes the numbers and
 * drops neighbouring repeats. It marks the members held by MyApplication for the edited group and
 * installs a fresh adapter over the result. Moving on to EditGroupNameActivity depends on the
 * selection held in MyApplication, not on this activity's own lists.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvotia.replyany.Adapters.ContactsAdapter;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.UserGroupContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditGroupContactsActivity extends Activity {
    /**
     * contactMS is the list the adapter shows, and getContactList clears and refills it in place;
     * selectedContacts is only overwritten from MyApplication when Next is pressed.
     */
    List<ContactM> contactMS, selectedContacts;
    ContactsAdapter contactsAdapter;
    RecyclerView recycler_contact_list;
    TextView tv_next;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts_group_creation);
        init();
        // getContactList must run after init because it fills contactMS, which init creates, and
        // sets an adapter on the RecyclerView that init looks up.
        getContactList();
    }

    public void init() {
        contactMS = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        recycler_contact_list = (RecyclerView) findViewById(R.id.recycler_contact_list);

        RelativeLayout back_layout = (RelativeLayout) findViewById(R.id.rel_back);
        tv_next = (TextView) findViewById(R.id.tv_next);

        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read from the application-wide store at click time, so a null
                // or empty store blocks moving on and shows the toast below.
                selectedContacts = MyApplication.getInstance().getSelectedGroupContacts();
                if (selectedContacts != null && selectedContacts.size() != 0) {
                    Intent intent = new Intent(EditGroupContactsActivity.this, EditGroupNameActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(EditGroupContactsActivity.this, "Please select at least one contact", Toast.LENGTH_SHORT).show();
                }
            }
        });

        recycler_contact_list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // This first adapter shows the still-empty list; getContactList replaces it once the list
        // is built.
        contactsAdapter = new ContactsAdapter(EditGroupContactsActivity.this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);


    }

    public void getContactList() {
        Set<String> numbers = new HashSet<>();
        contactMS.clear();
        ContentResolver cr = getContentResolver();
        // Each row is one phone number, so a contact with several numbers yields several entries
        // with the same name.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (phones.moveToNext()) {
            String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String image_uri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            Bitmap photo = null;

            // With no photo URI, photo stays null; a failed read is printed and the entry is still
            // added without a picture.
            if (image_uri != null) {
                try (InputStream inputStream = cr.openInputStream(Uri.parse(image_uri))) {
                    photo = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            numbers.add(phoneNumber);
            System.out.println("id :" + id + "Contact1 : " + name + ", Number " + phoneNumber + ", image_uri " + image_uri);

            if (image_uri != null) {
                Uri uri = Uri.parse(image_uri);
                System.out.println(uri);
            }
            // Spaces are already removed here, so the later stripping pass finds none left to act
            // on.
            phoneNumber = phoneNumber.contains(" ") ? (phoneNumber.replace(" ", "")) : phoneNumber;
            // Every entry starts unselected with the same fixed start and end times; members of
            // the edited group have theirs replaced further down.
            contactMS.add(new ContactM(name, phoneNumber, image_uri, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", photo));
            // Sorting again after each add keeps the list ordered by name with String.compareTo,
            // which is case-sensitive, so "Zoe" sorts before "adam".
            Collections.sort(contactMS, new Comparator<ContactM>() {
                @Override
                public int compare(ContactM contactM1, ContactM contactM2) {
                    return contactM1.getName().compareTo(contactM2.getName());
                }
            });
        }
        phones.close();
        // Strip punctuation, dashes and spaces from each number
        for (int i = 0; i < contactMS.size(); i++) {
            ContactM contactM = contactMS.get(i);
            String cntctNum = contactM.getContactNum();
            // The loop walks the number as it was, not cntctNum, which may shrink as it goes, so
            // no character is skipped. Meeting "(" strips every punctuation character, including
            // dashes and dots, but a leading "+" survives because it is a symbol, not punctuation.
            // Example: "(555)123-4567" becomes "5551234567".
            // Without a "(", dots stay, so "555.123.4567" is left unchanged.
            for (int i1 = 0; i1 < contactM.getContactNum().length(); i1++) {

                String ch = String.valueOf(contactM.getContactNum().charAt(i1));
                if (ch.equals("(")) {
                    cntctNum = cntctNum.replaceAll("\\p{P}", "");
                } else {
                    if (ch.equals("-")) {
                        cntctNum = cntctNum.replaceAll("-", "");
                    } else {

                        if (ch.equals(" ")) {
                            cntctNum = cntctNum.replaceAll(" ", "");
                        }
                    }
                }
            }
            contactM.setContactNum(cntctNum);
        }

        // Drop a contact whose number equals the one just before it
        List<ContactM> finalContactList = new ArrayList<>();
        // Only neighbours in the name-sorted list are compared, and by number alone, so a repeat
        // further away survives and two different names sharing a number collapse to one entry if
        // adjacent. Example: numbers A, A, B, A keep A, B, A.
        for (int i = 0; i < contactMS.size(); i++) {
            ContactM contactM = contactMS.get(i);
            String currentNumber = contactM.getContactNum();
            if (i == 0) {
                finalContactList.add(contactM);
            } else {

                String previousNumber = contactMS.get(i - 1).getContactNum();
                if (!currentNumber.equals(previousNumber)) {
                    finalContactList.add(contactM);
                }
            }
        }
        contactMS.clear();
        contactMS.addAll(finalContactList);

        // Every entry whose number exactly equals a stored member number is marked and takes that
        // member's start and end times; EditGroupNameActivity strips numbers by the same rules
        // before saving, so the match relies on both sides being stripped alike.
        List<UserGroupContactM> itemlist = MyApplication.getInstance().getSelectedEditGroupContacts();
        for (UserGroupContactM userGroupContactM : itemlist) {
            String num = userGroupContactM.getGroupContactNumber();
            String startTime = userGroupContactM.getStartTime();
            String endTime = userGroupContactM.getEndTime();

            for (ContactM contactM : contactMS) {
                if (contactM.getContactNum().equals(num)) {
                    contactM.setIsSelected(true);
                    contactM.setStartTime(startTime);
                    contactM.setEndTime(endTime);
                }
            }
        }

        // A new adapter is set so the view shows the rebuilt and marked list.
        contactsAdapter = new ContactsAdapter(EditGroupContactsActivity.this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);
    }
}
