/*
 * Lists the device's phone contacts so the user can pick members for a new group. The numbered
 * lines are the ones that take comments. init must run before getContactList, because it creates
 * the contact list, the RecyclerView and the first adapter that getContactList later clears and
 * replaces. getContactList reads every phone row from the contacts provider, loads each photo,
 * sorts by name, strips punctuation and dashes from numbers and drops adjacent repeats. The Next
 * button reads the chosen contacts from the MyApplication instance, not from this screen, and
 * opens CreateGroupNameActivity when at least one is chosen.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvotia.replyany.Adapters.ContactsAdapter;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class SelectContactsForGorupCreation extends Activity {

    RecyclerView recycler_contact_list;
    ContactsAdapter contactsAdapter;
    List<ContactM> contactMS;
    TextView tv_next;
    List<ContactM> selectedContacts;
    RelativeLayout rel_search,rel_main;
    EditText et_search;
    /**
     * Nothing in this class reads or writes isSearchOpen.
     */
    boolean isSearchOpen=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts_group_creation);
        // Must come first: getContactList calls contactMS.clear() and
        // recycler_contact_list.setAdapter, and both fields are null until init runs.
        init();
        getContactList();
    }

    public void init() {
        contactMS = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        recycler_contact_list = (RecyclerView) findViewById(R.id.recycler_contact_list);
        RelativeLayout rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        tv_next = (TextView) findViewById(R.id.tv_next);
        rel_search = (RelativeLayout)findViewById(R.id.rel_search);
        et_search = (EditText)findViewById(R.id.et_search);
        rel_main = (RelativeLayout) findViewById(R.id.rel_main);


        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is fetched at click time, so this local field is overwritten on
                // every click. A null or empty result shows the toast instead of navigating.
                selectedContacts= MyApplication.getInstance().getSelectedGroupContacts();
                if (selectedContacts==null||selectedContacts.size()==0){
                    Toast.makeText(SelectContactsForGorupCreation.this,"Please select at least one contact",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent=new Intent(SelectContactsForGorupCreation.this,CreateGroupNameActivity.class);
                    startActivity(intent);
                }
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The listener reads the contactsAdapter field on each keystroke, so it filters
                // whichever adapter getContactList installed last, not the one created below.
                contactsAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recycler_contact_list.setLayoutManager(layoutManager);
        // The adapter is bound to the still-empty list. getContactList fills that list and then
        // swaps in a fresh adapter.
        contactsAdapter = new ContactsAdapter(this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);

        rel_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
            }
        });

    }

//Hides the soft keyboard when the main layout is touched
    public void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rel_main.getWindowToken(), 0);
    }

    public void getContactList() {
        HashSet<String> numbers = new HashSet<>();

        contactMS.clear();

        ContentResolver cr = getContentResolver();
        // A null projection returns every column, so each phone number row is one iteration. A
        // contact with two numbers therefore yields two entries.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);

        while (cursor.moveToNext()) {
            String contact_id = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone._ID ));
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String pictureUri = cursor.getString(cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.PHOTO_URI ));
            Bitmap bitmap = null;
            if (pictureUri != null) {
                // Photos are decoded one by one on the calling thread. If reading the stream
                // fails, that contact keeps a null bitmap.
                try (InputStream inputStream = getContentResolver().openInputStream(Uri.parse(pictureUri))) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
            }

            numbers.add(contactNumber);

            System.out.println("id :" + contact_id + "Contact1 : " + contactName + ", Number " + contactNumber + ", image_uri " + pictureUri);
            if (pictureUri != null) {
                System.out.println(Uri.parse(pictureUri));
            }

            String phonenumberTemp;
            if (contactNumber.contains(" ")) {
                // Spaces are removed before the contact is stored, so the stored number never
                // holds spaces from the provider.
                phonenumberTemp = contactNumber.replace(" ", "");
            } else {
                phonenumberTemp = contactNumber;
            }


            contactMS.add(new ContactM(contactName, phonenumberTemp, pictureUri, false, "1970-01-01 01:01:01", "1970-01-01 01:01:01", bitmap));

            // The list is sorted again after every add, so it is in name order at each step.
            // compareTo is case-sensitive: "Bob" sorts before "alice" because 'B' is 66 and 'a' is
            // 97.
            Collections.sort( contactMS, new Comparator<ContactM>() {
                @Override
                public int compare(ContactM lhs, ContactM rhs) {
                    return lhs.getName().compareTo( rhs.getName() );
                }
            } );
        }
        cursor.close();

        // Strip brackets/punctuation, dashes and spaces from each number
        for (int i = 0; i < contactMS.size(); i++) {

            ContactM contact = contactMS.get(i);
            String phnNum = contact.getContactNum();
            // The loop reads the number as it was, not phnNum, which shrinks inside the loop, so
            // no character is stepped over; each replaceAll clears the whole string.
            for (int j = 0; j < contact.getContactNum().length(); j++) {
                String symbol = String.valueOf(contact.getContactNum().charAt(j));
                // A "(" removes every Unicode punctuation character in one pass, dashes and ")"
                // included. For example, "(555)123-4567" becomes "5551234567" at j=0, and the
                // later "-" branch then finds nothing to remove.
                if (symbol.equals("(")) {
                    phnNum = phnNum.replaceAll("\\p{P}", "");
                } else if (symbol.equals("-")) {
                    phnNum = phnNum.replaceAll("-", "");
                } else if (symbol.equals(" ")) {
                    phnNum = phnNum.replaceAll(" ", "");
                }
            }
            contact.setContactNum(phnNum);
        }

        List<ContactM> duplicateRemovedContact = new ArrayList<ContactM>();
        // Each number is compared only with the entry just before it in name order. With A:555,
        // B:555, C:777 the B entry is dropped, but with A:555, B:777, C:555 all three stay.
        for (int i = 0; i < contactMS.size(); i++) {
            ContactM contact = contactMS.get(i);
            String contact_number = contact.getContactNum();
            if (i == 0) {
                duplicateRemovedContact.add(contact);
            } else {
                // The comparison is against the previous entry in contactMS, not the previous one
                // kept. A run of three equal numbers still keeps only its first entry.
                if (!contact_number.equals(contactMS.get(i - 1).getContactNum())) {
                    duplicateRemovedContact.add(contact);
                }

            }
        }

        // The list is refilled in place because it is the object the search listener's adapter is
        // built from.
        contactMS.clear();
        contactMS.addAll(duplicateRemovedContact);
        // A new adapter is created instead of notifying the old one. It becomes the target of
        // later search filtering.
        contactsAdapter = new ContactsAdapter(SelectContactsForGorupCreation.this, contactMS);
        recycler_contact_list.setAdapter(contactsAdapter);
    }

}
