/*
 * Handles a dialog click that detaches a tracker from a journal and refreshes the planning view.
 * The journal is saved only when the tracker was actually in its list. Afterwards the edit-day
 * dialog reloads its notes and the journal's row is redrawn.
 */
package app.hotels.filter;

import android.content.DialogInterface;

import app.objects.ObjectDatabase;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;
import com.cyrotia.mtg.model.mobile.Tracker;

public final class RemoveTrackerListener implements DialogInterface.OnClickListener {
    public final PlanningView planningView;
    public final Journal journal;
    public final Tracker tracker;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlanningView planningView = this.planningView;
        Journal journal = this.journal;
        Tracker toRemove = this.tracker;
        Journal current = PlanningView.fawJournal;
        // List.remove returns false when the tracker is absent, so no database write happens in
        // that case.
        if (journal.getTrackersList().remove(toRemove)) {
            ObjectDatabase.instance.putObjectNoStamp(journal);
        }
        // The journal's position in the plans list selects the single row to redraw; the rest of
        // the list is left untouched.
        int position = planningView.plans.indexOf(journal);
        planningView.editDayDialog.reloadNotes();
        planningView.adapter.notifyItemChanged(position);
    }

    public RemoveTrackerListener(PlanningView planningView, Journal journal, Tracker tracker) {
        this.planningView = planningView;
        this.journal = journal;
        this.tracker = tracker;
    }

}
