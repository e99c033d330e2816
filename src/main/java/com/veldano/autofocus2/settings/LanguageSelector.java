/*
 * Builds its only view, a ListView over R.array.languages, in code rather than from a layout. That
 * is why callers reach the list as the first child of android.R.id.content.
 */
package com.veldano.autofocus2.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.veldano.autofocus2.R;

/**
 * Lists the languages of the licence screen and returns the tapped one as the extra "Language" (result 102).
 */
public class LanguageSelector extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] languages = getResources().getStringArray(R.array.languages);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, languages));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The listener captures the same array the adapter shows, so position maps straight to
            // the tapped entry's text.
            intent.putExtra("Language", languages[position]);
            setResult(102, intent);
            finish();
        });
        setContentView(listView);
    }
}
