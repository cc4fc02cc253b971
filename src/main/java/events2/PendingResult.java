/*
 * Carries a PoiRegistry.PoiQuery status and two PoiItem lists, pending and completed. The
 * constructor stores the list references as passed, so later changes to those lists show through
 * the event.
 */
package events2;

import java.util.List;

import app.player.PoiRegistry;
import app.poi.PoiItem;

public final class PendingResult implements Event3 {
    public PoiRegistry.PoiQuery status;
    public List<PoiItem> pending;
    public List<PoiItem> completed;
    
    public PendingResult(PoiRegistry.PoiQuery status2, List<PoiItem> pending2, List<PoiItem> completed2) {
        this.status = status2;
        this.pending = pending2;
        this.completed = completed2;
    }
}
