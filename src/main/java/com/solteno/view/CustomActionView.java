/*
 * Shows one app shortcut slot in the control panel. Setting a numeric tag picks the slot: setTag
 * reads the saved list of chosen packages, stores this slot's package, puts its icon into the
 * background layer and registers the click listener. A tap fades the view out and back in, then
 * launches the chosen app or, for an empty slot, opens the chooser screen for this slot index. A
 * long press opens the chooser directly. packageManager is only assigned in setTag, so setTag has
 * to run before a tap can launch anything.
 */
package com.solteno.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ChooseCustomActionSettings;
import com.solteno.customui.ImageViewClickAnimation;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.PreferenceStore;
import unnamed.PreferenceStoreFactory;

public class CustomActionView extends ImageViewClickAnimation implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Package for this slot, taken from the saved list in setTag; it stays null when the slot
     * index is past the end of that list.
     */
    String packageName;
    private String TAG = "CustomActionView";
    Context context;
    private PreferenceStore preferences;
    PackageManager packageManager;
    private Animation fadeOutAnimation;
    Animation fadeInAnimation;
    /**
     * Eight "none" entries, joined as the fallback when nothing is saved yet, so slots 0 to 7 all
     * start empty.
     */
    private ArrayList<String> defaultActions = new ArrayList<>(Arrays.asList("none", "none", "none", "none",
            "none", "none", "none", "none"));

    public CustomActionView(Context context) {
        super(context);
        init(context);
    }

    public CustomActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Any failure, such as a package that is not installed, returns null, and the caller then
     * leaves the current icon in place.
     */
    private Drawable getAppIcon(String packageStr) {
        try {
            return packageManager.getApplicationIcon(packageStr);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The view's tag must hold an integer, which is passed to the chooser as the slot index; a
     * non-numeric tag throws here. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that
     * is not an activity.
     */
    final void startChooserActivity() {
        Intent intent = new Intent(context, ChooseCustomActionSettings.class);
        intent.putExtra("extra_custom_action", Integer.parseInt(getTag().toString().trim()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (getOnStartActivityListener() != null) {
            getOnStartActivityListener().onStartActivity();
        }
    }

    private void init(Context context) {
        this.context = context;
        preferences = PreferenceStoreFactory.getInstance(context);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    /**
     * Replaces only the layer with id none_action_item inside a layer-list image; any other kind
     * of drawable is left as it is.
     */
    private void setBackgroundShape(Drawable drawable) {
        try {
            Drawable backgroundDrawable = getDrawable();
            if (backgroundDrawable != null && backgroundDrawable instanceof LayerDrawable) {
                // mutate() makes the layer change apply only to this view's copy of the drawable,
                // not to other views loaded from the same resource.
                LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable.mutate();
                layerDrawable.setDrawableByLayerId(R.id.none_action_item, drawable);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The launch waits until the fade-out and the fade-in that follows it have both finished. Any
     * exception at that point becomes an "application not found" toast.
     */
    @Override
    public void onClick(View view) {
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // A null or empty package, or the "none" placeholder, opens the chooser. A
                            // package with no launch intent starts nothing, but the listener below is
                            // still told.
                            if (packageName != null && !packageName.isEmpty() && !packageName.equals("none")) {
                                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                                if (intent != null) {
                                    context.startActivity(intent);
                                }
                            } else {
                                startChooserActivity();
                            }
                            if (getOnStartActivityListener() != null) {
                                getOnStartActivityListener().onStartActivity();
                            }
                        } catch (Throwable ignored) {
                            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(fadeOutAnimation);
    }

    /**
     * Returning false reports the long press as not consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        startChooserActivity();
        return false;
    }

    /**
     * Slot setup runs only for a non-null tag. Any exception inside it is swallowed, so
     * super.setTag below still stores the tag.
     */
    @Override
    public void setTag(Object tag) {
        try {
            if (tag != null) {
                // the tag is the index of this slot in the saved list of chosen packages
                int position = Integer.parseInt(tag.toString().trim());
                // Example: tag " 3 " parses to 3. The stored string is split on the same
                // three-character separator used to build the default, and the fourth entry
                // becomes packageName.
                String actions = preferences.getString("favorite_action_choose",
                        TextUtils.join("\u201a\u2017\u201a", defaultActions));
                String[] split = TextUtils.split(actions, "\u201a\u2017\u201a");
                // When the list has no more entries than the index, packageName keeps its previous
                // value.
                if (split != null && split.length > position) {
                    packageName = split[position];
                }
                packageManager = context.getPackageManager();
                Drawable appIcon = getAppIcon(packageName);
                if (appIcon != null) {
                    setBackgroundShape(appIcon);
                }
                // The click listener is attached only here, so a view whose tag is never set does
                // not react to taps.
                setOnClickListener(this);
            }
        } catch (Throwable ignored) {
        }
        super.setTag(tag);
    }
}
