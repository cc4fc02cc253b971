/*
 * Loads a prebuilt foot-routing graph in the background from the activity's maps folder, at
 * areaName plus "_13-gh", and stores the loaded GraphHopper instance on the activity. Afterwards
 * it shows either the error text or a hint to long-press for the route ends, and it clears
 * graphLoading in both cases. No path is produced: the result is always null.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Path;

import com.graphhopper.GraphHopper;
import com.graphhopper.config.Profile;
import com.cyrotia.audioguide.data.graphhopper.GraphHopperHelper;
import com.cyrotia.audioguide.data.graphhopper.GHAsyncTask;

import java.io.File;

public final class GraphLoadTask extends GHAsyncTask<Void, Void, Path> {
   public final HotelInfoGraphHopperActivity activity;

   public GraphLoadTask(HotelInfoGraphHopperActivity activity) {
      this.activity = activity;
   }

   @Override
   public final Path saveDoInBackground(Void... params) throws Exception {
      GraphHopper hopper = new GraphHopper();
      hopper.setGraphHopperLocation(new File(activity.mapsFolder, activity.areaName).getAbsolutePath() + "_13-gh");
      hopper.setProfiles(new Profile(GraphHopperHelper.PROFILE).setVehicle("foot"));
      hopper.load();
      hopper.getBaseGraph().toString();
      hopper.getBaseGraph().getNodes();
      // Assigned only after load returns, so a load that throws leaves the activity's previous
      // hopper in place.
      activity.hopper = hopper;
      return null;
   }

   @Override
   public final void onPostExecute(Path result) {
      String message;
      if (hasError()) {
         message = new StringBuilder("An error happened while creating graph:").append(getErrorMessage())
               .toString();
      } else {
         message = "Finished loading graph. Long press to define where to start and end the route.";
      }
      activity.showMessage(message);
      activity.graphLoading = false;
   }
}
