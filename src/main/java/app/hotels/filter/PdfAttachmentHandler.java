/*
 * Handles a text choice from a PDF attachments view. It reads the chosen value as an index into
 * names and builds parameters from the id, that document number and the chosen entry's name. It
 * then has the view's host activity open the information screen with them.
 */
package app.hotels.filter;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.audioguide.ui.components.hotels.PdfAttachmentsView;
import com.cyrotia.mtg.model.misc.NamedList;

import java.util.HashMap;
import java.util.List;

public final class PdfAttachmentHandler implements ViewTextCallback {

    public final String id;
    public final boolean isPoi;
    public final List names;
    public final PdfAttachmentsView attachmentsView;
    
    public PdfAttachmentHandler(PdfAttachmentsView view, String userEventId, List names) {
        this.attachmentsView = view;
        // This constructor sets isPoi to true and it is final, so the id is always sent under
        // "poiId".
        this.isPoi = true;
        this.id = userEventId;
        this.names = names;
        
    }
    
    @Override
    public final void onViewTextChosen(View view, String value1) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(isPoi ? "poiId" : "nodeId", id);
        params.put("documentNumber", value1);
        // value1 must be a decimal index inside names; otherwise parseInt or get throws. The entry
        // must be a NamedList.
        NamedList attach = (NamedList)names.get(Integer.parseInt(value1));
        params.put("activityTitle", attach.getName());

        ((AGActionBarActivity)((PdfAttachmentsView)attachmentsView).context)
                .openActivityNode(".hotels.HotelInfoInformationActivity", params);
        
    }
    
}
