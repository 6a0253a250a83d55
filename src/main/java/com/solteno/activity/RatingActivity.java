/*
 * Shows an in-app rating prompt as a dialog over this activity and acts on the button the user
 * presses. onCreate inflates the dialog layout and wires its five buttons to onClick. onResume
 * builds the AlertDialog once and shows it, and cancel, dismiss and pause all finish the activity.
 * A rating of 4 or more opens the app's store page, while a lower one turns the dialog into a
 * feedback form. The user's choices are stored in the default SharedPreferences as a postponement
 * count or as a boolean flag.
 */
package com.solteno.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import unnamed.BaseLocaleActivity;
import unnamed.PreferenceUtils;

public class RatingActivity extends BaseLocaleActivity implements View.OnClickListener {
    /**
     * Inflated once in onCreate and reused as the content of the dialog built in onResume.
     */
    private View dialogView;
    private AlertDialog ratingDialog;
    private SharedPreferences preferences;
    /**
     * This is the application context, so any activity started with it needs
     * FLAG_ACTIVITY_NEW_TASK. It is also used for toasts and preferences.
     */
    private Context context;
    private TextView titleView;
    private TextView appNameView;
    private TextView feedbackTitle;
    private RatingBar ratingBar;
    private ImageView iconView;
    private EditText feedbackInput;
    /**
     * Holds the first-stage buttons. They are hidden together with the rating views when the
     * feedback form is shown.
     */
    private LinearLayout buttonsLayout;
    /**
     * Holds the feedback submit and cancel buttons, made visible in place of buttonsLayout.
     */
    private LinearLayout feedbackButtonsLayout;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while inflating the layout or looking up its views ends the activity.
        try {
            context = getApplicationContext();
            preferences = PreferenceUtils.getDefaultSharedPreferences(context);
            LayoutInflater inflater = getLayoutInflater();
            dialogView = inflater.inflate(R.layout.rating_dialog, null);

            titleView = dialogView.findViewById(R.id.dialog_rating_title);
            appNameView = dialogView.findViewById(R.id.dialog_rating_app_name);
            AppCompatButton neverButton = dialogView.findViewById(R.id.dialog_rating_button_never);
            AppCompatButton negativeButton = dialogView.findViewById(R.id.dialog_rating_button_negative);
            AppCompatButton positiveButton = dialogView.findViewById(R.id.dialog_rating_button_positive);

            feedbackTitle = dialogView.findViewById(R.id.dialog_rating_feedback_title);
            AppCompatButton feedbackSubmitButton = dialogView.findViewById(R.id.dialog_rating_button_feedback_submit);
            AppCompatButton feedbackCancelButton = dialogView.findViewById(R.id.dialog_rating_button_feedback_cancel);

            ratingBar = dialogView.findViewById(R.id.dialog_rating_rating_bar);
            iconView = dialogView.findViewById(R.id.dialog_rating_icon);
            feedbackInput = dialogView.findViewById(R.id.dialog_rating_feedback);

            buttonsLayout = dialogView.findViewById(R.id.dialog_rating_buttons);
            feedbackButtonsLayout = dialogView.findViewById(R.id.dialog_rating_feedback_buttons);

            // Above API 19 each layer of the bar's LayerDrawable is tinted separately: layer 0,
            // the unfilled star background, turns grey, and layers 1 and 2 turn yellow. Older
            // versions tint the whole drawable yellow.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                LayerDrawable starRatingStars = (LayerDrawable) ratingBar.getProgressDrawable();
                starRatingStars.getDrawable(2).setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_ATOP);
                starRatingStars.getDrawable(1).setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_ATOP);
                starRatingStars.getDrawable(0).setColorFilter(ContextCompat.getColor(context, R.color.grey_200), PorterDuff.Mode.SRC_ATOP);
            } else {
                DrawableCompat.setTint(ratingBar.getProgressDrawable(), ContextCompat.getColor(context, R.color.yellow));
            }

            // All buttons share this activity as their listener, and onClick tells them apart by
            // view id.
            neverButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
            positiveButton.setOnClickListener(this);

            feedbackSubmitButton.setOnClickListener(this);
            feedbackCancelButton.setOnClickListener(this);
        } catch (Throwable e) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always ends this activity, so the dialog cannot be shown again by a
        // later resume. The dialog goes with it.
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Built only on the first resume; later resumes reuse the same dialog.
            if (ratingDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogView);
                // Cancel (back press or outside touch) and every dismiss both end the activity, so
                // closing the dialog by any path closes the screen.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        RatingActivity.this.finish();
                    }

                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        RatingActivity.this.finish();
                    }

                });
                ratingDialog = builder.create();
            }

            if (ratingDialog != null) {
                if (ratingDialog.getWindow() != null) {
                    // Uses a light dim behind the dialog. The window can be null, hence the check.
                    ratingDialog.getWindow().setDimAmount(0.2f);
                }
                ratingDialog.show();
            }
        } catch (Throwable e) {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.dialog_rating_button_feedback_submit:
                Toast.makeText(context, R.string.rating_dialog_thank_you, Toast.LENGTH_SHORT).show();
                // falls through: submitting feedback also postpones the next rating prompt
            case R.id.dialog_rating_button_negative:
                try {
                    // Raises the stored count by 3, starting from a default of 3. With nothing
                    // stored, the first press writes 6 and the next writes 9.
                    int previousCount = preferences.getInt("number_show_rate_dialog", 3);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("number_show_rate_dialog", previousCount + 3);
                    editor.apply();
                } catch (Throwable e) {
                    // the stored count is left unchanged
                }
                // The break leads to the shared dismiss at the end, which finishes the activity
                // through the dismiss listener.
                break;
            case R.id.dialog_rating_button_never:
                // Sets the flag and dismisses here; the return skips the shared dismiss below.
                setFlagTrue("not_show_exit_dialog");
                if (ratingDialog != null) {
                    ratingDialog.dismiss();
                }
                return;
            case R.id.dialog_rating_button_positive:
                // A rating below 4, such as 3.5, switches the same dialog to the feedback form
                // without dismissing it. A rating of 4.0 or more goes to the store.
                if (ratingBar == null || ratingBar.getRating() < 4) {
                    feedbackTitle.setVisibility(View.VISIBLE);
                    feedbackInput.setVisibility(View.VISIBLE);
                    feedbackButtonsLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    appNameView.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.GONE);
                } else {
                    //go to play store
                    try {
                        // The market: URI targets the store app. If nothing handles it,
                        // startActivity throws, the https store page is tried next, and a toast
                        // appears if that fails too.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Throwable e) {
                        try {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Throwable ee) {
                            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // update preference
                setFlagTrue("not_show_exit_dialog");
                // Returns without dismissing, so in the low-rating case the feedback form stays on
                // screen. The flag is set on both branches.
                return;
            default:
                break;
        }
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
    }

    /**
     * set preference flag to true
     * @param preference: preference tag
     */
    private void setFlagTrue(String preference) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(preference, true);
            editor.apply();
        } catch (Throwable e) {
            // the flag stays unset
        }
    }

}
