/*
 * Shows the current user's history entries from the Realtime Database with the last key first.
 * onCreateView reads USER_ID from the REPLY_ANY_DATA preferences, points historyDatabase at that
 * user's child of history and calls init, which creates the list, the adapter and the menu
 * handler. onStart attaches a listener that rebuilds the shared list from each snapshot, reverses
 * it and notifies the adapter; onStop detaches the same listener.
 */
package com.pelvotia.replyany.Fragments;

import android.content.Context;
import android.os.Bundle;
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
import com.pelvotia.replyany.Adapters.HistoryAdapter;
import com.pelvotia.replyany.Models.HistoryM;
import com.pelvotia.replyany.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryFragment extends Fragment {

    //Fragments
    public static HistoryFragment fragment;
    RecyclerView recycler_view;

    //UI
    View rootView;
    RelativeLayout rel_menu;

    //Firebase
    DatabaseReference historyDatabase;
    // Added in onStart and removed in onStop, so a stopped fragment gets no updates.
    ValueEventListener historyListener;

    //Model and Adapter
    List<HistoryM> historyMS;
    HistoryAdapter historyAdapter;

    /* *********************************************HistoryFragment-defaults********************************************
   ******************************************************************************************************/

    public static HistoryFragment newInstance() {
        // Kept in the static field so that getInstance returns this instance afterwards.
        fragment = new HistoryFragment();
        return fragment;
    }

    public static HistoryFragment getInstance() {
        // Before newInstance has run, every call builds an unstored fragment and the static field
        // stays null.
        if (fragment == null) {
            return new HistoryFragment();
        } else {
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        //user_id
        String userId = getActivity().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).getString("USER_ID", null);
        // Each user's entries live under their own child of history, so this fragment reads only
        // the entries stored for the id saved in preferences.
        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(userId);

        // init uses rootView, so it runs only after the inflate above.
        init();
        return rootView;
    }

    public void init() {

        historyMS = new ArrayList<>();

        //widgets
        rel_menu = (RelativeLayout) rootView.findViewById(R.id.rel_menu);
        recycler_view = (RecyclerView) rootView.findViewById(R.id.recycler_view);


        //functions
        rel_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).performNavMenuAction();
            }
        });


        recycler_view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter keeps historyMS itself; the listener mutates this same list, so the field
        // must not be reassigned.
        historyAdapter = new HistoryAdapter(getActivity(), historyMS);
        recycler_view.setAdapter(historyAdapter);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Stored in historyListener so onStop removes exactly the listener added here.
        historyDatabase.addValueEventListener(historyListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so each snapshot fully replaces the previous contents.
                historyMS.clear();
                for (DataSnapshot keyNode : dataSnapshot.getChildren()) {
                    HistoryM historyM = keyNode.getValue(HistoryM.class);
                    historyMS.add(historyM);
                }
                // Snapshot children come in key order; reversing turns keys a, b, c into c, b, a,
                // so the last key is shown at the top.
                Collections.reverse(historyMS);
                historyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the listener from onStart so a stopped fragment stops rebuilding its list.
        historyDatabase.removeEventListener(historyListener);
    }
}
