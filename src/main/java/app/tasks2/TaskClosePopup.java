/*
 * Closes a toolbar popup on the UI thread after a background step that only produces a fixed
 * result string, and then posts that string on the shared bus as a ResultMessage.
 */
package app.tasks2;

import android.os.AsyncTask;
import android.widget.PopupWindow;

import app.hotels.filter.ToolbarPopupMenu;

public final class TaskClosePopup extends AsyncTask {
    public ToolbarPopupMenu popupHost;
    public TaskClosePopup(ToolbarPopupMenu p_popupHost_){
        this.popupHost=p_popupHost_;
    }
    //
    @Override
    public final Object doInBackground(Object[] args) {
        String result="Executed TaskClosePopup";
        ToolbarPopupMenu[] hosts=(ToolbarPopupMenu[])args;
        return result;
    }

    //runs on UI thread
    @Override
    public final void onPostExecute(Object result) {
        // A missing host or a missing window only skips the dismiss, and the message is still
        // posted.
        if(popupHost!=null){
            if(popupHost.popupWindow!=null){
                //dismiss popup
                popupHost.popupWindow.dismiss();
            }
        }
        EventBusHolder.bus.post(new ResultMessage((String)result));
    }

}
