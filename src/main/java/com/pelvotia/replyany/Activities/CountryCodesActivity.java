/*
 * Lists country names and codes loaded from the CountryNames string-array resource and filters
 * them as the user types in the search box. init parses each resource entry into a SelectCountryM
 * and then builds the adapter over that list. The search watcher passes each new text to the
 * adapter's filter.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelvotia.replyany.Adapters.CountryCodeAdapter;
import com.pelvotia.replyany.Models.SelectCountryM;
import com.pelvotia.replyany.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CountryCodesActivity extends Activity {

    RecyclerView recyclerView;

    RelativeLayout rel_back;

    EditText et_search;

    CountryCodeAdapter adapter;

    List<SelectCountryM> countryMList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country_code);

        init();
    }

    public void init()
    {
        recyclerView = findViewById(R.id.recycler_countries);
        rel_back = findViewById(R.id.rel_back);
        et_search = findViewById(R.id.et_search);
        countryMList = new ArrayList<>();

        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String[] cont = getResources().getStringArray(R.array.CountryNames);

        // each entry holds two comma-separated fields
        for (int i=0; i< cont.length; i++) {
            // nextToken is called exactly twice, so a third field is ignored and an entry with
            // fewer than two fields throws NoSuchElementException. For an entry "Name,Code", the
            // first token is the name and the second is the code.
            StringTokenizer tokenizer = new StringTokenizer(cont[i], ",");
            String countryName = tokenizer.nextToken();
            String countryCode = tokenizer.nextToken();
            SelectCountryM bean = new SelectCountryM(countryName,countryCode);
            countryMList.add(bean);
        }

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering runs on every keystroke with the full current text, not just the
                // change. The watcher reads adapter only when the text changes, which happens
                // after init has assigned it.
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(CountryCodesActivity.this,RecyclerView.VERTICAL,false));
        adapter = new CountryCodeAdapter(CountryCodesActivity.this,countryMList);
        recyclerView.setAdapter(adapter);
    }
}
