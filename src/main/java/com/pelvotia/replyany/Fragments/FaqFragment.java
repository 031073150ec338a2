/*
 * Shows the FAQ entries stored under the faq_list node of the Firebase Realtime Database as a
 * vertical list. onCreateView inflates the layout, opens the database reference and calls init,
 * which builds the empty list, the adapter and the menu button handler. onStart then attaches a
 * listener that refills that same list on every data change and notifies the adapter, and onStop
 * detaches it. The list object is shared with the adapter, so it is cleared and refilled in place
 * rather than replaced.
 */
package com.pelvotia.replyany.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Adapters.FaqListAdapter;
import com.pelvotia.replyany.Models.FaqListM;
import com.pelvotia.replyany.R;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends Fragment {

    //Fragments
    public static FaqFragment fragment;
    RecyclerView recycler_view;

    //UI
    View rootView;
    RelativeLayout rel_menu;

    //Firebase
    DatabaseReference faqListDatabase;
    // Added in onStart and removed in onStop, so a stopped fragment gets no updates.
    ValueEventListener faqListener;

    //Model and Adapter
    List<FaqListM> faqListMS;
    FaqListAdapter faqListAdapter;

    /* ********************************************FaqFragment-defaults********************************************
    ******************************************************************************************************/

    public static FaqFragment newInstance() {
        // The new fragment is kept in the static field, which is what getInstance hands back
        // afterwards.
        fragment = new FaqFragment();
        return fragment;
    }

    public static FaqFragment getInstance() {
        // Until newInstance has run, each call returns a fresh fragment that is not stored, so the
        // static field stays null and the next call creates another one.
        if (fragment == null) {
            return new FaqFragment();
        } else {
            return fragment;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        //firebase
        faqListDatabase = FirebaseDatabase.getInstance().getReference("faq_list");

        // init looks up widgets through rootView, so rootView must be assigned before this call.
        init();
        return rootView;
    }

    public void init() {

        //widgets
        rel_menu = (RelativeLayout) rootView.findViewById(R.id.rel_menu);
        recycler_view = (RecyclerView) rootView.findViewById(R.id.recycler_view);


        //list
        faqListMS = new ArrayList<>();

        //functions
        rel_menu.setOnClickListener(new View.OnClickListener() {
            // The menu button defers to the hosting HomeActivity; the cast assumes this fragment
            // is attached to that activity.
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).performNavMenuAction();
            }
        });

        recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter holds faqListMS itself; onDataChange mutates that list and then calls
        // notifyDataSetChanged, so assigning a new list object to the field would leave the
        // adapter showing the old one.
        faqListAdapter = new FaqListAdapter(getActivity(), faqListMS);
        recycler_view.setAdapter(faqListAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so faqListDatabase and the adapter already exist here;
        // the listener is kept in faqListener so onStop can remove the very same instance.
        faqListDatabase.addValueEventListener(faqListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each snapshot replace the list rather than add to it; a
                // node with three children yields exactly three entries, in the snapshot's key
                // order.
                faqListMS.clear();
                for (DataSnapshot keyNode : dataSnapshot.getChildren()) {
                    FaqListM faqListM = keyNode.getValue(FaqListM.class);
                    faqListMS.add(faqListM);
                }
                faqListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the instance stored by onStart, so each start is paired with exactly one removal.
        faqListDatabase.removeEventListener(faqListener);
    }

}
