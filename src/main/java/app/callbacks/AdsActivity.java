/*
 * Base activity that rotates ads on a timer and records ad statistics. onStart binds whichever ad
 * views the layout contains. onResume unpauses, records detail-screen statistics and starts
 * refreshTask, which then alternates recordAdView and refreshAds. refreshAds stores its pick in
 * currentAdId, which the click listeners and recordAdView read. onPause logs the shown ads and
 * onDestroy removes the pending refresh.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.AdvertisementStatistic;
import app.ads.AdsBanner;
import app.ads.AdsManager;
import app.poi.PoiItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdsActivity extends RemoteStartActivity {

    public ImageView bannerImage;
    public ImageView frameImage;

    /**
     * Starts true, so a tick that fires before onResume does no ad work; the task still
     * reschedules itself while paused.
     */
    public boolean paused = true;
	/**
	 * Gates both view binding in onStart and scheduling in onResume; once it is false, refreshTask
	 * stops reposting itself after its next run.
	 */
	public boolean autoRefresh = true;
	// if true then a single marker ad (weighted selection) is shown in the cell layout instead of the banner ads
	public boolean preferSingleAd = false;

    /**
     * onPause passes this inverted to recordAdShown; both onStart and onBackPressed set it to
     * true.
     */
    public boolean leftByBack = true;
    public String poiId;
	public String intentAdId;
	/**
	 * Last id chosen by refreshAds; click listeners and recordAdView act on whatever ad it holds
	 * at that moment.
	 */
	public String currentAdId;

	public LinearLayout bannerLayout;
	public LinearLayout frameLayout;

    public RelativeLayout cellAdLayout;
    public ImageView advPicture;
    public ImageView advBackground;
    public TextView advTitle;

	/**
	 * Bound to the Looper of the thread that constructs the activity, so refreshTask runs on that
	 * thread.
	 */
	public Handler refreshHandler = new Handler();

    /**
     * Self-rescheduling loop: a tick does work only when not paused, and it re-posts itself at the
     * manager's interval for as long as autoRefresh is true.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
        	
        	if(!paused){
        		// View time is recorded before refreshAds can change currentAdId, so it is
        		// credited to the ad that was on screen.
        		recordAdView();
                refreshAds();
        	} 
			
			if (autoRefresh) {
				refreshHandler.postDelayed(this, AdsManager.getInstance().refreshIntervalMillis);
			}
        }
    };

	/**
	 * An unknown id returns without effect. Otherwise the click is counted first, so it is counted
	 * even when no screen ends up opening.
	 */
	public final void openAdDetails(String adId) {

		AdsBanner ad = AdsManager.getInstance().findAdById(adId);
		if(ad == null)
			return;

		AdsManager.getInstance().getOrCreateStatistic(adId).incrementClickAdNumber();
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("adId", adId);
		String landing = ad.landing; 
		// A landing of "node" means there is no POI target; any other value is sent as poiId.
		if(!landing.equals("node"))
			params.put("poiId", landing);
		

		if(ad.getTargetIds() != null && !ad.getTargetIds().isEmpty()) {
			params.put("poiList", ad.getTargetIds());
		}


		String openActivity = null;
		// A marker ad needs a destination POI matching its landing; if none is found, openActivity
		// stays null and nothing opens. A found POI turns adId into the ad id joined to the POI
		// id, e.g. "a1" and "p9" give "a1_p9".
		if("MRK".equals(ad.type)){ //for markers, open the detail screen matching the POI type
			PoiItem poiDest = AppData.getInstance().getDestinationPoiById(landing);
			if(poiDest != null) {
				params.remove("adId");
				params.put("adId", adId+"_"+poiDest.getId());
				params.put("special", true); //marks the POI as special on the detail screen
				// Business POIs get the business screen, titled with the ad name when there is
				// one; other view types get the plain POI screen.
				if(poiDest.getViewType().equals(PoiViewType.business)) {
					String activityTitle = ad.getName();
					if(activityTitle != null)
						params.put("activityTitle", activityTitle);
					openActivity = ".hotels.HotelInfoPOIBusinessActivity";
				}else{
					openActivity = ".hotels.HotelInfoPOIActivity";
				}
			}
		}else{
			openActivity = ".hotels.HotelInfoAdvertisementActivity";
		}

		if(openActivity != null) {
			openActivityNode(openActivity, params);
		}
	}

	@Override
	public void onResume() {
		
		paused = false;

		//update ad stats on change
        if (intentAdId != null) {
			AdvertisementStatistic stat = AdsManager.getInstance().getOrCreateStatistic(intentAdId);
			stat.incrementShowAdDetailsNumber();
			stat.setLastTimeAdDetailsShown(new Date().getTime());
        }
		
	    // Partner statistics are keyed by the POI id joined to the partner id, e.g. "p9" and "x2"
	    // give "p9x2", and are kept only when no explicit ad id came in.
	    if (poiId != null) {

            PoiItem poi = AppData.getInstance().getPoiById(poiId);

            //we only care about partner creative if it has partnerId set
            if(intentAdId == null && poi != null && poi.getPartnerId() != null && !poi.getPartnerId().isEmpty()) {

                String partnerId = poi.getPartnerId();

                //update ad stat with info about creative becoming shown
                AdvertisementStatistic stat = AdsManager.getInstance().getOrCreateStatistic(poiId + partnerId);
                stat.incrementShowAdDetailsNumber();
                stat.setLastTimeAdDetailsShown(new Date().getTime());
                stat.setPoiId(poiId);
                stat.setPartnerId(partnerId);
            }
		}
	    
	    // The first tick comes one interval later, so the direct refreshAds call below fills the
	    // views right away.
	    if (autoRefresh)
			refreshHandler.postDelayed(refreshTask, AdsManager.getInstance().refreshIntervalMillis);
		
		//show ads immediately, so we have some ad to show from instant onResume
		if (autoRefresh)
			refreshAds();
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		leftByBack = true;
		
		if (getIntent() != null && getIntent().getExtras()!=null){
			// The ad id from the launching intent's extras drives the statistics recorded in
			// onResume and onPause.
			intentAdId = getIntent().getExtras().getString("adId");
		}	
			
		if (autoRefresh) {
			
			// Each view group is bound only when its views exist in the layout; otherwise its
			// fields stay null and refreshAds skips that group.
			if(findViewById(R.id.appAdsBanner) != null && findViewById(R.id.adsBannerImageView) != null){
				bannerLayout = (LinearLayout) findViewById(R.id.appAdsBanner);
				bannerImage = (ImageView) findViewById(R.id.adsBannerImageView);
				bannerImage.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	openAdDetails(currentAdId);
	                }
	            });	
			}
			
			if(findViewById(R.id.appAdsBanner) != null && findViewById(R.id.cellAdvRelative) != null){
                cellAdLayout = (RelativeLayout) findViewById(R.id.cellAdvRelative);
                cellAdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cell ad is hidden after it opens and stays hidden until a later
                        // refreshAds shows it again.
                        openAdDetails(currentAdId);
                        cellAdLayout.setVisibility(View.GONE);
                    }
                });
                advPicture = (ImageView) findViewById(R.id.advPicture);
                advBackground = (ImageView) findViewById(R.id.advBackground);
                advTitle = (TextView) findViewById(R.id.advTitle);
			}
			
			if(findViewById(R.id.appAdsFrame) != null && findViewById(R.id.adsFrameImageView) != null){
				frameLayout = (LinearLayout) findViewById(R.id.appAdsFrame);
				frameImage = (ImageView) findViewById(R.id.adsFrameImageView);
				frameImage.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	openAdDetails(currentAdId);
		            }
		        });
			}
					
		}
	}
	
	/**
	 * Shows a single marker ad in the cell layout when preferSingleAd is set and marked ads exist;
	 * otherwise it shows a banner ad plus the frame ad. A null or empty weighted pick returns
	 * early and leaves the views unchanged; in banner mode that return also skips the frame
	 * update.
	 */
	public final void refreshAds() {
		
		if (preferSingleAd && !AdsManager.markedAds.isEmpty()) {
			//show at most a single marker ad from the marked ads
			if (cellAdLayout != null) { //holder view for this ad exists, at least..
        		
	            currentAdId = AdsManager.getInstance().pickWeightedAdId(AdsManager.markedAds); //weighted ad selection
	                	            
				if (currentAdId == null || currentAdId.isEmpty())
	            	return;

				// A missing drawable leaves the previous ad on screen, even though currentAdId
				// already holds the new pick.
				Drawable currentDrawable = AppData.getInstance().getBannerAdById(currentAdId);

	            if(currentDrawable != null) {
	            	
	            	if (bannerLayout != null)
	            		bannerLayout.setVisibility(View.GONE); //hide so we don't have blank banner in bottom of screen
	            	
	            	// The picture is the ad bitmap clipped to a quadrilateral whose bottom-right
	            	// corner is pulled in by a sixth of the width. For width 600 and height 200
	            	// the corners are (0,0), (600,0), (500,200) and (0,200).
	            	Bitmap bmInput = ((BitmapDrawable) currentDrawable).getBitmap();
	            	ImageView adPicEdit = advPicture;
	                Bitmap bmOutput = Bitmap.createBitmap(bmInput.getWidth(), bmInput.getHeight(), Bitmap.Config.ARGB_8888);
	                Canvas canvas = new Canvas(bmOutput);
	                
	                final Paint paint = new Paint();
	                int width = bmInput.getWidth();
	                int height = bmInput.getHeight();
	                Rect r = new Rect(0,0,width,height);
	             
	                Point p = new Point(0, 0); 
	                Point p1 = new Point(width, 0);
	                Point p2 = new Point(width-width/6, height);
	                Point p3 = new Point(0, height);
	                Path path = new Path();
	                path.moveTo(p.x, p.y);
	                path.lineTo(p1.x, p1.y);
	                path.lineTo(p2.x, p2.y);
	                path.lineTo(p3.x, p3.y);
	                path.lineTo(p.x, p.y);
	                path.close();
	                

	         
	                // The canvas is cleared to transparent and the path is filled opaque. SRC_IN
	                // then keeps bitmap pixels only where the path left alpha, so the fill colour
	                // supplies only the shape.
	                canvas.drawARGB(0, 0, 0, 0);
	                paint.setColor(Color.parseColor("#BAB399"));
	                canvas.drawPath(path, paint);
	            
	                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	                canvas.drawBitmap(bmInput, r, r, paint);

	                BitmapDrawable draw = new BitmapDrawable(bmOutput);	          
	                adPicEdit.setImageDrawable(draw);
                
					advBackground.setImageDrawable(currentDrawable);
					cellAdLayout.setVisibility(View.VISIBLE);	
					AdsBanner ad = AdsManager.getInstance().findAdById(currentAdId);
					advTitle.setText(ad.name);
	            }
			}
		} else {
			if (bannerImage != null) {
				AdsManager manager = AdsManager.getInstance();
				//collect the banner ads
				ArrayList<AdsBanner> bannerAds = new ArrayList<>();
				// Only ads of type "BNR" are candidates; ads with a null type are skipped.
				for (AdsBanner ad : AdsManager.ads) {
					String type = ad.type;
					if (type != null && type.equals("BNR"))
						bannerAds.add(ad);
				}
			    currentAdId = manager.pickWeightedAdId(bannerAds); //weighted ad selection
				if (currentAdId == null || currentAdId.isEmpty())
		        	return;
				    	Drawable currentDrawable = AppData.getInstance().getBannerAdById(currentAdId);

		        
		    	if (currentDrawable != null) {
		    		bannerImage.setVisibility(View.VISIBLE);

		        	if (cellAdLayout != null)
		        		cellAdLayout.setVisibility(View.GONE); //hide so we don't have blank banner in bottom of screen
		            
		            bannerImage.setImageDrawable(currentDrawable);		
					// onStart binds bannerLayout together with bannerImage, and onCreate hides it,
					// so it appears only once a banner drawable is found.
					bannerLayout.setVisibility(View.VISIBLE);	
		        }
			}
			
			// The frame reuses currentAdId, which comes either from the banner pick just made or,
			// when there is no banner view, from an earlier pick.
			if (frameImage != null) {
				Drawable currentDrawable = AppData.getInstance().getFrameAdById(currentAdId, frameImage);
				frameImage.setImageDrawable(currentDrawable);
				frameLayout.setVisibility(View.VISIBLE);
			}
		}					
	}
	
	//if the frame ad is visible, add its shown time to its statistic and save it
	public final void recordAdView() {
		
		// Total time grows by now minus the last shown time; for example, last shown at 1000 ms
		// and now 6000 ms adds 5000 ms. The statistic is saved to the user cache and then dropped
		// from the in-memory list.
		if (frameImage != null && frameImage.getVisibility() == View.VISIBLE) {
			AdvertisementStatistic stat = AdsManager.getInstance().getOrCreateStatistic(currentAdId);
			stat.setDate(new Date().getTime());
			stat.addTotalAdTime(stat.getDate() - stat.getLastTimeAdShown());
			UserCacheDb.getInstance(AGApplication.appContext).saveAdStatistic(stat);	
			AdsManager.statistics.remove(stat);
		}	
	}
	
	@Override
	public void onBackPressed() {
		leftByBack = true;
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//hide ads banner by default
		try {
			// The banner starts hidden and refreshAds shows it only when a banner drawable is
			// available; lookup errors are ignored so creation goes on.
			if(findViewById(R.id.appAdsBanner) != null)
				findViewById(R.id.appAdsBanner).setVisibility(View.GONE);
		}catch(Exception e) {
			//ignore and continue
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending tick stops the self-rescheduling loop from touching this activity
		// after it is destroyed.
		refreshHandler.removeCallbacks(refreshTask);
	}

	@Override
	public void onPause() {
		
		// Pending ticks keep firing but skip recording and refreshing until onResume.
		paused = true;
		
		if (intentAdId != null) {
			//record the shown ad, flagged when it did not leave by back
			AdsManager.getInstance().recordAdShown(intentAdId, !leftByBack);
		}
		
		// Unlike onResume, this partner statistic also needs a current destination.
		if (poiId != null && AppData.getInstance().getDestination() != null) {
			PoiItem poi = AppData.getInstance().getPoiById(poiId);

			//we only care about partner creative if it has partnerId set
			if(intentAdId == null && poi != null && poi.getPartnerId() != null && !poi.getPartnerId().isEmpty()) {

			    String partnerId = poi.getPartnerId();
			    AdsManager.getInstance().recordAdShown(poiId + partnerId, !leftByBack);
		    }
		}

		if (autoRefresh)
			recordAdView();
		
		super.onPause();
	}
	
}
