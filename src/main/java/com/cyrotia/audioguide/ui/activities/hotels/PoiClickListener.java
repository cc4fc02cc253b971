/*
 * Click handler whose kind picks the action: kind 0 opens hotel services on the hotel-and-city
 * activity; any other kind opens a slide show of the POI business activity's images, starting at
 * the index held in the clicked view's tag.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.SlideShowActivity;

public final class PoiClickListener implements View.OnClickListener
{
	public final AGActionBarActivity activity;
	public final int kind;

	public PoiClickListener(final AGActionBarActivity activity, final int kind)
	{
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		switch (kind)
		{
			// Kind 0 needs the activity to be a HotelInfoHotelAndCityEnterActivity, or the cast
			// throws.
			case 0:
				((HotelInfoHotelAndCityEnterActivity) activity).goToHotelServicesActivity(v);
				return;
			default:
				// Every other kind needs a HotelInfoPOIBusinessActivity.
				final HotelInfoPOIBusinessActivity poiBusinessActivity = (HotelInfoPOIBusinessActivity) activity;
				// The POI id and the view tag are joined with a colon and split again below, e.g.
				// id 42 and tag 3 give "42:3", so poiID is 42 and imageIndex 3.
				String whichTagPlusNr = poiBusinessActivity.poi.getId() + ":" + v.getTag();
				final String poiName = poiBusinessActivity.poi.getTitle();

				String poiID = null;
				int imageIndex = 0;

				if ((whichTagPlusNr != null) && !whichTagPlusNr.isEmpty())
				{
					final String[] buffer = whichTagPlusNr.split(":");

					if (buffer.length >= 2)
					{
						poiID = buffer[0];
						final String tmp = buffer[1];
						try
						{
							// A tag that is not a number leaves the index at 0, so the slide show
							// starts at the first image.
							imageIndex = Integer.parseInt(tmp);
						} catch (NumberFormatException e)
						{}
						final Intent intent = new Intent(poiBusinessActivity, SlideShowActivity.class);
						intent.putExtra("KEY_IMAGEINDEX", imageIndex);
						intent.putExtra("KEY_POI_ID", poiID); // id of the POI
						intent.putExtra("title", poiName);
						poiBusinessActivity.startActivityForResult(intent, 0);
					}
				}
			
		}

	}
}
