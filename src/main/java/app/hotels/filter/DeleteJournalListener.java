/*
 * Handles a confirmation-dialog click that deletes a journal from local storage and from the list
 * shown by a planning view. When a journal is present, its watch row is marked first, then the
 * object itself is deleted from the database. The journal is then located in the view's plans
 * list, removed from it, and the adapter is told which rows moved before the plus buttons are
 * refreshed.
 */
package app.hotels.filter;

import android.content.DialogInterface;

import sync.SyncUtils;
import app.objects.ObjectDatabase;
import com.cyrotia.audioguide.ui.components.hotels.PlanningView;
import com.cyrotia.model.Journal;
import com.cyrotia.model.ObjBox;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the view and journal it acts on; both are fixed at construction.
 */
public final class DeleteJournalListener implements DialogInterface.OnClickListener {
    public final PlanningView planningView;
    public final Journal journal;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlanningView planningView = this.planningView;
        Journal journal = this.journal;
        ObjectDatabase database = ObjectDatabase.instance;
        ObjectDatabase.log("deleteLocalObject :" + journal);
        if (journal != null) {
            Class journalClass = journal.getClass();
            String idAsStr = ObjBox.getIdAsStr(journal);
            // The watch key combines the journal's simple class name with its id string, so it
            // matches the row for this exact object.
            String ukey = SyncUtils.ukey(journalClass.getSimpleName(), idAsStr);
            ObjectDatabase.log("deleteLocalObject ukey=" + ukey);
            // mark the watched object as deleted before removing the local copy
            database.getWritableDatabase().execSQL("update objwatch set status=3, stamp=0 where ukey=?", new String[]{ukey});
            // The database type is resolved from the journal's runtime class, and the single
            // journal is wrapped in a new list for the bulk delete call.
            database.deleteObjects(ObjBox.typeByClass(journal.getClass()), new ArrayList<>(Arrays.asList(journal)));
        }
        // The index is taken before removal because both adapter notifications need the old
        // position.
        int indexOf = planningView.plans.indexOf(journal);
        planningView.plans.remove(indexOf);
        planningView.adapter.notifyItemRemoved(indexOf);
        // Rows after the removed one shift up, so they are rebound too; for example, with 5 plans
        // and index 1 removed, 4 remain and the range starts at 1 with a count of 3.
        planningView.adapter.notifyItemRangeChanged(indexOf, planningView.plans.size() - indexOf);
        planningView.updatePlusButtons();
    }

    public DeleteJournalListener(PlanningView planningView, Journal journal) {
        this.planningView = planningView;
        this.journal = journal;
    }

}
