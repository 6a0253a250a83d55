package unnamed;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a player's queue: title and subtitle of each item, the playing one highlighted.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.ViewHolder> {

    private final Context context;
    // A copy the panel clears and refills when the player's queue changes.
    List<MediaSession.QueueItem> queueItems;
    int selectedPosition = 0;
    int previousPosition = 0;

    public QueueAdapter(Context context, List<MediaSession.QueueItem> queue) {
        this.context = context;
        this.queueItems = new ArrayList<>(queue);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.queue_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaSession.QueueItem item = queueItems.get(position);
        holder.title.setText(item.getDescription().getTitle());
        holder.subtitle.setText(item.getDescription().getSubtitle());
        holder.title.setTextColor(ContextCompat.getColor(context,
                position == selectedPosition ? R.color.white : R.color.white_transparent));
    }

    @Override
    public int getItemCount() {
        return queueItems.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.queue_item_title);
            subtitle = itemView.findViewById(R.id.queue_item_subtitle);
        }
    }
}
