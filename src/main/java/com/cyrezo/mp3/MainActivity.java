/*
 * Builds the start list from R.array.launcher_screens: each class name becomes a ComponentName,
 * and the package manager supplies its label as the row title. Names the manifest does not declare
 * are skipped.
 */
package com.cyrezo.mp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the audio screens by title; a tap opens the screen. The screens are
 * those of R.array.launcher_screens that the manifest declares.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept parallel to the adapter's titles, so a row's position indexes its screen.
     */
    private final List<ComponentName> screens = new ArrayList<ComponentName>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager packageManager = getPackageManager();
        for (String name : getResources().getStringArray(R.array.launcher_screens)) {
            ComponentName screen = new ComponentName(this, name);
            try {
                // This throws NameNotFoundException for an undeclared activity, so the title and
                // the screen are added together only after it succeeds, which keeps both lists
                // aligned.
                ActivityInfo info = packageManager.getActivityInfo(screen, 0);
                titles.add(info.loadLabel(packageManager));
                screens.add(screen);
            } catch (PackageManager.NameNotFoundException e) {
                // not declared (yet): no row
            }
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An explicit component intent opens exactly the tapped screen.
        startActivity(new Intent().setComponent(screens.get(position)));
    }
}
