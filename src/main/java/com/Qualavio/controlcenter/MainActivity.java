/*
 * Runs the app's main screen: an intro pager shown on first launch, then a collapsing header with
 * the blurred wallpaper, an on/off switch for ControlCenterService, a navigation drawer, and
 * share, rate and mail actions. The switch state lives in the default SharedPreferences under
 * "switchEnable", read as true when absent. onCreate, onStart, onResume and onDestroy each start
 * the service when that flag is on and no matching running service is found. On M and later the
 * overlay permission is requested through the system settings screen, and its result, delivered to
 * onActivityResult under request code 2, decides whether the switch stays on. Other boolean flags
 * remember that the intro, the how-to-use card and the limitation dialog were already handled.
 * Views are looked up in onCreate, while the switch, drawer and button listeners are attached in
 * onPostCreate, after onCreate's first setChecked.
 */
package com.Qualavio.controlcenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solteno.activity.RatingActivity;
import com.solteno.customui.RelativeLayoutClickAnimation;
import com.solteno.service.ControlCenterService;

import unnamed.BaseLocaleActivity;
import unnamed.IntroPagerAdapter;
import unnamed.SwipeTouchListener;
import unnamed.BlurUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import unnamed.PreferenceUtils;

public class MainActivity extends BaseLocaleActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Blends two packed ARGB colors for the intro background while a page is being dragged; used
     * only by onPageScrolled.
     */
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Color resource ids, one per intro page position; onPageScrolled fades from entry i to entry
     * i+1, and any page past the last entry keeps the last color.
     */
    private int[] gradientColors = new int[]{
            R.color.color1,
            R.color.color2,
            R.color.color3
    };

    private Context context;
    private Resources resources;
    private SharedPreferences preferences;
    /**
     * Set only after the overlay settings screen has actually been launched, so onResume does not
     * open it again while this instance lives.
     */
    private boolean permissionRequested;
    private ViewPager introPager;
    private RelativeLayout introLayout;
    private IntroPagerAdapter introAdapter;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private CoordinatorLayout coordinatorLayout;
    private AppCompatImageView profileImage;
    private AppBarLayout appBarLayout;
    private SwitchCompat enableSwitch;
    private FloatingActionButton floatingActionButton;
    private CardView howToUseCard;
    private RelativeLayoutClickAnimation howToUseLayout;
    private ImageButton closeHowToUseButton;
    private ImageButton finishButton;
    /**
     * Package-visible because DismissDialogListener dismisses the dialog through this field, so it
     * must be assigned before the dialog is shown, as onResume does.
     */
    AlertDialog introDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one catch-all block, so a missing view or a failed lookup silently
        // skips every later step, including the service start at the end.
        try {
            context = getApplicationContext();
            resources = getResources();
            setContentView(R.layout.activity_main);

            final android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                setSupportActionBar(toolbar);
            }
            final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(getString(R.string.app_name));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                collapsingToolbarLayout.setContentScrimResource(R.color.colorPrimary);
            }

            if (context != null) {
                // get views
                introLayout = findViewById(R.id.layoutIntro);
                introPager = findViewById(R.id.pager_introduction);
                finishButton = findViewById(R.id.btn_finish);
                finishButton.setOnClickListener(this);
                introAdapter = new IntroPagerAdapter(context);
                introPager.setAdapter(introAdapter);
                introPager.setCurrentItem(0);
                introPager.addOnPageChangeListener(this);
                // A swipe while the last intro page is current closes the intro, with the same
                // result as pressing the finish button.
                introPager.setOnTouchListener(new SwipeTouchListener(this) {
                    @Override
                    public final void onSwipe() {
                        super.onSwipe();
                        if (introPager != null && introAdapter != null) {
                            if (introPager.getCurrentItem() == introAdapter.pages.length - 1) {
                                hideIntro();
                            }
                        }
                    }
                });

                drawerLayout = findViewById(R.id.drawer_layout);
                navigationView = findViewById(R.id.nav_view);
                coordinatorLayout = findViewById(R.id.layoutMain);
                enableSwitch = findViewById(R.id.switchEnable);
                floatingActionButton = findViewById(R.id.floatingAction);
                howToUseCard = findViewById(R.id.card_how_to_use);
                closeHowToUseButton = findViewById(R.id.close_how_to_use);
                howToUseLayout = findViewById(R.id.how_to_use_layout);

                // set onClick for views
                howToUseCard.setOnClickListener(this);
                closeHowToUseButton.setOnClickListener(this);
                howToUseLayout.setOnClickListener(this);

                // Loaded after the views and before any preference read; until it is set, the
                // preference helpers below fall back to their defaults.
                preferences = PreferenceUtils.getDefaultSharedPreferences(context);

                // request permission
                if (needPermissionRequest()) {
                    requestPermission();
                }

                // check if is first running?
                try {
                    Intent receivedIntent = getIntent();
                    // A true extra hides the intro for this launch only; it neither reads nor
                    // writes the stored flag.
                    if (receivedIntent != null && receivedIntent.hasExtra("hideLayoutIntro")) {
                        if (receivedIntent.getBooleanExtra("hideLayoutIntro", false)) {
                            introLayout.setVisibility(View.GONE);
                            coordinatorLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // First launch: the flag is absent, so the intro stays visible and the flag is
                    // written for next time, then notFirstRunning is set at the end. Second
                    // launch: the intro is hidden, and because notFirstRunning is already true,
                    // hideHowToUse is left alone, so the card still shows until it is closed.
                    if (getBooleanPref("hideLayoutIntro")) {
                        introLayout.setVisibility(View.GONE);
                        coordinatorLayout.setVisibility(View.VISIBLE);
                        // The how-to-use card is suppressed for good only when the intro flag is
                        // already set but notFirstRunning is not yet stored.
                        if (!getBooleanPref("notFirstRunning")) {
                            markPrefTrue("hideHowToUse");
                        }
                    } else {
                        markPrefTrue("hideLayoutIntro");
                    }
                    if (getBooleanPref("hideHowToUse")) {
                        howToUseCard.setVisibility(View.GONE);
                    }
                    markPrefTrue("notFirstRunning");
                } catch (Throwable ignored) {
                }

                // enable / disable service
                boolean enabled = isSwitchEnabled();
                // The stored value defaults to true, so a fresh install starts with the switch on.
                // The switch listener is attached later in onPostCreate, so this setChecked starts
                // nothing by itself; the explicit start below does that.
                enableSwitch.setChecked(enabled);

                if (enabled && !isServiceRunning()) {
                    startControlCenterService();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, starting the service again if the stored
        // switch is on and no matching service was found.
        if (isSwitchEnabled() && !isServiceRunning()) {
            startControlCenterService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked once per screen: not again right after onCreate, nor after the user came back
        // without granting it.
        if (needPermissionRequest() && !permissionRequested) {
            requestPermission();
        }
        // Writes the switch's visible state back to preferences, and setChecked with an unchanged
        // value fires no listener. When enableSwitch is null this passes false, but setSwitchState
        // then fails on the null switch before saving, so the stored value is kept.
        setSwitchState(enableSwitch != null && enableSwitch.isChecked());
        if (isSwitchEnabled() && !isServiceRunning()) {
            startControlCenterService();
        }
        // show limitation dialog to user for API below LOLLIPOP
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && !getBooleanPref("show_alert_limitation")) {
            // Shown once per install, because the flag is saved right after show(); within one
            // activity instance the dialog is built once and reused.
            if (introDialog == null) {
                String androidVersion;
                // API 16 to 18 map to one label and API 19 to 20 to another; any other level up to
                // KitKat gets the generic label, which is inserted into the message string.
                switch (Build.VERSION.SDK_INT) {
                    case Build.VERSION_CODES.JELLY_BEAN:
                    case Build.VERSION_CODES.JELLY_BEAN_MR1:
                    case Build.VERSION_CODES.JELLY_BEAN_MR2:
                        androidVersion = "JELLY BEAN";
                        break;
                    case Build.VERSION_CODES.KITKAT:
                    case Build.VERSION_CODES.KITKAT_WATCH:
                        androidVersion = "KITKAT";
                        break;
                    default:
                        androidVersion = "Pre-LOLLIPOP";
                        break;
                }
                introDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.limitation_on_pre_lollipop)
                        .setMessage(getString(R.string.limitation_on_pre_lollipop_details, androidVersion))
                        .setPositiveButton(android.R.string.ok, new DismissDialogListener(this))
                        .create();
            }
            introDialog.show();
            markPrefTrue("show_alert_limitation");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same check as onStart, so leaving the screen with the switch on still leaves
        // the service started.
        if (isSwitchEnabled() && !isServiceRunning()) {
            startControlCenterService();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        profileImage = findViewById(R.id.profile_id);
        appBarLayout = findViewById(R.id.app_bar_layout);

        if (profileImage != null && appBarLayout != null) {
            // adjust AppBarLayout size
            if (resources.getConfiguration() != null
                    && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The header takes 3/5 of the screen height in landscape and 1/3 otherwise. For
                // example, a landscape height of 1080 gives 1080*3/5 = 648; multiplying before
                // dividing keeps 3/5 from truncating to 0 in integer math. A failed height lookup
                // returns 0, which gives a zero-height header.
                appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight() * 3 / 5));
            } else {
                appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight() / 3));
            }

            // get device wallpaper
            try {
                // The unblurred wallpaper is shown at once and replaced when BlurWallpaperTask
                // finishes; any failure in this block leaves the image as it was.
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                Drawable wallpaper = wallpaperManager.getDrawable();
                if (profileImage != null) {
                    profileImage.setImageDrawable(wallpaper);
                }
                // run blur background task
                new BlurWallpaperTask().execute(wallpaper);
            } catch (Throwable ignored) {
            }
        }
        if (preferences != null) {
            // Registered only when onCreate managed to load preferences.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        if (enableSwitch != null) {
            // Attached here, after onCreate's setChecked, so that first call triggers nothing.
            // Turning the switch on saves true and starts the service; turning it off only saves
            // false and does not stop the service from this screen.
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        setSwitchState(true);
                        startControlCenterService();
                    } else {
                        setSwitchState(false);
                    }
                }
            });
        }
        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openRatingActivity();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Adjust AppBarLayout size when configurations changed
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appBarLayout != null) {
            // Applies the same split as onPostCreate, 3/5 of the height in landscape and 1/3
            // otherwise, to the new orientation; a null config gets the portrait size.
            if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight() * 3 / 5));
            } else {
                appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getScreenHeight() / 3));
            }
        }
    }

    /**
     * Call when activity result returned
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the one requestPermission passes, so only the overlay settings result lands
        // here; the result code is ignored and the permission is checked again directly.
        if (requestCode == 0x00002) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    if (enableSwitch != null) {
                        // Unchecking fires the switch listener, which also saves false; the
                        // explicit call still saves false when the switch was already off and no
                        // listener fired.
                        enableSwitch.setChecked(false);
                        setSwitchState(false);
                    }
                } else {
                    setSwitchState(true);
                    startControlCenterService();
                }
            } else {
                // Below M the return is taken as granted: the switch is saved on and the service
                // is started.
                setSwitchState(true);
                startControlCenterService();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action gets a plain-text intent holding the app name, ": " and the store link
        // for this package; returning true shows the menu.
        try {
            // inflate menu items
            getMenuInflater().inflate(R.menu.menu, menu);
            // find MenuItem intent share and set intent to it
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat
                    .getActionProvider(menu.findItem(R.id.action_share));
            final String appName = getString(R.string.app_name);
            final String applicationLink = "https://play.google.com/store/apps/details?id="
                    + getPackageName();
            final String stringLink = appName + ": " + applicationLink;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, stringLink);
            shareActionProvider.setShareIntent(shareIntent);
            return true;
        } catch (Throwable ignored) {
        }
        // Reached only when the share setup above throws, for example when the item has no
        // ShareActionProvider. A share chooser with a subject and the bare link is then started
        // immediately instead, and a toast is shown if no app can take it.
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            final String link = "https://play.google.com/store/apps/details?id="
                    + getPackageName();

            // add subject
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.download_app, getString(R.string.app_name)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        } catch (Throwable ignored) {
            Toast.makeText(this, R.string.application_not_found, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returning false for ids not listed here leaves those items to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                // open DrawerLayout
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            case R.id.action_vote:
                openRatingActivity();
                return true;
            case R.id.action_email:
                // ACTION_SENDTO with a mailto data URI limits the choice to mail apps; the subject
                // carries the app name in square brackets.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.setData(Uri.parse("mailto:support@developer.example"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "]");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Calling overridePendingTransition right after the default back handling sets the
            // animation for the transition that handling starts.
            super.onBackPressed();
            overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
        } catch (Throwable ignored) {
            super.onBackPressed();
            overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // With the three colors, position 0 at offset 0.5 gives the midpoint of color1 and color2,
        // and position 1 at offset 0.25 lies a quarter of the way from color2 to color3. Both
        // bounds keep position+1 inside the page count and the color array; from the last page on,
        // the last color is used unblended.
        if (position < (introAdapter.pages.length - 1) && position < (gradientColors.length - 1)) {
            introPager.setBackgroundColor((Integer) argbEvaluator.evaluate(
                    positionOffset,
                    resolveColor(gradientColors[position]),
                    resolveColor(gradientColors[position + 1])
            ));
        } else {
            introPager.setBackgroundColor(resolveColor(gradientColors[gradientColors.length - 1]));
        }
    }

    @Override
    public void onPageSelected(int position) {
        // position is zero-based, so the finish button appears only on the last intro page and
        // fades and shrinks away on any other page.
        if (position + 1 == introAdapter.pages.length) {
            // Made visible before it grows from whatever alpha and scale the last fade-out left,
            // since a GONE view would show nothing.
            finishButton.setVisibility(View.VISIBLE);
            finishButton.animate()
                    .alpha(1f)
                    .scaleX(1f).scaleY(1f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            finishButton.setVisibility(View.VISIBLE);
                        }
                    }).start();
        } else {
            finishButton.animate()
                    .alpha(0f)
                    .scaleX(0f).scaleY(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // GONE is applied only once the fade-out has ended, so the shrink
                            // animation stays visible.
                            finishButton.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // One handler serves the finish button and the how-to-use controls, dispatched by view
            // id.
            switch (view.getId()) {
                case R.id.btn_finish:
                    hideIntro();
                    break;
                case R.id.how_to_use_layout:
                    openTutorialVideo();
                    // The card stays shown after the video is opened, so it can be used again.
                    howToUseCard.setVisibility(View.VISIBLE);
                    break;
                case R.id.close_how_to_use:
                    if (howToUseCard != null) {
                        howToUseCard.setVisibility(View.GONE);
                        // The closed state is saved, so onCreate hides the card on later launches.
                        markPrefTrue("hideHowToUse");
                    }
                    break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null) {
        }
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Hide the intro layout and show the main layout
     */
    private void hideIntro() {
        // The fade animations start, then the visibility of the two layouts swaps at once, so the
        // main layout is usable right away.
        Animation animationFadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        Animation animationFadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        introLayout.startAnimation(animationFadeOut);
        introLayout.setVisibility(View.GONE);
        coordinatorLayout.startAnimation(animationFadeIn);
        coordinatorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Start RatingActivity
     */
    private void openRatingActivity() {
        startActivity(new Intent(context, RatingActivity.class));
    }

    /**
     * Open YouTube app to play tutorial video
     */
    private void openTutorialVideo() {
        try {
            // The app scheme is tried first, and the web page is the fallback when no app handles
            // it; if the web intent also fails, the outer catch shows the not-found toast.
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "DGTF7PZoVTg"));
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + "DGTF7PZoVTg"));
            try {
                startActivity(appIntent);
            } catch (ActivityNotFoundException ex) {
                startActivity(webIntent);
            }
        } catch (Throwable ignored) {
            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Convert color from resources
     *
     * @param colorRes - color from resource
     */
    private int resolveColor(int colorRes) {
        // Dark gray is returned when the lookup throws, for example for an unknown id. On M and
        // later the theme-aware overload is used, and older versions use the one-argument form.
        int color = Color.DKGRAY;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = resources.getColor(colorRes, getTheme());
            } else {
                color = resources.getColor(colorRes);
            }
        } catch (Throwable ignored) {
        }
        return color;
    }

    /**
     * Open URL to the browser
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK opens the viewer in its own task; any failure to start, such as having no
            // browser, shows the not-found toast.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable ignored) {
            Toast.makeText(this, R.string.application_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        String url = null;
        // The tutorial item is handled directly, and the link items only pick a URL for a shared
        // openUrl call. Unmatched ids leave url null and return false, so the item is not marked
        // as selected.
        switch (menuItem.getItemId()) {
            case R.id.nav_how_to_use:
                openTutorialVideo();
                return true;
            case R.id.nav_menu_web:
                url = "https://developer-blog.example";
                break;
            case R.id.nav_menu_about:
                url = "https://developer-blog.example/2017/06/assistive-touch.html";
                break;
            case R.id.nav_menu_policy:
                url = "https://developer-blog.example/2016/06/assistive-touch-policy.html";
                break;
        }
        if (url != null) {
            openUrl(url);
            return true;
        }
        return false;
    }

    /**
     * Set & Save ControlCenter Switch State
     */
    private void setSwitchState(boolean checked) {
        try {
            // The switch is updated before the save, so a null switch throws first and nothing is
            // written. Calling this from the switch listener does not recurse, because setChecked
            // with the value already set fires no change.
            enableSwitch.setChecked(checked);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("switchEnable", checked);
            editor.apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Get Boolean value from SharedPreferences
     */
    private boolean getBooleanPref(String key) {
        // Returns false both when the key is absent and when preferences is still null.
        boolean ret = false;
        try {
            ret = preferences.getBoolean(key, false);
        } catch (Throwable ignored) {
        }
        return ret;
    }

    /**
     * Save Boolean True value to SharedPreferences
     */
    private void markPrefTrue(String key) {
        try {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a later getBooleanPref in the same onCreate already sees true.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Get current screen's height
     */
    private int getScreenHeight() {
        int height = 0;
        android.graphics.Point size = new android.graphics.Point();
        try {
            // On API 17 and later getRealSize includes the area under the system bars; older
            // versions use getSize, which reports only the usable area. 0 is returned if the
            // lookup throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                getWindowManager().getDefaultDisplay().getSize(size);
            }
            height = size.y;
        } catch (Throwable ignored) {
        }
        return height;
    }

    /**
     * Check if need permission request
     */
    private boolean needPermissionRequest() {
        // True only on M or later when overlay drawing is not yet allowed; on older versions
        // no request is made from onCreate or onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request Settings.ACTION_MANAGE_OVERLAY_PERMISSION
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Code 2 is the value onActivityResult matches. permissionRequested is set only
                // after the screen has actually started; on failure a toast is shown and a later
                // onResume may try again.
                startActivityForResult(permissionIntent, 0x00002);
                permissionRequested = true;
            } catch (Throwable ex) {
                Toast.makeText(this, R.string.application_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Start ControlCenterService
     */
    private void startControlCenterService() {
        Intent serviceIntent = new Intent(context, ControlCenterService.class);
        // Starting a service that is already running delivers another start command to it rather
        // than creating a second instance.
        startService(serviceIntent);
    }

    /**
     * Check if service is running
     */
    private boolean isServiceRunning() {
        if (context != null) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (manager != null) {
                // Scans up to 100 running services and matches any whose class name contains
                // "ControlCenter", so a service from any package with that text in its name also
                // counts as running.
                for (ActivityManager.RunningServiceInfo service :
                        manager.getRunningServices(100)) {
                    if (service != null && service.service.getClassName().contains("ControlCenter")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if switch enabled by user
     */
    private boolean isSwitchEnabled() {
        try {
            // Defaults to true, including when preferences is still null, so the service counts as
            // enabled until the user turns the switch off.
            return preferences.getBoolean("switchEnable", true);
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Blur the wallpaper in an AsyncTask and show it in the profile image
     */
    final class BlurWallpaperTask extends AsyncTask<Drawable, Void, Drawable> {
        private Resources resources;
        /**
         * Both blur parameters are passed unchanged to BlurUtils.blur.
         */
        private int blurRadius = 5;
        private float blurScale = 0.05f;

        public BlurWallpaperTask() {
            // Resources are captured on the UI thread when the task is created and used to wrap
            // the blurred bitmap.
            resources = getResources();
        }

        private Drawable blurDrawable(Drawable... params) {
            Drawable drawable = params[0];
            if (drawable != null) {
                try {
                    // Only a BitmapDrawable can be blurred here. Any other drawable, a null
                    // bitmap, a null blur result or a thrown error makes the task return the input
                    // unchanged, and that input is then set on the image again.
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        Bitmap blurredBitmap = BlurUtils.blur(bitmap, blurScale, blurRadius);
                        if (blurredBitmap != null) {
                            return new BitmapDrawable(resources, blurredBitmap);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return drawable;
        }

        @Override
        protected Drawable doInBackground(Drawable... drawables) {
            return blurDrawable(drawables);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A null result, which comes from a null wallpaper, leaves the image untouched; this
            // runs on the UI thread, so the view can be updated directly.
            if (drawable != null) {
                try {
                    if (profileImage != null) {
                        profileImage.setImageDrawable(drawable);
                    }
                } catch (Throwable ignored) {
                    if (profileImage != null) {
                        profileImage.setImageDrawable(drawable);
                    }
                }
            }
        }
    }
}
