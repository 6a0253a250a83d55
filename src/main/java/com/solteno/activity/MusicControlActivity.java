package com.solteno.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.Qualavio.controlcenter.R;

import unnamed.AppBar;
import unnamed.BaseLocaleActivity;
import unnamed.NavigationHelper;

/**
 * Shows the music control layout with an up arrow. Back and up both play the reverse slide
 * animation.
 */
public class MusicControlActivity extends BaseLocaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_control);

        AppBar supportActionBar = getActivityDelegate().getAppBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpShown(true);
            supportActionBar.setTitleRes(R.string.music_control);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            NavigationHelper.navigateUp(this);
            // Played after navigating up so it matches the back transition.
            overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
