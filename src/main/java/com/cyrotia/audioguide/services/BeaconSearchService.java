/*
 * Ranges nearby beacons with the AltBeacon library and turns each scan into app events.
 * onStartCommand or onBind registers the beacon parsers and binds; the connect callback then
 * starts ranging every beacon and registers this class as range notifier, so
 * didRangeBeaconsInRegion runs once per scan. Each scan updates the distances in
 * BeaconServiceController.metadata. It compares the beacons within 2 of distance against AppData's
 * previous set, keeps lost beacons listed for 30 scans, and opens a detail or grid screen for new
 * ones. It also mutes repeat windows per beacon for AppData's beacon interval. All tracking state
 * lives in static fields.
 */
package com.cyrotia.audioguide.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.poi.PoiItem;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.GlobalSearchHelper;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.BeaconActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoBeaconItemsGridActivity;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import app.settings.AppPreferences;
import app.imageloader.BitmapDecoder;
import beacon.ActivityCallback;
import beacon.BeaconServiceController;

public class BeaconSearchService extends Service implements BeaconConsumer, RangeNotifier
{
	/**
	 * Null identifiers make this region match every beacon.
	 */
	public static Region allBeaconsRegion = new Region("all-beacons-region", null, null, null);
	public static BeaconManager beaconManager;

	public BeaconSearchService()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(!bluetoothAdapter.isEnabled()) 
		{
			bluetoothAdapter.enable();
			// Records that this service, not the user, switched Bluetooth on.
			AppPreferences.instance.setString("bluetoothOnByService", "true");
		}
		
		startBeaconScanning();
		return super.onStartCommand(intent, flags, startId);
	}

	public void startBeaconScanning()
	{
		// Two layouts are registered so beacons matching either one are decoded.
		beaconManager = BeaconManager.getInstanceForApplication(this.getApplicationContext());
		beaconManager.getBeaconParsers().add(new BeaconParser().
		        setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
		beaconManager.getBeaconParsers().add(new BeaconParser()
	            .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		// Binding is asynchronous; ranging starts only once onBeaconServiceConnect is called.
		beaconManager.bind(this);
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		startBeaconScanning();
		
		return null;
	}

	@Override
	public void onBeaconServiceConnect()
	{
		try
		{
			// Clearing the stored distances makes every beacon in the first scan after connecting
			// count as new and be notified.
			BeaconServiceController.metadata.clear();
			beaconManager.startRangingBeaconsInRegion(allBeaconsRegion);
		}
		catch (Exception e)
		{
			Log.d("BeaconSearchService", "onBeaconServiceConnect: " + e);
		}

		// Runs even if starting to range threw above.
		beaconManager.addRangeNotifier(this);
	}

	@Override
	public void unbindService(ServiceConnection connection)
	{
		super.unbindService(connection);
	}

	//missing beacon id -> remaining countdown
	public static HashMap missingCountdowns = new HashMap();
	//beacon id -> time its notification was shown
	public static HashMap sedatedItemTimes = new HashMap();
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
	{
		// Collects a log line for each beacon within range, plus any error; it is posted at the
		// end only when non-empty.
		HashMap hash = new HashMap();
		
		try
		{
			// beacons within range in this scan
			HashSet currentBeaconIds = new HashSet();
			
			for(Beacon beacon : beacons)
			{
				// Each identifier falls back to "none" when reading it throws, so a beacon with
				// only id1 "x" gets the address "x_none_none".
				String beaconId1 = "none";
				try
				{
					beaconId1 = beacon.getId1().toString();
				}
				catch (Exception ex){}
				
				String beaconId2 = "none";
				try
				{
					beaconId2 = beacon.getId2().toString();
				}
				catch (Exception ex){}
				
				String beaconId3 = "none";
				try
				{
					beaconId3 = beacon.getId3().toString();
				}
				catch (Exception ex){}
				
				
				String address = beaconId1 + "_" + beaconId2 + "_" + beaconId3;
				double distance = beacon.getDistance();
				
				// store and notify only new beacons or distance changes of at least 0.5
				if(!BeaconServiceController.metadata.containsKey(address))
				{
					BeaconServiceController.metadata.put(address, distance);
					BeaconServiceController.notifyBeaconUpdate(address, distance);
				}
				else
				{
					// Compared with the last notified value, not the previous scan. For example,
					// stored 1.2 and new 1.6 gives 0.4, so nothing changes; a later 1.8 gives 0.6,
					// which is stored and notified.
					double diff = Math.abs((Double)BeaconServiceController.metadata.get(address) - distance);
					if(diff >= 0.5)
					{
						BeaconServiceController.metadata.put(address, distance);
						BeaconServiceController.notifyBeaconUpdate(address, distance);
					}
				}
				
				String log = "Address: " + address + " id1: " + beaconId1 + " id2: " + beaconId2 + " id3: " + beaconId3; 
				
				// Only beacons at distance 2 or less count as present. A beacon moving from 1.5 to
				// 3 still updates metadata but drops out of currentBeaconIds, which starts its
				// loss countdown.
				if(distance <= 2)
				{
					if(address != null)
					{
						// Being within range again cancels any running loss countdown.
						currentBeaconIds.add(address);
					
						//redetected
						missingCountdowns.remove(address);
					}
					
					Log.d("BeaconSearchService", "Beacon found: " + address);
					hash.put("Beacon found: " + address, log); 
				}
			}
			
			//newly detected, not yet stored
			HashSet addMap = new HashSet(currentBeaconIds);
			// With current {A,B} and previous {B,C}, addMap is {A} and removeMap is {C}.
			addMap.removeAll(AppData.getInstance().getPreviousBeaconIds());
			
			//previously present, now missing
			HashSet removeMap = new HashSet(AppData.getInstance().getPreviousBeaconIds());
			removeMap.removeAll(currentBeaconIds);
			
			Log.e("BeaconSearchService", "currentBeaconIds: " + "\n" + BitmapDecoder.listToString(new ArrayList<String>(currentBeaconIds)));
			Log.e("BeaconSearchService", "peviousBeaconIds: " + "\n" + BitmapDecoder.listToString(new ArrayList<String>(AppData.getInstance().getPreviousBeaconIds())));
			Log.e("BeaconSearchService", "addedNotifications: "  + "\n" + BitmapDecoder.listToString(new ArrayList<String>(addMap)));
			Log.e("BeaconSearchService", "removedNotifications: " + "\n" + BitmapDecoder.listToString(new ArrayList<String>(removeMap)));
			
			//decrement all countdowns, drop the beacons whose countdown reached 0
			for(String id : new ArrayList<String>(missingCountdowns.keySet()))
			{
				// Each scan lowers every countdown by one. At 0 the beacon leaves beaconNames and
				// each non-null listener gets onBeaconLost.
				missingCountdowns.put(id, (Integer)missingCountdowns.get(id) - 1);
				if((Integer)missingCountdowns.get(id) <= 0)
				{
					missingCountdowns.remove(id);
					
					BeaconServiceController.beaconNames.remove(id);
					
					for(ActivityCallback callback : (ArrayList<ActivityCallback>)BeaconServiceController.listeners)
					{
						if(callback != null)
							callback.onBeaconLost();
					}
				}
			}
			
			Log.e("BeaconSearchService", "removeMap: " + "\n" + BitmapDecoder.listToString(new ArrayList<String>(missingCountdowns.keySet())));
			
			for(String id : (HashSet<String>)addMap)
			{
				//show notification and inhibit further ones for this beacon during the beacon interval
				if(AppPreferences.instance.getStringPreference("beacon_notification_type").equals("window") &&
						!AppData.getInstance().isBeaconsGridActivityRunning() &&
						!AppData.getInstance().isBeaconsChildActive() &&
						!AppData.getInstance().isSingleBeaconActivityRunning() &&
						!sedatedItemTimes.containsKey(id))
				{
					// Muting starts here even if no screen opens below because the beacon maps to
					// no items.
					sedatedItemTimes.put(id, System.currentTimeMillis());
					// The detail screen opens only when exactly one beacon is within range and it
					// maps to exactly one item. Two new beacons in one scan open the grid, even if
					// each maps to one item.
					if(currentBeaconIds.size() == 1 && AppData.getInstance().getItemIdsFromBeacon(id) != null && AppData.getInstance().getItemIdsFromBeacon(id).size() == 1)
					{
						openBeaconItemActivity(id);
					}
					else if(AppData.getInstance().getItemIdsFromBeacon(id) != null && !AppData.getInstance().getItemIdsFromBeacon(id).isEmpty())
						openBeaconsGridActivity();
				}
				
				// Listeners get onBeaconFound for every newly added beacon, whether or not a
				// window was shown.
				for(ActivityCallback callback : (ArrayList<ActivityCallback>)BeaconServiceController.listeners)
				{
					if(callback != null)
						callback.onBeaconFound();
				}
			}
			
			Log.d("BeaconSearchService", "SedationIDs:" + "\n" + BitmapDecoder.listToString(new ArrayList<String>(sedatedItemTimes.keySet())));
			
			ArrayList activeSetBeaconIds = new ArrayList(sedatedItemTimes.keySet());
			long now = System.currentTimeMillis();
			// Mutes expire only while no beacon screen is running. The interval is in seconds, so
			// 60 gives 60000 ms.
			if(!AppData.getInstance().isBeaconsGridActivityRunning() &&
					!AppData.getInstance().isBeaconsChildActive() &&
					!AppData.getInstance().isSingleBeaconActivityRunning())
			{
				for(String id : (ArrayList<String>)activeSetBeaconIds)
				{
					long interval = now - (Long)sedatedItemTimes.get(id);
					if(interval >= AppData.getInstance().getBeaconInterval() * 1000)
					{
						sedatedItemTimes.remove(id);
						Log.d("BeaconSearchService", "Sedation stopped for item:" + "\n" + id + "Inerval: " + interval);
					}
				}
			}
			
			// Set after the decrement loop, so the first decrement happens on the next scan and
			// the beacon is lost on the 30th scan after it went missing.
			for(String removableHash : (HashSet<String>)removeMap)
			{
				//keep a missing beacon for 30 more ranging results
				missingCountdowns.put(removableHash, 30);
			}
			
			// A beacon in countdown is absent from this set, so later scans do not put it back in
			// removeMap. If it returns within range, it shows up in addMap again.
			AppData.getInstance().setPreviousBeaconIds(new HashSet(currentBeaconIds));
			
			// beaconNames lists the beacons within range plus those still counting down.
			ArrayList<String> final1 = new ArrayList<String>(currentBeaconIds);
			final1.addAll(missingCountdowns.keySet());
			BeaconServiceController.beaconNames = final1;
		}
		catch(Exception ex)
		{
			// State changed before the exception is kept; the error is also posted with the
			// collected lines.
			Log.d("BeaconSearchService", "didRangeBeaconsInRegion: " + ex);
			hash.put("Error", ex.toString());
		}
		
		if(!hash.isEmpty())
			AGActionBarActivity.postJson(hash);
	}
	
	/**
	 * Opens the item for the first id mapped to the beacon. A node found in the local databases is
	 * passed as "nodeId" with its name; otherwise a POI with that id is passed as "poiId" with its
	 * title. If neither is found, nothing starts.
	 */
	public static void openBeaconItemActivity(String beaconId)
	{
		if(beaconId == null)
			return;
		
		if(AppData.getInstance().getItemIdsFromBeacon(beaconId) == null || AppData.getInstance().getItemIdsFromBeacon(beaconId).isEmpty())
			return;
		
		String originalId = (String) AppData.getInstance().getItemIdsFromBeacon(beaconId).get(0);
		
		if(originalId == null)
			return;
		
		ILabelledImage item = GlobalSearchHelper.searchInLocalDbsById(originalId);
		String type = "";
		boolean isNode = item instanceof NodeDocWrapper;
		NodeDocWrapper searchEntry = isNode ? (NodeDocWrapper)item : null;
		PoiItem poiItem = null;
		String activityTitle = "";
		if(searchEntry != null)
		{
			type = "nodeId";
			activityTitle = searchEntry.getName();
		}
		else
		{
			poiItem = AppData.getInstance().getPoiById(originalId);
					
			if(poiItem != null)
			{
				type = "poiId";
				activityTitle = poiItem.getTitle();
			}
		}
		
		if(searchEntry == null && poiItem == null)
			return;
		
		Bundle extras = new Bundle();
		
		Intent i = new Intent(AGApplication.appContext, BeaconActivity.class);
		
		extras.putString(type, originalId);
		extras.putString("activityTitle", activityTitle);
		
		i.putExtras(extras);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is required when starting from the application context. SINGLE_TOP with
		// CLEAR_TOP reuses a running instance instead of stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AGApplication.appContext.startActivity(i);
	}
	
	public static void openBeaconsGridActivity()
	{
		Intent i = new Intent(AGApplication.appContext, HotelInfoBeaconItemsGridActivity.class);
		
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AGApplication.appContext.startActivity(i);
		
		// Set right after starting, so later scans neither open windows nor expire mutes until the
		// flag is cleared.
		AppData.getInstance().setBeaconsGridActivityRunning(true);
	}
}
