/*
 * Shows a journal's trackers as a planning list, where each row gets a title, a type label and an
 * icon chosen from the tracker's type, and routes also get a tint. Each view holder keeps the
 * tracker it is bound to, so its popup menu can later offer to delete that tracker through a
 * confirmation dialog when the adapter's marker is a PlanningView. The list is read from the
 * journal once, when the adapter is built.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogBuilder;
import app.hotels.filter.RemoveTrackerListener;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoMarker;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;
import com.cyrotia.mtg.model.mobile.Tracker;

import java.util.List;

public final class DayPlanAdapter extends RecyclerView.Adapter<DayPlanAdapter.DayViewHolder>
{
    /**
     * Captured from the journal in the constructor; assigning a new journal later does not change
     * what the adapter shows.
     */
    public List<Tracker> trackers = null;

    public Journal journal;

    public final HotelInfoMarker hotelInfoMarker;

    public DayPlanAdapter(Journal journal, HotelInfoMarker hotelInfoMarker)
    {
        this.journal = journal;
        this.trackers = journal.getTrackersList();
        this.hotelInfoMarker = hotelInfoMarker;
    }

    public final int getItemCount()
    {
        return this.trackers.size();
    }

    public final void onBindViewHolder(DayViewHolder holder, int position)
    {
        Tracker tracker = this.trackers.get(position);
        // Stored so the menu handler knows which tracker a delete refers to after the holder is
        // rebound.
        holder.tracker = tracker;
        String title = tracker.getTitle();
        int typeRes;
        int iconRes;
        // Any type other than route or faw is shown as a note.
        if (tracker.getType().equals(Tracker.TYPE.route)) {
            typeRes = R.string.planning_route;
            iconRes = R.drawable.ic_route_24dp;
            // a route keeps its color in the end field, 0 means the default color
            int color = Integer.valueOf("" + tracker.getEnd());
            // The end value must parse as a decimal integer, or Integer.valueOf throws
            // NumberFormatException; 0 gives the color_violet resource, and any other value is
            // used directly as the tint color.
            int tint = color == 0 ? holder.iconView.getResources().getColor(R.color.color_violet) : color;
            holder.iconView.setColorFilter(tint);
        } else if (tracker.getType().equals(Tracker.TYPE.faw)) {
            typeRes = R.string.planning_place;
            iconRes = R.drawable.ic_place_24dp;
        } else {
            typeRes = R.string.planning_note;
            iconRes = R.drawable.ic_note_24dp;
        }
        holder.titleView.setText(title);
        holder.iconView.setImageResource(iconRes);
        holder.typeView.setText(typeRes);
        // The placeholder appears only under the last row; with 5 trackers only position 4 shows
        // it.
        holder.placeholder.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
    }

    public final DayPlanAdapter.DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_list_item_expanded, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * Holds one row's views and its bound tracker; row clicks go to ExpandToggleListener and menu
     * button clicks to PopupMenuClickListener, both given this holder.
     */
    public final class DayViewHolder extends RecyclerView.ViewHolder
            implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    {
        public ImageButton menuButton;

        public TextView typeView;

        public boolean expanded = false;

        public TextView titleView;

        public Tracker tracker;

        public ImageView iconView;

        public LinearLayout placeholder;

        public DayViewHolder(View view)
        {
            super(view);
            this.titleView = ((TextView)view.findViewById(R.id.planningItemText));
            this.iconView = ((ImageView)view.findViewById(R.id.planningItemIcon));
            this.menuButton = ((ImageButton)view.findViewById(R.id.planningItemMenuButton));
            this.typeView = ((TextView)view.findViewById(R.id.planningItemType));
            this.placeholder = ((LinearLayout)view.findViewById(R.id.placeholder));
            view.setOnClickListener(new ExpandToggleListener(this));
            this.menuButton.setOnClickListener(new PopupMenuClickListener(this));
        }

        /**
         * The note menu's delete item asks before the tracker leaves the journal; the planning
         * view that shows the journal does the removal.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Returning false leaves other menu items unhandled; the dialog needs a PlanningView
            // for its context and resources.
            if (item.getItemId() != R.id.note_delete || !(hotelInfoMarker instanceof PlanningView)) {
                return false;
            }
            PlanningView planningView = (PlanningView) hotelInfoMarker;
            // The message is the delete text followed directly by the tracker title;
            // RemoveTrackerListener gets the view, journal and tracker it needs.
            AlertDialogBuilder.instance.buildWithTwoButtons(planningView.getContext(), "",
                    planningView.getResources().getText(R.string.planning_delete_text) + tracker.getTitle(),
                    planningView.getResources().getString(android.R.string.yes),
                    planningView.getResources().getString(android.R.string.no),
                    new RemoveTrackerListener(planningView, journal, tracker), null,
                    R.layout.alert_dialog_planning).show();
            return true;
        }
    }

}
