/*
 * Shows the music-control layout with a back-arrow title bar. Back and Up both leave with the same
 * slide-out animation, and Up returns to the parent activity through NavUtils.
 */
package com.solteno.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.Qualavio.controlcenter.R;

import unnamed.BaseLocaleActivity;

public class MusicControlActivity extends BaseLocaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_control);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.music_control);
        }
    }

    /**
     * Replaces the default exit transition with a slide-out to the right.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
    }

    /**
     * Only the Up arrow is handled here; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
