/*
 * Refills a result list item by item for a grid adapter. onPreExecute empties the list and
 * notifies the adapter. The background step then calls publishResults in both location branches.
 * Each publishProgress call hands one AdsBanner to onProgressUpdate, which appends it and reports
 * the insert at the last index. At the end, an empty result string is posted on the shared bus.
 */
package app.tasks2;

import android.os.AsyncTask;

import app.ads.AdsBanner;
import app.state.AppState;
import app.ui.adapter.PoiGridAdapter;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.List;

public final class TaskLoadFilteredPois extends AsyncTask<Void, AdsBanner, Object> {
    public boolean filtered;
    /**
     * The list that is cleared and filled on the UI thread. Only onPreExecute and onProgressUpdate
     * change it.
     */
    public List<AdsBanner> resultList;
    public PoiGridAdapter adapter;
    public String filterKey;
    public List<AdsBanner> allPois;
    public List<AdsBanner> selectedPois;
    public String[] searchWords;

    public TaskLoadFilteredPois(boolean filtered_, List resultList_, PoiGridAdapter adapter_, String filterKey_, List allPois_, List selectedPois_, String [] searchWords_){
        this.filtered=filtered_;
        this.resultList=resultList_;
        this.adapter=adapter_;
        this.filterKey=filterKey_;
        this.allPois=allPois_;
        this.selectedPois=selectedPois_;
        this.searchWords=searchWords_;
    }
    //
    @SuppressWarnings("deprecation")
    @Override
    public final Object doInBackground(Void[] args) {
        String result="";
        if(filterKey!=null && !filterKey.isEmpty()&&
                AppData.getInstance().getMapOfNodeFilters()!=null){
            AppData.getInstance().getMapOfNodeFilters().get(filterKey);
        }

        AppData.getInstance().getLastUserLocation();
        LatLng curLocation = AppState.instance.getLastLocation();
        AppData.getInstance().getRandomToken();
        if (curLocation!=null) {
            if(filterKey!=null && !filterKey.isEmpty() &&
                    AppData.getInstance().getMapOfNodeFilters()!=null) {
                AppData.getInstance().getMapOfNodeFilters().get(filterKey);
            }
            publishResults();
        }
        else{
            publishResults();
        }
        return result;
    }

    //runs on UI thread
    @Override
    public final void onPostExecute(Object result){
        EventBusHolder.bus.post(new ResultMessage((String)result));
    }
    //runs on UI thread
    @Override
    public final void onPreExecute() {
        resultList.clear();
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }
    //runs on UI thread
    @Override
    public final void onProgressUpdate(AdsBanner[] values){
        // Only the first element of each published array is used, and publishResults always sends
        // arrays of length one.
        resultList.add(values[0]);
        if(adapter!=null) {
            adapter.notifyItemInserted(resultList.size()-1);
        }
    }
    // publishes the selected items (or a header with the search word), then the remaining ones when not filtered
    public final void publishResults(){
        // Order of output: the non-null selected items first. If there are none and the list is
        // filtered, a single header item comes instead. After that, every item of allPois not in
        // selectedPois is added, but only when the list is not filtered. Example: selected [A],
        // all [A,B,C], not filtered gives A, B, C.
        if(!selectedPois.isEmpty()) {
            for(AdsBanner ab:selectedPois){
                if(ab!=null)
                    publishProgress(new AdsBanner[]{ab});
            }
        }
        else{
            if (filtered) {
                // When this branch is reached, searchWords needs at least two entries. For
                // example, {"x","park"} yields one header item named "PARK" with priority 1.
                final String searchWord=searchWords[1].toUpperCase();
                AdsBanner fake=new AdsBanner();
                fake.name=searchWord;
                fake.priority=1;
                publishProgress(new AdsBanner[]{fake});
            }
        }

        if(allPois!=null){
            for(AdsBanner ab:allPois){
                // contains relies on equals of AdsBanner to skip the items that were already
                // published as selected.
                if (selectedPois.contains(ab)) continue;
                if (!filtered) {
                    publishProgress(new AdsBanner[]{ab});
                }
            }
        }
    }

}
