/*
 * Lists six fixed delays, from 0 to 60, each with the unit "min", in a vertical RecyclerView.
 * MinutesAdapter receives this activity together with the list, and that is how it can hand the
 * choice back and close the screen. Back closes the screen without setting a result. The values
 * are plain strings, so the screen that opened this one receives "0" rather than a number.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvotia.replyany.Adapters.MinutesAdapter;
import com.pelvotia.replyany.Models.MinutesM;
import com.pelvotia.replyany.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeat delay picker. MinutesAdapter returns the tapped choice in the "result" extra and closes
 * this screen.
 */
public class SelectMinutesActivity extends Activity {

    RelativeLayout rel_back;
    RecyclerView recycler_minutes;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_minutes);

        rel_back = findViewById(R.id.rel_back);
        recycler_minutes = findViewById(R.id.recycler_minutes);

        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        List<MinutesM> minutesMS = new ArrayList<>();
        for (String minutes : new String[]{"0", "5", "10", "15", "30", "60"}) {
            minutesMS.add(new MinutesM(minutes, "min"));
        }

        recycler_minutes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recycler_minutes.setAdapter(new MinutesAdapter(this, minutesMS));
    }
}
