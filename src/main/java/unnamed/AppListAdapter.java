/*
 * Shows a list of string triples as rows: the label comes from first, the icon is looked up
 * through the package manager with third as the package name, and the radio is checked only on the
 * row at selectedPosition. A tap on a row stores that row's adapter position as the selection and
 * passes it to onItemClickListener. The adapter never calls a notify method itself, so radios on
 * other rows change only when someone refreshes the list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;

import java.util.ArrayList;

/**
 * Lists apps with their icon, label and a radio on the selected one. A tap moves the selection
 * and tells the listener, which redraws the list.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public OnItemClickListener onItemClickListener;
    private final PackageManager packageManager;
    private final ArrayList<UiUtils.StringTriple> apps;
    /**
     * Index of the checked row; a value outside 0 to size minus 1, such as -1, leaves every radio
     * unchecked.
     */
    private int selectedPosition;

    public AppListAdapter(Context context, ArrayList<UiUtils.StringTriple> apps, int selectedPosition) {
        this.packageManager = context.getPackageManager();
        this.apps = apps;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params while leaving the
        // attaching to RecyclerView.
        return new AppHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_application, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        UiUtils.StringTriple app = apps.get(position);
        holder.label.setText(app.first);
        // The check is set on every bind, so a recycled holder that showed the old selection gets
        // cleared.
        holder.radio.setChecked(position == selectedPosition);
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(app.third));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package clears the icon, so a recycled row does not keep another app's
            // icon.
            holder.icon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    final class AppHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView label;
        final RadioButton radio;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            label = itemView.findViewById(R.id.app_label);
            radio = itemView.findViewById(R.id.app_radio);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and that value is then stored and passed on.
            selectedPosition = getAdapterPosition();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(selectedPosition);
            }
        }
    }
}
