/*
 * Android service that, while started, holds the AppData singleton and logs when its destination
 * or container is missing. It stops itself on the "stop_foreground_appd" action, when the app's
 * task is removed, or when it is destroyed.
 */
package com.cyrotia.audioguide.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyrotia.audioguide.data.AppData;

import logging.Logger2;

public class AppDataService extends Service
{
	public AppData appData = null;
	
	@Override
	public IBinder onBind( final Intent intent )
	{
		throw new UnsupportedOperationException( "Not yet implemented" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Android restarts a sticky service with a null intent, and that case is treated as a
		// start.
		String action = intent == null ? "start_foreground_appd" : intent.getAction();
		if(action.equals("start_foreground_appd")) 
		{
			// Only the first start fetches the singleton; later starts keep the existing
			// reference.
			if(appData == null) 
			{
				appData = AppData.getInstance();
				if(appData != null) 
				{
					if(appData.getDestination() == null) 
						Logger2.log(AppDataService.class.getSimpleName(), "APPDATA DESTINATION IS NULL !!!!!!!!!!!");
					
					if(appData.getContainer() == null) 
						Logger2.log(AppDataService.class.getSimpleName(), "APPDATA CONTAINER IS NULL !!!!!!!!!!!");
				}
			}
		}
		else
		{
			Logger2.log(AppDataService.class.getSimpleName(), "NOT A START !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			if(action.equals("stop_foreground_appd")) stopSelfForeground();
		}
		
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return Service.START_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) 
    {
    	super.onTaskRemoved(rootIntent);
    	stopSelfForeground();
    }
    
    @Override
    public void onDestroy() 
    {
    	stopSelfForeground();
    	super.onDestroy();
    }
	
	@Override
	public boolean stopService(Intent name)
	{
		// Drops the AppData reference before delegating.
		appData = null;
		return super.stopService(name);
	}	
	
	public void stopSelfForeground()
	{
		// true removes the foreground notification before the service stops itself.
		stopForeground(true);
		stopSelf();
	}
}
