/*
 * Lists VisitInfo entries in a RecyclerView, one my_footprint_visit_item row each, through
 * VisitViewHolder, which looks up the row's views once when created. Binding writes the visit's
 * timestamp as a localized date and time, its event name and its visitors one per line, and gives
 * the last row an extra bottom margin.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.model.VisitInfo;
import com.cyrotia.model.Visitor;

import java.text.DateFormat;
import java.text.Format;
import java.util.List;
import java.util.Locale;

public final class FootprintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<VisitInfo> visits;

    /**
     * The context argument is not used; only the visit list is kept.
     */
    public FootprintAdapter(Context context, List<VisitInfo> visits) {
        this.visits = visits;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((FootprintAdapter.VisitViewHolder) holder).visit = visits.get(position);
        // Style 2 is DateFormat.MEDIUM for the date part and 3 is DateFormat.SHORT for the time
        // part, in the device's default locale.
        Format format = DateFormat.getDateTimeInstance(2, 3, Locale.getDefault());
        ((FootprintAdapter.VisitViewHolder) holder).dateView.setText(format.format(((FootprintAdapter.VisitViewHolder) holder).visit.getTimestamp()));
        ((FootprintAdapter.VisitViewHolder) holder).restaurantNameView.setText(((FootprintAdapter.VisitViewHolder) holder).visit.getEventName());
        int idx = 0;
        String visitorsText = "";
        // Builds one line per visitor as name, a space and surname, joined by line breaks: two
        // visitors give two lines; no visitors leave the text empty.
        for(Visitor visitor : ((FootprintAdapter.VisitViewHolder) holder).visit.getVisitors()) {
            visitorsText = (idx == 0 ? new StringBuilder() : new StringBuilder(visitorsText).append("\n")).append(visitor.getName()).append(" ").append(visitor.getSurname()).toString();
            ++idx;
        }
        ((FootprintAdapter.VisitViewHolder) holder).visitorsView.setText(visitorsText);
        // Only the final position gets a 150-pixel bottom margin, applied only when the cell's
        // layout params support margins; requestLayout makes the change take effect.
        if(position == getItemCount() - 1) {
            ViewGroup.LayoutParams layoutParams = ((FootprintAdapter.VisitViewHolder) holder).cellView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) layoutParams;
                p.bottomMargin = 150;
                ((FootprintAdapter.VisitViewHolder) holder).cellView.requestLayout();
            }
        }
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_footprint_visit_item, viewGroup, false);

        return new FootprintAdapter.VisitViewHolder(itemView);
    }

    public final class VisitViewHolder extends RecyclerView.ViewHolder {
        public View cellView;
        public TextView dateView;
        public TextView restaurantNameView;
        public TextView visitorsView;
        public VisitInfo visit;

        public VisitViewHolder(View itemView) {
            super(itemView);
            cellView = itemView.findViewById(R.id.cell);
            dateView = (TextView) itemView.findViewById(R.id.date);
            restaurantNameView = (TextView) itemView.findViewById(R.id.restaurantName);
            visitorsView = (TextView) itemView.findViewById(R.id.visitors);
        }
    }

}
