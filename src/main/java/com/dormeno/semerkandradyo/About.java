/*
 * Shows the about screen with an up arrow in its toolbar and a button that opens a map location in
 * another app. Like MainActivity, it picks a portrait or landscape layout in
 * onConfigurationChanged and calls that method from onCreate with the current orientation, so the
 * toolbar and button are set up in one place for both cases.
 */
package com.dormeno.semerkandradyo;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // A fresh Configuration that carries only the current orientation is enough, because
        // onConfigurationChanged reads nothing else from it.
        Configuration newConfig = new Configuration();
        newConfig.orientation = this.getResources().getConfiguration().orientation;
        onConfigurationChanged(newConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_about_land);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_about);
        }

        // setContentView replaced the whole view tree, so after each orientation change the
        // toolbar and button must be looked up and wired again.
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageButton mapButton = findViewById(R.id.map);

        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW on a web map address lets the system pick an app that can show it.
                Intent googleMap = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com.tr/maps/place/Dormeno+Tv/@40.9856683,29.2259021,19z/data=!4m13!1m7!3m6!1s0x14cacffa45f60783:0x3aa20c8c2e10dd95!2zU2VtZXJrYW5kIEJhc8SxbSBZYXnEsW4gRGHEn8SxdMSxbQ!3b1!8m2!3d40.989459!4d29.225276!3m4!1s0x0:0x8370455a791146bc!8m2!3d40.9859082!4d29.2260441?hl=tr"));
                startActivity(googleMap);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button and closes this screen; every other
            // item goes to the default handling.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
