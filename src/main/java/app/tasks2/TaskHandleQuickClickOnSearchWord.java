/*
 * Debounces typing in a search field by having the background thread sleep until the shared
 * StartTime has not been moved for more than 1.5 seconds. It then stores the trimmed text in
 * AppData, either as the search word of the FilterWrapper for searchKey or as the global
 * search-word filter. Because the caller can keep updating the same StartTime object while the
 * task waits, only the last keystroke decides when the text is stored.
 */
package app.tasks2;

import android.os.AsyncTask;
import android.text.Editable;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;

import java.util.HashMap;

public final class TaskHandleQuickClickOnSearchWord extends AsyncTask<Void, Void, Object> {

    public StartTime startTime;
    public String searchKey;
    public Editable searchText;

    public TaskHandleQuickClickOnSearchWord(StartTime startTime,String searchKey,Editable editableText){
        this.startTime=startTime;
        this.searchKey=searchKey;
        this.searchText=editableText;
    }
    //
    @SuppressWarnings("deprecation")
    @Override
    public final Object doInBackground(Void[] args) {
        final String result = "Executed TaskHandleQuickClickOnSearchWord";
        // wait until no new input arrived for more than 1.5 seconds
        while(System.currentTimeMillis()-startTime.millis<=1500){
            try {Thread.sleep(300);} catch (InterruptedException e) {}
        }
        if(searchKey!=null && !searchKey.isEmpty()) {
            // The map and the wrapper for this key are created lazily, so the first search for a
            // key works on an empty AppData.
            if(AppData.getInstance().getMapOfNodeFilters() == null)
                AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
            if (AppData.getInstance().getMapOfNodeFilters().get(searchKey) == null)
                AppData.getInstance().getMapOfNodeFilters().put(searchKey, new FilterWrapper());
            ((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(searchKey)).setSearchWord(searchText.toString().trim());
        }
        else{
            AppData.getInstance().setMapSearchWordFilter(searchText.toString().trim());
        }
        return result;
    }
    //runs on UI thread
    @Override
    public final void onPreExecute() {

    }
    //runs on UI thread
    @Override
    public final void onProgressUpdate(Void... values) {

    }
    //runs on UI thread
    @Override
    public final void onPostExecute(Object result) {
        // The references are dropped once the work is done, so the task no longer holds the
        // Editable or the shared StartTime.
        searchKey=null;
        searchText=null;
        startTime=null;
        EventBusHolder.bus.post(new ResultMessage((String)result));
    }
}
