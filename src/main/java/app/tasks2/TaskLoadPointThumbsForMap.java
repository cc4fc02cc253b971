/*
 * Builds map marker icons for every POI of the current destination that has no cached photo yet.
 * For each one, it finds a thumbnail URL, loads that image from the media folder, cuts it into a
 * circle with makeCircularThumb, and draws it over a scaled marker bitmap inset by the border
 * width. The composed image is stored in the AppData photo cache, so the next run skips that POI.
 * When the run ends, an empty ResultMessage is posted on the shared bus.
 */
package app.tasks2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import app.poi.PoiItem;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import logging.Logger2;

import java.util.ArrayList;

/**
 * Builds circular POI thumbnails framed by the map marker and caches them.
 */
public final class TaskLoadPointThumbsForMap extends AsyncTask<Void, Void, Void> {
    //
    public static Bitmap makeCircularThumb(Bitmap bitmap,int w_){
        // Cases for cropping. For 200x300 with target 100, the width is the shorter side, so a
        // 200x200 square is cut from y=50. For 300x200 with target 100, a 200x200 square is cut
        // from x=50. For 80x300 with target 100, an 80x80 square is cut from y=110. For 50x80 with
        // target 100, nothing is cut, and the whole image is stretched to 100x100.
        int targetSize=w_;
        if (bitmap.getWidth() != targetSize || bitmap.getHeight() != targetSize) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // crop to a centered square, unless the bitmap is smaller than the target on both sides
            if(targetSize<=w||targetSize<=h){
                if(targetSize>w||targetSize<=h&&h>w){
                    int startY = h / 2 - w / 2;
                    bitmap = Bitmap.createBitmap(bitmap, 0, startY, w, w);
                }
                else{
                    int startX = w / 2 - h / 2;
                    bitmap = Bitmap.createBitmap(bitmap, startX, 0, h, h);
                }
            }
            //
            bitmap = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, false);
        }
        //
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0,0,0,0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(bitmap.getWidth()/2,bitmap.getHeight()/2,bitmap.getWidth()/2, paint);
        // With SRC_IN, the bitmap is drawn only where the circle made the canvas opaque, so the
        // fill colour works only as a mask and does not show.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap,rect,rect,paint);

        return output;
    }
    @Override
    public final Void doInBackground(Void... args) {
        // Any exception inside the loop is caught outside it, so one failing POI stops the
        // processing of all POIs after it in that run.
        try{
            AppDataContainer appDataContainer = AppData.getInstance().getContainer();
            if(appDataContainer!=null) {
                final Context myApp =  AGApplication.appContext;
                // get marker sizes once, rather than inside each iteration
                final int size = (int) myApp.getResources().getDimension(R.dimen.map_marker_size);
                final int borderthickness = (int) myApp.getResources().getDimension(R.dimen.map_marker_border);
                // The cast to BitmapDrawable further down requires this marker resource to be a
                // bitmap drawable.
                final Drawable drawable=myApp.getResources().getDrawable(R.drawable.ic_marker);

                for (PoiItem poiItem : appDataContainer.destination.getAGPOIs()) {
                    // do not load thumbs we already have
                    if (AppData.getInstance().getPhotoFromCache(poiItem) != null) {
                        continue;
                    }
                    // try to find thumbnail url
                    String thumbUrl = poiItem.getImageUrl();
                    // Falls back to the first mobile URL when there is no image URL. With an empty
                    // list, the POI gets no icon.
                    if (thumbUrl == null) {
                        ArrayList<String> mobileUrls = (ArrayList) poiItem.getMobileUrls();
                        if (mobileUrls.size() > 0) {
                            thumbUrl = mobileUrls.get(0);
                        }
                        else {
                            thumbUrl = null;
                        }
                    }

                    // if thumbnail url is present, try to get bitmap from media file
                    if (thumbUrl != null) {
                        // replace thumb url if necessary
                        if (thumbUrl.contains("tablet")) {
                            // Only one of the two words is replaced, and "tablet" takes
                            // precedence. String.replace swaps every occurrence of the word in the
                            // URL.
                            thumbUrl = thumbUrl.replace("tablet", "thumb");
                        }
                        else if (thumbUrl.contains("mobile")) {
                            thumbUrl = thumbUrl.replace("mobile", "thumb");
                        }

                        // load it from media folder
                        Bitmap bitmap=null;
                        //
                        bitmap=ResourceProvider.getInstance().getBitmapResourceByNameFromMedia(thumbUrl);
                        //
                        if (bitmap != null){
                            BitmapDrawable dwBitmapDrawable=(BitmapDrawable)drawable;
                            Bitmap markerBitmap = dwBitmapDrawable.getBitmap();
                            // scale the marker so that it frames the thumb with its border
                            int kratnost=2;
                            float boost=1.9f;
                            // Example: with size 40 px and border 5 px, the width is 5*2*1.9+40 =
                            // 59 px.
                            int markerWidth = (int)(borderthickness*kratnost*boost+size);
                            // The height keeps the aspect ratio of the marker. It is multiplied
                            // before the division so that integer division loses less.
                            Bitmap newbmp = Bitmap.createScaledBitmap(markerBitmap, markerWidth, markerBitmap.getHeight()*markerWidth/markerBitmap.getWidth(), false);
                            Bitmap now_dang = makeCircularThumb(bitmap,size);
                            newbmp.setDensity(now_dang.getDensity());
                            Bitmap composed_dang=Bitmap.createBitmap(newbmp.getWidth(), newbmp.getHeight(), Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(composed_dang);
                            Paint paint = new Paint();

                            // draw the marker
                            canvas.drawBitmap (newbmp, 0, 0, paint);
                            // draw the thumb inside the marker border
                            float offset = borderthickness;
                            // The thumb is offset by one border width on both axes, so it sits
                            // inside the marker frame rather than at its corner.
                            canvas.drawBitmap (now_dang, offset, offset, paint);

                            BitmapDrawable drawablezado =new BitmapDrawable(myApp.getResources(),composed_dang);
                            // Once cached, the POI is skipped by the check at the top of the loop
                            // on later runs.
                            AppData.getInstance().putPhotoToCache(poiItem, drawablezado);
                        }
                    }
                }

            }
        }
        catch(Exception e){
            Logger2.error("TaskLoadPointThumbsForMap","Exception!!! ",e);
        }
        return null;
    }

    //runs on UI thread
    @Override
    public final void onPostExecute(Void result) {
        // Posted even when the container was missing or an exception ended the loop early.
        EventBusHolder.bus.post(new ResultMessage(""));
    }

    //runs on UI thread
    @Override
    public final void onPreExecute() {

    }

    //runs on UI thread
    @Override
    public final void onProgressUpdate(Void... values) {

    }
}
