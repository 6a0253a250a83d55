package com.solteno.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BaseLocaleActivity;
import unnamed.DragStartListener;
import unnamed.ItemTouchListener;
import unnamed.PreferenceUtils;
import unnamed.SwipeDeleteCallback;
import unnamed.SwipeStateListener;

/**
 * Edits the panel's favourite slots ("favorite_action_choose"): rows are reordered by dragging
 * their handle, deleted by swiping, and added from the button. Every change is stored at once.
 */
public class CustomizeControls extends BaseLocaleActivity implements ItemTouchListener, DragStartListener {
    private static final String KEY = "favorite_action_choose";
    private static final String SEPARATOR = "\u201a\u2017\u201a";
    private static final int MAX_SLOTS = 8;
    /**
     * The panel's own controls, in the order of the names in R.array.customize_control_names. Any
     * other entry is an app slot.
     */
    private static final String[] CONTROLS = {
            "com.Qualavio.controlcenter.control_flashlight",
            "com.Qualavio.controlcenter.control_clock",
            "com.Qualavio.controlcenter.control_calculator",
            "com.Qualavio.controlcenter.control_camera",
            "com.Qualavio.controlcenter.control_record",
            "com.Qualavio.controlcenter.control_screenshot"};

    private ArrayList<String> favorites = new ArrayList<>();
    private final ControlsAdapter adapter = new ControlsAdapter();
    private ItemTouchHelper itemTouchHelper;
    private Button addButton;

    /**
     * The stored slots, or ControlCenterView's default ones when none are stored.
     */
    static ArrayList<String> getFavorites(Context context) {
        String value = PreferenceUtils.getDefaultSharedPreferences(context).getString(KEY,
                TextUtils.join(SEPARATOR, Arrays.asList(CONTROLS).subList(0, 4)));
        return new ArrayList<>(Arrays.asList(TextUtils.split(value, SEPARATOR)));
    }

    static void saveFavorites(Context context, List<String> favorites) {
        PreferenceUtils.getDefaultSharedPreferences(context).edit()
                .putString(KEY, TextUtils.join(SEPARATOR, favorites)).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_controls);

        RecyclerView recyclerView = findViewById(R.id.list_controls);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(new SwipeDeleteCallback(this, this));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        addButton = findViewById(R.id.add_control);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
    }

    /**
     * Reloads the slots, since ChooseCustomActionSettings may have filled one meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        favorites = getFavorites(this);
        adapter.notifyDataSetChanged();
        addButton.setEnabled(favorites.size() < MAX_SLOTS);
    }

    private void save() {
        saveFavorites(this, favorites);
        addButton.setEnabled(favorites.size() < MAX_SLOTS);
    }

    /**
     * Offers the controls not yet in a slot, and an app slot (""), which opens the app picker for
     * the new slot.
     */
    private void showAddDialog() {
        final ArrayList<String> choices = new ArrayList<>();
        for (String control : CONTROLS) {
            if (!favorites.contains(control)) {
                choices.add(control);
            }
        }
        choices.add("");
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getLabel(choices.get(i));
        }
        new AlertDialog.Builder(this).setTitle(R.string.customize_add).setItems(labels,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        favorites.add(choices.get(which));
                        adapter.notifyItemInserted(favorites.size() - 1);
                        save();
                        if (choices.get(which).isEmpty()) {
                            startActivity(new Intent(CustomizeControls.this, ChooseCustomActionSettings.class)
                                    .putExtra("extra_custom_action", favorites.size() - 1));
                        }
                    }
                }).show();
    }

    /**
     * A control's name, an app's label, or "App" for an app slot with no installed app.
     */
    private String getLabel(String entry) {
        int index = Arrays.asList(CONTROLS).indexOf(entry);
        if (index >= 0) {
            return getResources().getStringArray(R.array.customize_control_names)[index];
        }
        try {
            PackageManager packageManager = getPackageManager();
            return packageManager.getApplicationInfo(entry, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return getString(R.string.customize_app);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        favorites.add(toPosition, favorites.remove(fromPosition));
        adapter.notifyItemMoved(fromPosition, toPosition);
        save();
    }

    @Override
    public void onItemDismiss(int position) {
        favorites.remove(position);
        adapter.notifyItemRemoved(position);
        save();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    final class ControlsAdapter extends RecyclerView.Adapter<ControlHolder> {
        @Override
        public ControlHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ControlHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_control, parent, false));
        }

        @Override
        public void onBindViewHolder(ControlHolder holder, int position) {
            holder.label.setText(getLabel(favorites.get(position)));
        }

        @Override
        public int getItemCount() {
            return favorites.size();
        }
    }

    /**
     * A row; a touch on its handle starts the drag, and the row is dimmed while it moves.
     */
    final class ControlHolder extends RecyclerView.ViewHolder implements SwipeStateListener {
        final TextView label;

        ControlHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.control_label);
            itemView.findViewById(R.id.control_handle).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        onStartDrag(ControlHolder.this);
                    }
                    return false;
                }
            });
        }

        @Override
        public void onSwipeStart(Context context) {
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onSwipeEnd(Context context) {
            itemView.setAlpha(1f);
        }
    }
}
