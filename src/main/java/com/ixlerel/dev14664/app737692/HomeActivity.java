/*
 * Shows home_titles as list rows; tapping row n starts the activity whose full class name is at
 * index n of home_classes.
 */
package com.ixlerel.dev14664.app737692;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen and parent of every screen: the app's screens by title; tapping one opens it.
 */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.home_classes);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The two arrays must line up, with home_classes at least as long as home_titles;
                // otherwise a tap opens the wrong screen or throws ArrayIndexOutOfBoundsException.
                startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
