/*
 * Shows a numbered list of journals in a RecyclerView and routes row taps to the host planning
 * view. Each view holder inflates one row layout and finds its title, number and delete controls
 * once. It then attaches click listeners that read the holder's current journal, which
 * onBindViewHolder refreshes on every bind. Tapping the title or the number asks the host to edit
 * that journal. Tapping delete records the journal on the host and opens a yes/no dialog whose
 * confirm action is a DeleteJournalListener.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogBuilder;
import app.hotels.filter.DeleteJournalListener;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoMarker;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;

import java.util.List;

public class JournalAdapter extends RecyclerView.Adapter {
    public List<Journal> journals;
    /**
     * Cast to PlanningView inside every click listener, so when it is not null it must be a
     * PlanningView.
     */
    public final HotelInfoMarker host;

    public JournalAdapter(List<Journal> journals, HotelInfoMarker host) {
        this.journals = journals;
        this.host = host;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.planning_day_item_layout_notebook, parent, false);

        return new JournalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        JournalViewHolder rootHolder = (JournalViewHolder) holder;
        rootHolder.journal = journals.get(position);

        // Numbers are one-based: position 0 shows "1" and position 4 shows "5".
        rootHolder.numberText.setText("" + (position + 1));
        rootHolder.titleText.setText(rootHolder.journal.getTitle());
    }

    @Override
    public int getItemCount() {
        return journals.size();
    }

    public final class JournalViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageButton deleteButton;
        public TextView numberText;
        /**
         * Set on each bind, so the listeners below act on the journal the recycled holder shows
         * now, not the one present when the holder was created.
         */
        public Journal journal;

        public JournalViewHolder(View v) {
            super(v);

            titleText = v.findViewById(R.id.planningDayTitleText);
            deleteButton = v.findViewById(R.id.planningDayDeleteButton);
            numberText = v.findViewById(R.id.dayNumber);


            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null) {
                        PlanningView planningView = (PlanningView) host;
                        // Stored on the host before the dialog opens. The confirmation text is the
                        // planning_delete_text string followed directly by the journal title.
                        planningView.journalToDelete = journal;
                        AlertDialogBuilder.instance.buildWithTwoButtons(planningView.getContext(), "",
                                planningView.getResources().getText(R.string.planning_delete_text) + journal.getTitle(),
                                planningView.getResources().getString(android.R.string.yes),
                                planningView.getResources().getString(android.R.string.no),
                                new DeleteJournalListener(planningView, journal), null,
                                R.layout.alert_dialog_planning).show();
                    }
                }
            });

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null) {
                        ((PlanningView) host).editJournal(journal);
                    }
                }
            });

            numberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null) {
                        ((PlanningView) host).editJournal(journal);
                    }
                }
            });
        }
    }
}
