/*
 * Runs the self-protection checks when an alarm broadcast arrives, at most once every three
 * minutes. The checks cover pill reminders by time of day, five checkbox reminders and a proximity
 * alarm built from stored Bluetooth contacts. Each reminder that fires posts a notification and
 * writes a "reminder" record to PushHistoryDB. Settings are read from the same database by key and
 * turned into values by index lookups in the option arrays of HotelInfoSelfProtectionActivity.
 * onReceive also starts monitorTask, a 10-second handler loop that cycles BluetoothContactScanner
 * while the alarm is on, Bluetooth is enabled and the hour is inside the allowed window. All state
 * lives in static fields shared by the receiver and the loop, the checks expect onReceive to have
 * set historyDb first, and every pass that isn't throttled ends with
 * AGApplication.scheduleHealthAlarm(true).
 */
package com.cyrotia.audioguide.services;

import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoSelfProtectionActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger2;

import bluetooth.BluetoothContactScanner;

import app.imageloader.BitmapDecoder;

/**
 * Every field and method is static, so the database handle, notification manager, scanner and
 * counters persist between broadcasts for the life of the process and are shared with monitorTask.
 * The handler is created at class initialization and binds to the looper of whichever thread first
 * initializes the class.
 */
public class HealthAlarmReceiver3 extends BroadcastReceiver {
    /** Kad je to zadnje vreme alarma */
	public static long lastReceiveTime = 0;	
	/** handler za interni tajmer */
	public static Handler handler = new Handler();
	/** da li je monitoring vec pokrenut */
	public static boolean monitoring = false;		
	/** Broj sekundi cekanja do sledeceg prolaza monitoringa */
	private static final int WAIT_TIME_SECONDS = 10;
	/** Pristup bazi */
	public static PushHistoryDB historyDb = null;
	/** pristup sistemu za notifikacije */
	public static NotificationManager notificationManager = null;
	
	/** Monitoring koji se ponavlja svakih WAIT_TIME_SECONDS sekundi dok je aktivan **/
	public static Runnable monitorTask = new Runnable() {
          // Each run is one 10-second tick. While monitoring is true it manages the scanner and
          // reposts itself at the end. Once monitoring is false it clears the counter, stops and
          // drops the scanner, and returns without reposting, which ends the loop until onReceive
          // starts it again.
          @Override
          @TargetApi(21)
          public final void run() {
        	  // The flag may have been cleared near the end of the previous run, so the actual
        	  // shutdown happens here, one tick after monitoring was turned off.
        	  if (!monitoring) {
        		  tickCount = 0;
        		  // zaustavi skeniranje
      			  if (alarmPlayer != null) {
    				  alarmPlayer.stopScan();
    				  alarmPlayer = null;
      			  }
      			  return;
        	  }
        	  // provera da li je BT ukljucen i upaljen je alarm
        	  SelfProtectionData d = historyDb.getSelfProtectionData("item1");
        	  // Scanning only happens when the "item1" record's first parameter is exactly "on". A
        	  // missing record or any other value takes the else branch, which tears the scanner
        	  // down.
        	  if (d != null && d.getParam1().equals("on")) {
        		  // Da li je BT ukljucen
        		  BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                  if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
              		  // BT je ukljucen - treba da se skenira
          			  if (alarmPlayer == null) {
          				  // The scanner is created lazily and reused across ticks. Setting it back
          				  // to null in the stop paths forces a fresh instance the next time
          				  // scanning resumes.
          				  alarmPlayer = new BluetoothContactScanner();          				  
          			  }
          			  // startuj BT skeniranje u petom prolazu
            		  if (tickCount == 4) {
              			  // One cycle traced: runs with tickCount 0 to 3 only count up, at 4 the
              			  // scan starts, 5 and 6 count on, and at 7 the scan stops and the counter
              			  // returns to 0. That is eight runs, or 80 seconds per cycle, with the
              			  // scan active for roughly the last 30 seconds.
              			  alarmPlayer.startScan();	  
            		  }
            		  if (tickCount >= 7) {
              			  // zaustavi skeniranje i kreni brojanje ispocetka
              			  alarmPlayer.stopScan();
            			  // Resetting here instead of incrementing keeps tickCount within 0..7
            			  // while Bluetooth stays enabled.
            			  tickCount = 0;
            		  }else {
            			  // uvecaj broj za 1
            			  tickCount++;
            		  }
                  }else {
            		  // BT je ugasen - treba da se ugasi postojece skeniranje
                      tickCount = 0;
            		  // Turning Bluetooth off mid-cycle stops the scan and resets the counter.
            		  // After Bluetooth is re-enabled, the next cycle waits the full four ticks
            		  // before scanning again.
            		  if (alarmPlayer != null) {
        				  alarmPlayer.stopScan();
        				  alarmPlayer = null;    					  
            		  }        		  
                  }
        	  }else {
        		  // Alarm je iskljucen - ne treba da se skenira
                   tickCount = 0;
        		  // zaustavi skeniranje
      			  if (alarmPlayer != null) {
    				  alarmPlayer.stopScan();
    				  alarmPlayer = null;    				  
      			  }        		  
        	  }
			  // Clearing the flag doesn't end this run. The repost below still happens, and the
			  // next run performs the shutdown at the top.
			  if (!AGApplication.isMonitoringEnabled()) {			
				  monitoring = false;
			  }
			  // uzmi dozvoljene sate (podrazumevane ako korisnik nije menjao)
		      int startYear = HotelInfoSelfProtectionActivity.morningHourOptions[0];
		      // The window defaults to morningHourOptions[0] and eveningHourOptions[2], replaced
		      // by the indexes stored under "item3_det1" and "item3_det2". The stored first
		      // parameter must parse as an int and be a valid index into the array, otherwise
		      // parseInt or the array access throws.
		      int startDag = HotelInfoSelfProtectionActivity.eveningHourOptions[2];
			  SelfProtectionData startDat = historyDb.getSelfProtectionData("item3_det1");
			  SelfProtectionData nextDat = historyDb.getSelfProtectionData("item3_det2");
			  if (startDat != null) {
			      startYear = HotelInfoSelfProtectionActivity.morningHourOptions[Integer.parseInt(startDat.getParam1())];				  
			  }			  
			  if (nextDat != null) {
				  startDag = HotelInfoSelfProtectionActivity.eveningHourOptions[Integer.parseInt(nextDat.getParam1())];				  
			  }
			  // Da li je sada u zabranjenom vremenu?
			  Date currTime = new Date();
			  Calendar cal = Calendar.getInstance();
			  cal.setTime(currTime);
			  int hour = cal.get(Calendar.HOUR_OF_DAY);
			  // Outside the window the loop winds down. With a window of 8 and 22, for example,
			  // hours 22 to 23 and 0 to 7 clear the flag, while 21:59 keeps it. Unlike the checks
			  // below, there is no four-minute grace after the evening hour.
			  if (hour >= startDag || hour < startYear) {
				  monitoring = false;				  
			  }
			  // zakazi sledeci prolaz
	          handler.postDelayed(this, WAIT_TIME_SECONDS * 1000);                        
          } // run          
      }; // task
      
	/** Brojac prolaza monitoringa **/
	public static int tickCount = 0;
	/** Bluetooth skener kontakata */
	public static BluetoothContactScanner alarmPlayer = null;
      
	/**
	 * Okida jedan od podsetnika i pamti ga u bazi za kasniju proveru
	 * @param detalji		- oznaka podsetnika u bazi, npr. checkbox2_1
	 * @param index			- redni broj poruke (1-5)
	 */
	@TargetApi(21)
	public static void showReminder(String detalji, int index) {
        // Any failure is caught and logged at the end, so no notification is shown and nothing is
        // stored. That includes an index outside 1..5, which makes the array lookup throw.
        try {
			// Slots 0..3 hold the fixed texts for indexes 1..4. Slot 4, used for index 5, starts
			// empty and is replaced by the user's text from "item2_det5_text" when that record and
			// its first parameter exist.
			String reminderi[] = new String[] {AGApplication.instance.getResources().getString(R.string.reminder_text_1), AGApplication.instance.getResources().getString(R.string.reminder_text_2), AGApplication.instance.getResources().getString(R.string.reminder_text_3),
					 							AGApplication.instance.getResources().getString(R.string.reminder_text_4),
					 							""};
			// korisnicki tekst poruke iz baze
			SelfProtectionData pdata = historyDb.getSelfProtectionData("item2_det5_text");
			if (pdata != null && pdata.getParam1() != null) {
				reminderi[4] = pdata.getParam1();				
			}
        	 
        	// Before Android 8 the channel id passed to the builder has no effect. From Android 8
        	// on, the "my_channel_id_2" channel is created on each call, and creating a channel
        	// that already exists doesn't add a second one.
        	String NOTIFICATION_CHANNEL_ID = "notify_002";
        	// (Re)Take/Create system notification
        	if (notificationManager == null) {
     		   // The manager is cached in the static field and shared by all three notification
     		   // paths in this class.
     		   notificationManager = (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);        		
        	}
        	// android >= 8 (OREO) i dalje
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          	  	NOTIFICATION_CHANNEL_ID = "my_channel_id_2";
          	  	NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Self protection alarm", NotificationManager.IMPORTANCE_HIGH );            	  	
          	  	notificationManager.createNotificationChannel(notificationChannel);            	  	
          	}

        	 Builder notBuilder = new Builder(AGApplication.instance, NOTIFICATION_CHANNEL_ID);
        	 
        	  Intent contentIntent = null;
        	  // While the app is running, a tap reopens the self-protection screen with
        	  // FLAG_ACTIVITY_CLEAR_TOP. Otherwise it opens the start page with the boolean extra
        	  // "wasSelfProtectionWarningArrived" set to true.
        	  if (AGApplication.isAppRunning) {
        		  contentIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
        		  contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // otvori je na vrhu steka
        	  }else {
        		  contentIntent = new Intent(AGApplication.instance, HotelInfoStartPageActivity.class);
        		  // oznaka da se dolazi iz notifikacije
        		  Bundle bundle = new Bundle();
        		  bundle.putBoolean("wasSelfProtectionWarningArrived", true);
        		  contentIntent.putExtras(bundle);
        	  }
        	  // Every notification path here uses request code 0. With FLAG_UPDATE_CURRENT, a
        	  // matching existing PendingIntent has its extras replaced by the new ones, and
        	  // FLAG_ONE_SHOT allows it to be sent only once.
        	  PendingIntent resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);  
        	 // preuzmi poruku
        	 String poruka = reminderi[index - 1];
         
        	 final String ticker = "Reminder";
        	 Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	 BigTextStyle notiStyle = new BigTextStyle();
        	 notiStyle.bigText(poruka);
        	 notiStyle.setBigContentTitle("Reminder");
        	 notiStyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));
        	 notBuilder.setDefaults(Notification.DEFAULT_ALL);
        	 notBuilder.setContentIntent(resultPendingIntent);
        	 notBuilder.setSmallIcon(R.drawable.check_mark_48);
        	 notBuilder.setContentTitle(ticker);
        	 notBuilder.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
        	 // Defaults and priority govern how the notification alerts before Android 8; from
        	 // Android 8 on, the channel's IMPORTANCE_HIGH governs instead.
        	 notBuilder.setPriority(Notification.PRIORITY_MAX);
        	 notBuilder.setCategory(Notification.CATEGORY_SERVICE);
        	 notBuilder.setStyle(notiStyle);
        	 notBuilder.setSound(defaultSoundUri);
        	 notBuilder.setAutoCancel(true);
     	   // Because the id is fixed, a new reminder from this method replaces one that is still
     	   // showing rather than stacking beside it.
     	   final int NOTIFICATION_ID = 5468;
     	  notificationManager.notify(NOTIFICATION_ID, notBuilder.build());    	  
     	 // SPREMI U BAZU 
     	 SelfProtectionData data = new SelfProtectionData();
     	 // The stored record marks this firing: param3 holds the time to the minute, param5 holds
     	 // "reminder" and param6 holds the tag passed in. That tag is the same "checkbox2_N"
     	 // string that getLastReminderDate later passes to getLastReminder.
     	 Date currTime = new Date();
     	 data.setId(BitmapDecoder.generateId());
     	 // The minute-precision pattern matches the one used to parse these timestamps back in
     	 // checkProximityAlarm and getLastReminderDate.
     	 SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
     	 String formatedDate1 = sdf1.format(currTime);
     	 data.setParam3(formatedDate1);
     	 data.setParam5("reminder");
     	 // specificna oznaka notifikacije
     	 data.setParam6(detalji);     	 
     	 historyDb.insertOrUpdateSelfProtectionItem(data);
        historyDb.insertOrUpdateEventNotification(); 				
		}catch (Exception e) {
			Logger2.error(LOGTAG, "Exception!!!", e);
        }     
	}
	
	/** Oznaka za log */
	private static final String LOGTAG = "HealthAlarmReceiver3";
	
	/** trazi podatke o vremenu i radi provere za proximity alarm
	 * @param proximityData			- podaci o proximity alarmu sa vremenom, snimljeni u bazi
	 */
	public static void checkProximityAlarm(SelfProtectionData proximityData) {
		// uzmi dozvoljene sate (podrazumevane ako korisnik nije menjao)
	      int startYear = HotelInfoSelfProtectionActivity.morningHourOptions[0];
	      // Works only inside the allowed hours and decides whether recent Bluetooth contacts
	      // justify a proximity alarm. It fires at most one notification, stores it, and then
	      // prunes old contacts. The early return in the forbidden window also skips that cleanup.
	      // proximityData must not be null, because its param3 is read as the settings timestamp.
	      int startDag = HotelInfoSelfProtectionActivity.eveningHourOptions[2];
		  SelfProtectionData startDat = historyDb.getSelfProtectionData("item3_det1");
		  SelfProtectionData nextDat = historyDb.getSelfProtectionData("item3_det2");
		  if (startDat != null) {
		      startYear = HotelInfoSelfProtectionActivity.morningHourOptions[Integer.parseInt(startDat.getParam1())];				  
		  }			  
		  if (nextDat != null) {
			  startDag = HotelInfoSelfProtectionActivity.eveningHourOptions[Integer.parseInt(nextDat.getParam1())];				  
		  }
		  // Da li je sada u zabranjenom vremenu?
		  Date currTime = new Date();
		  Calendar cal = Calendar.getInstance();
		  cal.setTime(currTime);
		  int hour = cal.get(Calendar.HOUR_OF_DAY);
		  int minute = cal.get(Calendar.MINUTE);		  
		  // zabranjeno vreme
		  if ((hour == startDag && minute > 4) || hour > startDag || hour < startYear) {
			  // This check gives the evening hour minutes 0..4 of grace: with an end of 22, 22:04
			  // still passes and 22:05 returns. The morning side has none, so with a start of 8
			  // anything before 08:00 returns.
			  return;
		  }
		  // podrazumevane vrednosti - ako korisnik nije uradio nijednu promenu
	      int reminder =    HotelInfoSelfProtectionActivity.reminderMinuteOptions[0];
	      // Defaults are fixed indexes into the option arrays. Each "item1_detN" record overrides
	      // its value by index, with the same parse and bounds requirements as the window
	      // settings.
	      int proximity =   HotelInfoSelfProtectionActivity.proximityMinuteOptions[0];
	      int signallevel = HotelInfoSelfProtectionActivity.shortReminderOptions[0];
	      int shortmins =   HotelInfoSelfProtectionActivity.shortDelayMinuteOptions[1];
	      
		  SelfProtectionData reminderDat = historyDb.getSelfProtectionData("item1_det1");
		  SelfProtectionData proximityDat = historyDb.getSelfProtectionData("item1_det2");		  
		  SelfProtectionData signallevelDat = historyDb.getSelfProtectionData("item1_det3");		  
		  SelfProtectionData shortminsDat = historyDb.getSelfProtectionData("item1_det4");		  
		  if (reminderDat != null) {
			  reminder = HotelInfoSelfProtectionActivity.reminderMinuteOptions[Integer.parseInt(reminderDat.getParam1())];				  
		  }			  
		  if (proximityDat != null) {
			  proximity = HotelInfoSelfProtectionActivity.proximityMinuteOptions[Integer.parseInt(proximityDat.getParam1())];				  
		  }
		  if (signallevelDat != null) {
			  signallevel = HotelInfoSelfProtectionActivity.shortReminderOptions[Integer.parseInt(signallevelDat.getParam1())];				  
		  }
		  if (shortminsDat != null) {
			  shortmins = HotelInfoSelfProtectionActivity.shortDelayMinuteOptions[Integer.parseInt(shortminsDat.getParam1())];				  
		  }
		  
	    // vreme iz podataka proximity alarma
	    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    String mixStr = proximityData.getParam3();
	    Date lastTime = null;
	    // A missing or unparseable timestamp leaves lastTime null instead of failing the whole
	    // check.
	    if (mixStr != null) {
	    	lastTime = null;
	    	try {
	    		 lastTime =  sdf1.parse(mixStr);
	    	}catch (Exception e) {}
	    }    
		// vreme zadnjeg proximity podsetnika
		SelfProtectionData shortMin = historyDb.getLastReminder("proximity");
		// The last stored reminder under the "proximity" key, which is the tag this method stores
		// with its own firings, supplies the second candidate start time.
		Date lastMinTime = null;
		mixStr = null;
		if (shortMin != null) {
			mixStr = shortMin.getParam3();
		}
		if (mixStr != null) {
			lastMinTime = null;
			try {
				lastMinTime = sdf1.parse(mixStr);
			}catch (Exception e) {}
		}    		
	    // uzmi kasniji od ta dva datuma
		if (lastTime != null) {
			if (lastMinTime != null) {
				if (!lastTime.after(lastMinTime)) {
					lastTime = lastMinTime;
				}				
			}
		} else {
			lastTime = lastMinTime;
		}
		boolean okida = true;		
	    // Potreban je najmanji period od poslednjeg podsetnika
		if (lastMinTime != null) {
			// Only the last reminder, not the settings time, limits how often this can fire, with
			// four minutes of slack. With shortmins 30, a reminder 26 minutes ago lets the check
			// run (26 is not below 26), while 25 minutes blocks it. With no earlier reminder,
			// okida stays true and the check proceeds.
			Date now = new Date();
			long zakasnio = TimeUnit.MINUTES.convert(now.getTime() - lastMinTime.getTime(), TimeUnit.MILLISECONDS);
			if (zakasnio < (shortmins - 4)) {
				okida = false;
			}			
		}		
		// uzmi listu kontakata novijih od tog datuma
	    List<SelfProtectionData> lista = null;		  
		if (okida) {
		  // Contacts newer than the chosen start time are examined. okida is reset first, so only
		  // a qualifying contact can set it again.
		  lista = historyDb.getContactsStartedAfterDate(lastTime);
		  okida = false;
		  int broj = 0;
		  for (SelfProtectionData item : lista) {
			  try {
				  // proveri jacinu signala za ovaj kontakt
				  int power = Integer.parseInt(item.getParam6());
				  // param6 is read as the contact's power and mapped through 10^((-69 -
				  // power)/20). A power of -69 gives 1.0, -79 about 3.16 and -89 exactly 10.0, so
				  // weaker powers give larger values, and only values at or below signallevel
				  // count.
				  double signalStrength = Math.pow(10, (-69 - power) / 20.0);
				  // Duration is (param4 - 1) × 80 seconds, and 80 matches one eight-tick
				  // monitorTask cycle; a param4 of 1 gives 0 and 4 gives 240. A single contact
				  // lasting at least reminder minutes fires at once: with reminder 15, a param4 of
				  // 13 gives 960 s, which passes 900.
				  if (signalStrength <= signallevel) {
					  // trajanje kontakta u sekundama
					  int trajanje = (Integer.parseInt(item.getParam4()) - 1) * 80;			  
					  // dovoljno dug kontakt okida odmah
					  if (trajanje >= (reminder * 60)) {
						  okida = true;
						  break;
					  }
					  // kraci kontakti okidaju tek od drugog
					  if (trajanje >= (proximity * 60)) {
						 // Contacts lasting at least proximity minutes are counted, and the second
						 // such contact fires. A contact already long enough for the reminder test
						 // breaks out before it would be counted.
						 broj++;
					  }
					  if (broj >= 2) {
						  okida = true;
						  break;							  
					  }
				  }
			  }catch (Exception e) {
				  // A non-numeric param4 or param6 skips only that contact, and the loop continues
				  // with the next one.
				  Logger2.error(LOGTAG, "Exception!!!", e);
			  }
		  } // loop
		  		  
		}	    		
	      // Ako je potrebno, podigni proximity alarm
	      if (okida) {
	    	  // Mirrors showReminder, but uses channel "my_channel_id" (or "notify_001" before
	    	  // Android 8), the group icon and the proximity texts. The fixed id means a later
	    	  // alarm replaces one still on screen.
	    	  try {
	    		 String NOTIFICATION_CHANNEL_ID = "notify_001";
	    		 // (Re)Take/Create system notification
	    		 if (notificationManager == null) {
	    			   notificationManager = (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);        		
	    		 }
	        	 // android >= 8 (OREO) i dalje
	        	 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	              	NOTIFICATION_CHANNEL_ID = "my_channel_id";
	              	NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Self protection alarm", NotificationManager.IMPORTANCE_HIGH);
	              	notificationManager.createNotificationChannel(notificationChannel);
	              }	        	  
	        	  Builder notAlarmBuilder = new Builder(AGApplication.instance, NOTIFICATION_CHANNEL_ID);		      
                Intent contentIntent = null;
                if (AGApplication.isAppRunning) {
                	contentIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
                	contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // otvori je na vrhu steka                		       
                }else {
                	contentIntent = new Intent(AGApplication.instance, HotelInfoStartPageActivity.class);
                	// oznaka da se dolazi iz notifikacije
                	Bundle bundle = new Bundle();
                	bundle.putBoolean("wasSelfProtectionWarningArrived", true);
                	contentIntent.putExtras(bundle);
                }
                PendingIntent alarmPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);                                
                final String ticker = AGApplication.instance.getResources().getString(R.string.proximity_alarm_title); 
                String poruka =  AGApplication.instance.getResources().getString(R.string.proximity_alarm_text);                
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        	BigTextStyle notiStyle = new BigTextStyle();
	        	notiStyle.bigText(poruka);
	        	notiStyle.setBigContentTitle(ticker);
	        	notiStyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));
	        	notAlarmBuilder.setDefaults(Notification.DEFAULT_ALL);
	        	notAlarmBuilder.setContentIntent(alarmPendingIntent);
	        	notAlarmBuilder.setSmallIcon(R.drawable.group_48);
	        	notAlarmBuilder.setContentTitle(ticker);
	        	notAlarmBuilder.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
	        	notAlarmBuilder.setPriority(Notification.PRIORITY_MAX);
	        	notAlarmBuilder.setCategory(Notification.CATEGORY_SERVICE);
	        	notAlarmBuilder.setStyle(notiStyle);
	        	notAlarmBuilder.setSound(defaultSoundUri);
	        	notAlarmBuilder.setAutoCancel(true);
	              final int NOTIFICATION_ID = 5467;
	              notificationManager.notify(NOTIFICATION_ID, notAlarmBuilder.build());
	          	 // SPREMI U BAZU 
	          	 SelfProtectionData data = new SelfProtectionData();
	          	 // currTime is refreshed so the stored time is the moment of firing rather than
	          	 // the moment of the window check. param6 "proximity" is the same key passed to
	          	 // getLastReminder above.
	          	 currTime = new Date();
	          	 data.setId(BitmapDecoder.generateId());
	          	 String formatedDate1 = sdf1.format(currTime);
	          	 data.setParam3(formatedDate1);
	          	 data.setParam5("reminder");
	          	 // specificna oznaka notifikacije
	          	 data.setParam6("proximity");     	 
	          	historyDb.insertOrUpdateSelfProtectionItem(data);
             historyDb.insertOrUpdateEventNotification(); 			      	        	

			}catch (Exception e) {
				// A failure while building or posting is only logged, and the cleanup that follows
				// still runs. That cleanup keeps contacts for shortmins × 1.2, truncated to int:
				// 30 gives 36, and 25 gives 30.
				Logger2.error(LOGTAG, "Exception!!!", e);
	        }     
	      }
	      // zatim POCISTI stare kontakte
    	  historyDb.deleteOldContacts((int)(shortmins * 1.2f));
	}
	
	/** Proverava da li podsetnici za lekove treba da se najave
	 */
	public static void checkPillReminders() {
		// This check fetches the database itself when needed; the other checks rely on it already
		// being set.
		if (historyDb == null) {
			 historyDb = PushHistoryDB.getInstance();
		}	
        // Today's date parts and the current instant are read once, so every configured time is
        // compared against the same now.
        Calendar calendar = new GregorianCalendar();
   	 	int godina = calendar.get(Calendar.YEAR);
        int mesec = calendar.get(Calendar.MONTH);
        int dan = calendar.get(Calendar.DAY_OF_MONTH);
        // trenutno vreme u milisekundama
        long miliSec = calendar.getTimeInMillis();
		List<SelfProtectionData> listaLekova = historyDb.getAllSelfProtectionItems("pillsetting");
		HashSet<String> lekovi = new HashSet<String>();
		for (SelfProtectionData istrazi : listaLekova) {
			// A record counts as active unless param1 is null or exactly "off". param3 holds the
			// times, such as "08:00|20:30", and the pipe is escaped because split takes a regular
			// expression.
			if (istrazi.getParam1() != null && !istrazi.getParam1().equals("off")) {
				if (istrazi.getParam3() != null && !istrazi.getParam3().isEmpty()) {
					// vremena su razdvojena sa "|"
					String stringi[] = istrazi.getParam3().split("\\|");
					for (String vreme : stringi) {
						try {
							// preuzmi 1 vreme u obliku sat:minut
							String splitovano[] = vreme.split(":");
							// Each time is set onto today's date with seconds zeroed. A malformed
							// entry, such as "8" with no minute part, throws, is logged, and the
							// loop moves on to the next time.
							Calendar calnew = new GregorianCalendar(godina, mesec, dan);
							calnew.set(Calendar.HOUR, Integer.parseInt(splitovano[0]));
							calnew.set(Calendar.MINUTE, Integer.parseInt(splitovano[1]));
							calnew.set(Calendar.SECOND, 0);
							long calnewKamen = calnew.getTimeInMillis();
							// podsetnik je aktuelan ako je unutar 4 minuta od sada
							if (Math.abs(calnewKamen - miliSec) < 4 * 60 * 1000) {
								// A time matches when it lies within four minutes either side of
								// now, so a 20:30 entry matches from just after 20:26 to just
								// before 20:34. That span is wider than the three-minute throttle
								// in onReceive, so two passes can see the same dose time, and the
								// wasStoredPillReminderJustNow check on the id decides whether the
								// second pass adds it.
								if (!historyDb.wasStoredPillReminderJustNow(istrazi.getId())) {
									lekovi.add(istrazi.getId());
								}
								// Once one time of a record matches, the rest of its times are
								// skipped, and the HashSet holds each id at most once.
								break;
							}
						}catch (Exception e) {
							Logger2.error(LOGTAG, "Exception!!!", e);
						}
					} // parsiraj sva vremena 
				}				
			}			
		}
		// okini jedan Notification za svaki podsetnik
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String lekId : lekovi) {
		  	try {					 
				  	SelfProtectionData d = historyDb.getSelfProtectionData(lekId);
		         // The concatenation makes the channel ids "notify_0010" and "my_channel_id0", so
		         // pill notifications use a channel separate from the proximity alarm's.
		         String NOTIFICATION_CHANNEL_ID = "notify_001"+0;
		        // (Re)Take/Create system notification
		        if (notificationManager == null) {
		        		   notificationManager = (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);        		
		        }
		     	 // android >= 8 (OREO) i dalje
		     	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	            	    NOTIFICATION_CHANNEL_ID = "my_channel_id"+0;
	            	    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Self protection alarm", NotificationManager.IMPORTANCE_HIGH);
	            	    notificationManager.createNotificationChannel(notificationChannel);
	     	   }
	        	 Builder notAlarmBuilder = new Builder(AGApplication.instance, NOTIFICATION_CHANNEL_ID);		    	  
	              Intent contentIntent = null;
	              if (AGApplication.isAppRunning) {
	            	  contentIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
	            	  contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // otvori je na vrhu steka
	            	  }else {
	            		  contentIntent = new Intent(AGApplication.instance, HotelInfoStartPageActivity.class);
	            	  // oznaka da se dolazi iz notifikacije
	            	  Bundle bundle = new Bundle();
	            	  bundle.putBoolean("wasSelfProtectionWarningArrived", true);
	            	  contentIntent.putExtras(bundle);
	            	  }
	              final PendingIntent alarmPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);    
		     	final String ticker = AGApplication.instance.getResources().getString(R.string.take_medication);		        	 
					// daj mi ne-null tekst
					String tekst = d.getParam2(); 
					// The record's param2 is the text that is shown, and a null value falls back
					// to the pills_not_named string. If the record can't be read, d is null, the
					// exception is caught below and this id is skipped.
					if (tekst == null) {
						tekst = AGApplication.instance.getResources().getString(R.string.pills_not_named);						
					}		        	
	         	final String NASLOV = ticker;
	         	Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	         	BigTextStyle notiStyle = new BigTextStyle();
	         	notiStyle.bigText(tekst);
	         	notiStyle.setBigContentTitle(NASLOV);
	         	notiStyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));
	         	notAlarmBuilder.setDefaults(Notification.DEFAULT_ALL);
	         	notAlarmBuilder.setContentIntent(alarmPendingIntent);
	         	notAlarmBuilder.setSmallIcon(R.drawable.pill_2_48);
	         	notAlarmBuilder.setContentTitle(NASLOV);
	         	notAlarmBuilder.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
	         	notAlarmBuilder.setPriority(Notification.PRIORITY_MAX);
	         	notAlarmBuilder.setCategory(Notification.CATEGORY_SERVICE);
	         	notAlarmBuilder.setStyle(notiStyle);
	         	notAlarmBuilder.setSound(defaultSoundUri);
	         	notAlarmBuilder.setAutoCancel(true);
	        	   // All pill notifications share one fixed id. When several records match in one
	        	   // pass, each notify takes the place of the previous one on screen, while every
	        	   // one of them is still stored.
	        	   final int NOTIFICATION_ID = 5469;
	        	   notificationManager.notify(NOTIFICATION_ID, notAlarmBuilder.build());
	           	   // SPREMI U BAZU 
	            	 SelfProtectionData data = new SelfProtectionData();
	            	 Date currTime = new Date();
	            	 data.setId(BitmapDecoder.generateId());
	            	 String formatedDate1 = sdf1.format(currTime);
	            	 data.setParam3(formatedDate1);
	            	 data.setParam5("reminder");
	            	 // specificna oznaka notifikacije
	            	 data.setParam6("pills");
	            	 // param7 keeps the id of the pill setting that fired, linking the stored
	            	 // firing to its record.
	            	 data.setParam7(lekId);
	            	 historyDb.insertOrUpdateSelfProtectionItem(data);
	            	 historyDb.insertOrUpdateEventNotification(); 		
	          	}catch (Exception e) {
	          		Logger2.error(LOGTAG, "Exception!!!", e);
	        }     
		}		
	}
	
	/** Proverava sve RUCNE checkbox podsetnike
	 */
	public static void checkCheckboxReminders() {
		// uzmi dozvoljene sate (podrazumevane ako korisnik nije menjao)
	    int startYear = HotelInfoSelfProtectionActivity.morningHourOptions[0];
	    // Uses the same window as checkProximityAlarm, including the four-minute evening grace.
	    // Each of the five "checkbox2_N" settings is then tested in turn with its own interval
	    // from hourDelayOptionsN: index 1 by default, or the index stored under "item2_detN". A
	    // setting fires showReminder with index N when it is "on" and enough time has passed;
	    // checkbox 4 additionally needs the movement test.
	    int startDag = HotelInfoSelfProtectionActivity.eveningHourOptions[2];
		SelfProtectionData startDat = historyDb.getSelfProtectionData("item3_det1");
		SelfProtectionData nextDat = historyDb.getSelfProtectionData("item3_det2");
		if (startDat != null) {
		    startYear = HotelInfoSelfProtectionActivity.morningHourOptions[Integer.parseInt(startDat.getParam1())];				  
		}			  
		if (nextDat != null) {
			  startDag = HotelInfoSelfProtectionActivity.eveningHourOptions[Integer.parseInt(nextDat.getParam1())];				  
		}
		// Da li je sada u zabranjenom vremenu?
		Date currTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currTime);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);		  
		// zabranjeno vreme
		if ((hour == startDag && minute > 4) || hour > startDag || hour < startYear) {
			  return;
		}
		SelfProtectionData checkDat;
		
	    checkDat = historyDb.getSelfProtectionData("checkbox2_1");	    
	    // za svaki checkbox-podsetnik posebno
	    if (checkDat != null && checkDat.getParam1().equals("on")) {
		    int startHour = HotelInfoSelfProtectionActivity.hourDelayOptions1[1];
		    SelfProtectionData triggerData = historyDb.getSelfProtectionData("item2_det1");
		    if (triggerData != null) {
		    	startHour = HotelInfoSelfProtectionActivity.hourDelayOptions1[Integer.parseInt(triggerData.getParam1())];
		    }  	
		    // Elapsed whole minutes are compared with the option value minus four. For a value of
		    // 60, a last date 56 minutes ago fires and 55 minutes ago waits. A null date, meaning
		    // nothing stored yet, fires at once.
		    Date lastTime = getLastReminderDate(checkDat);
			boolean reaguj = true;
			if (lastTime != null) {
				Date now1 = new Date();
				long zakasnio = TimeUnit.MINUTES.convert(now1.getTime() - lastTime.getTime(), TimeUnit.MILLISECONDS);
				if (zakasnio < (startHour - 4)) {
					// prerano od poslednjeg podsetnika
					reaguj = false;
				}				
			}
			if (reaguj) {
				showReminder("checkbox2_1", 1);		
			}
	    }
	    // za svaki checkbox-podsetnik posebno
	    checkDat = historyDb.getSelfProtectionData("checkbox2_2");
	    // Same pattern as checkbox2_1, with hourDelayOptions2 and the "item2_det2" key.
	    if (checkDat != null && checkDat.getParam1().equals("on")) {
		    int startHour2 = HotelInfoSelfProtectionActivity.hourDelayOptions2[1];
		    SelfProtectionData triggerData = historyDb.getSelfProtectionData("item2_det2");
		    if (triggerData != null) {
		    	startHour2 = HotelInfoSelfProtectionActivity.hourDelayOptions2[Integer.parseInt(triggerData.getParam1())];
		    }  	
		    Date lastTime2 = getLastReminderDate(checkDat);
			boolean reaguj2 = true;
			if (lastTime2 != null) {
				Date now2 = new Date();
				long zakasnio2 = TimeUnit.MINUTES.convert(now2.getTime() - lastTime2.getTime(), TimeUnit.MILLISECONDS);
				if (zakasnio2 < (startHour2 - 4)) {
					// prerano od poslednjeg podsetnika
					reaguj2 = false;
				}				
			}
			if (reaguj2) {
				showReminder("checkbox2_2", 2);		
			}
	    }  
	    // za svaki checkbox-podsetnik posebno
	    checkDat = historyDb.getSelfProtectionData("checkbox2_3");
	    // Same pattern again, with hourDelayOptions3 and the "item2_det3" key.
	    if (checkDat != null && checkDat.getParam1().equals("on")) {
		    int startHour3 = HotelInfoSelfProtectionActivity.hourDelayOptions3[1];
		    SelfProtectionData triggerData = historyDb.getSelfProtectionData("item2_det3");
		    if (triggerData != null) {
		    	startHour3 = HotelInfoSelfProtectionActivity.hourDelayOptions3[Integer.parseInt(triggerData.getParam1())];
		    }  	
		    Date lastTime3 = getLastReminderDate(checkDat);
			boolean reaguj3 = true;
			if (lastTime3 != null) {
				Date now3 = new Date();
				long zakasnio3 = TimeUnit.MINUTES.convert(now3.getTime() - lastTime3.getTime(), TimeUnit.MILLISECONDS);
				if (zakasnio3 < (startHour3 - 4)) {
					// prerano od poslednjeg podsetnika
					reaguj3 = false;
				}				
			}
			if (reaguj3) {
				showReminder("checkbox2_3", 3);		
			}
	    }  
	    // za svaki checkbox-podsetnik posebno
	    checkDat = historyDb.getSelfProtectionData("checkbox2_4");
	    // The interval for checkbox 4 is read before the on check because it also sets how many
	    // stored locations are kept. deleteOldLocations runs with it on every pass inside the
	    // window, even when the checkbox is off.
	    int startHour4 = HotelInfoSelfProtectionActivity.hourDelayOptions4[1];
		SelfProtectionData triggerData = historyDb.getSelfProtectionData("item2_det4");
		if (triggerData != null) {
		    startHour4 = HotelInfoSelfProtectionActivity.hourDelayOptions4[Integer.parseInt(triggerData.getParam1())];
		}  
		// zadrzi samo lokacije iz zadatog perioda
	    historyDb.deleteOldLocations(startHour4);
	    
	    if (checkDat != null && checkDat.getParam1().equals("on")) {			
		    Date lastTime4 = getLastReminderDate(checkDat);
			boolean reaguj4 = true;
			if (lastTime4 != null) {
				Date now4 = new Date();
				long zakasnio4 = TimeUnit.MINUTES.convert(now4.getTime() - lastTime4.getTime(), TimeUnit.MILLISECONDS);
				if (zakasnio4 < (startHour4 - 4)) {
					// prerano od poslednjeg podsetnika
					reaguj4 = false;
				}				
			}
			if (reaguj4) {
				// analiziraj zapamcene lokacije
			    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Points are grouped in list order and each group is averaged into one centroid.
				// The times list records each group's span in minutes as the sum of the gaps
				// between timestamps, including the gap from the previous group's last point.
				List<SelfProtectionData> lista = historyDb.getLocations();
				boolean okida = false;
				
				// prosecne lokacije po grupama tacaka
				ArrayList<Location> locations = new ArrayList<Location>();
				// vremena grupa u minutima
				ArrayList<Long> times = new ArrayList<Long>();
				// poCetrnaest counts the points in the open group. timeDiff is reset when a group
				// starts, so each span begins at zero.
				int poCetrnaest = 0;				
				Date lastdate = null;
				long timeDiff = 0;
				double sumLat = 0f;
				double sumLon = 0f;
				for (SelfProtectionData month : lista) {
					poCetrnaest++;	
					if (poCetrnaest == 1) {
						timeDiff = 0;
					}
					try {
						// razmak do prethodne tacke u minutima (podrazumevano 2)
						long stepDiff = 2;
						// procitaj datum
						String mixStr = month.getId();
						// A point's id holds its timestamp to the second. If the id can't be
						// parsed, the point still joins the group with the default gap of 2
						// minutes, and lastdate keeps the last good time.
						Date sativreme = null;
						if (mixStr != null) {
							try {
								sativreme = sdf1.parse(mixStr);
							}catch (Exception e) {
								sativreme = null;
							}
						}
						if (sativreme != null) {
							if (lastdate != null) {
								// minutesBetween truncates, so a gap of 4 min 59 s counts as 4.
								stepDiff = minutesBetween(lastdate, sativreme);
								timeDiff += stepDiff;
							}
							lastdate = sativreme;
						}
						double valLat = Double.parseDouble(month.getParam1());
						double valLon = Double.parseDouble(month.getParam2());							
						sumLat += valLat;
						sumLon += valLon;
						// sto su tacke redje, to je grupa manja
						int sCount = 10;
						// The gap to the current point sets the group size: up to 4 minutes closes
						// a group at 10 points, over 4 closes at 4 points, and over 8 closes at 2
						// points. A group that already holds the new limit or more closes at once,
						// and points left in an unfinished group at the end are not used.
						if (stepDiff > 4) {
							sCount = 4;
						}		
						if (stepDiff > 8) {
							sCount = 2;
						}								
						if (poCetrnaest >= sCount) {
							// Example: the first two points, (44.80, 20.40) and (44.82, 20.44)
							// with a 10-minute gap, close a group of 2 with centroid (44.81,
							// 20.42) and span 10.
							sumLat = sumLat / poCetrnaest;
							sumLon = sumLon / poCetrnaest;
							poCetrnaest = 0;
							Location cent = new Location(LocationManager.GPS_PROVIDER);
							cent.setLatitude(sumLat);
							cent.setLongitude(sumLon);
							locations.add(cent);	
							times.add(timeDiff);
							sumLat = 0.0f;
							sumLon = 0.0f;
							timeDiff = 0;
						}			
					}catch (Exception e) {
						Logger2.error(LOGTAG, "Exception!!!", e);
					}
					
				} // loop svi podaci koje imamo
				
		        // At least two centroids are needed. Between neighbouring centroids, speed is the
		        // distance in metres over the mean of their two spans, and anything above 1000/60
		        // ≈ 16.7 m/min fires. For example, 500 m with spans 18 and 20 gives 500/19 ≈ 26.3
		        // and fires, while 200 m gives about 10.5 and doesn't.
		        if (locations != null && locations.size() >= 2) {
		        	
					// prag brzine u metrima u minuti
			        double MAX_SPEED = 1000.0 / 60.0;
		        	
				    for (int i = 0; i < locations.size() - 1; i++) {
				    	try {
				            double distance = locations.get(i).distanceTo(locations.get(i + 1)); // rastojanje u metrima
				            double vreme = (times.get(i) + times.get(i+1)) / 2.0;	// prosecno vreme u minutima
				            // If both spans are 0, the double division gives Infinity for any
				            // nonzero distance, which counts as over the limit. A zero distance
				            // gives NaN, which never compares as greater.
				            double speed = distance / vreme;
				            if (speed > MAX_SPEED) {
				            	okida = true;
				            	break;
				            }
				    	}catch (Exception e) {
				    		Logger2.error(LOGTAG, "Exception!!!", e);
				    	}
				    }
		        }			
				if (okida) {
					showReminder("checkbox2_4", 4);
				}					
			}
	    }  	    
	    checkDat = historyDb.getSelfProtectionData("checkbox2_5");
	    // custom checkbox sa korisnickim tekstom
	    SelfProtectionData checkDat5 = historyDb.getSelfProtectionData("item2_det5_text");	    
	    // Checkbox 5 also needs non-blank user text in "item2_det5_text", the same record
	    // showReminder reads for index 5.
	    if (checkDat != null && checkDat.getParam1().equals("on") && checkDat5 != null && checkDat5.getParam1() != null && !checkDat5.getParam1().trim().isEmpty()) {
		    int startHour5 = HotelInfoSelfProtectionActivity.hourDelayOptions5[1];
		    SelfProtectionData triggerData5 = historyDb.getSelfProtectionData("item2_det5");
		    if (triggerData5 != null) {
		    	startHour5 = HotelInfoSelfProtectionActivity.hourDelayOptions5[Integer.parseInt(triggerData5.getParam1())];
		    }  	
		    Date lastTime5 = getLastReminderDate(checkDat);
			boolean reaguj5 = true;
			if (lastTime5 != null) {
				Date now5 = new Date();
				long zakasnio5 = TimeUnit.MINUTES.convert(now5.getTime() - lastTime5.getTime(), TimeUnit.MILLISECONDS);
				if (zakasnio5 < (startHour5 - 4)) {
					// prerano od poslednjeg podsetnika
					reaguj5 = false;
				}				
			}
			if (reaguj5) {
				showReminder("checkbox2_5", 5);		
			}
	    }  		
	}
	
	/** Razlika dva datuma u minutima
	 * @param d1	- raniji datum
	 * @param d2	- kasniji datum
	 */
    public static long minutesBetween(Date d1, Date d2) {
        // Truncates toward zero to whole minutes, and returns a negative value when d2 is before
        // d1.
        long diffInMillis = d2.getTime() - d1.getTime();
        return TimeUnit.MINUTES.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }	
	
    /** Vraca kasniji od datuma iz podesavanja i datuma kad je podsetnik poslednji put okinut
     * @param checkDat	- "checkbox2_N" podesavanje
     */
    public static Date getLastReminderDate(SelfProtectionData checkDat) {
	    // Parses the setting's own param3 and the last reminder stored under "checkbox2_N", both
	    // at minute precision, and returns the later of the two; it returns null when neither
	    // exists.
	    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    String mixStr = checkDat.getParam3();
	    Date lastTime = null;
	    if (mixStr != null) {
	    	lastTime = null;
	    	try { 
	    		lastTime =  sdf1.parse(mixStr);
	    	}catch (Exception e) {}
	    } 		
	    // proveri i kad je podsetnik poslednji put okinut
		try {
			String checkId = checkDat.getId();
			// The number after the underscore rebuilds the tag: "checkbox2_3" splits into
			// "checkbox2" and "3", giving "checkbox2_3" again. An id without an underscore or
			// number throws, and then only the settings date is returned.
			String tekuci[] = checkId.split("_");			
			// redni broj podsetnika
			int redniBroj = Integer.parseInt(tekuci[1]);
				SelfProtectionData shortMin = historyDb.getLastReminder("checkbox2_"+redniBroj);
				Date lastMinTime = null;
				mixStr = null;
				if (shortMin != null) {
				  mixStr = shortMin.getParam3();
				}
				if (mixStr != null) {
					// Unlike the settings date, a bad reminder timestamp isn't swallowed here. It
					// jumps to the catch below, which returns whatever the settings date gave.
					lastMinTime = sdf1.parse(mixStr);
				}    		
			    // uzmi kasniji od ta dva datuma
				if (lastTime != null) {
					if (lastMinTime != null) {
						if (!lastTime.after(lastMinTime)) {
							lastTime = lastMinTime;
						}				
					}
				} else {
					lastTime = lastMinTime;
				}						
		}catch (Exception e) {
			Logger2.error(LOGTAG, "Exception!!!", e);
		}
	    return lastTime;    	
    }
    
	/**
	 * Handles each alarm broadcast: it throttles, starts the monitor loop if idle, runs the pill,
	 * checkbox and proximity checks, and then reschedules the next alarm.
	 */
	@Override
    /** Kad se okine BR!
     */    
    @TargetApi(21)
	public final void onReceive( Context context, Intent intent )
    {
		// ne reaguj cesce od jednom u 3 minuta
        long currentTimeStamp = SystemClock.uptimeMillis();
        // Broadcasts within three minutes of the last accepted one return at once, and that return
        // also skips the rescheduling at the end. A value of zero means no broadcast has been
        // accepted yet in this process, and uptimeMillis does not advance during deep sleep.
        if (lastReceiveTime > 0 && currentTimeStamp < (lastReceiveTime + 1000l * 60 * 3)) {
			  return;
		}
        lastReceiveTime = currentTimeStamp;
		if (historyDb == null) {
			 historyDb = PushHistoryDB.getInstance();
		}	
		// The flag is set before posting, so a later broadcast doesn't post a second chain while
		// this loop is running. The first run comes 10 seconds later.
		if (!monitoring) {
			monitoring = true;
			// pokreni monitoring posle WAIT_TIME_SECONDS sekundi
			handler.postDelayed(monitorTask, WAIT_TIME_SECONDS * 1000);
		}
		try {
		    // The pill and checkbox checks read the last stored reminders before
		    // deleteOldReminders(3) prunes them. The proximity check runs only with "item1" on and
		    // receives that same record, whose param3 serves as its start time.
		    checkPillReminders();
		    checkCheckboxReminders();
    	    // zatim POCISTI stare podsetnike
		    historyDb.deleteOldReminders(3);
		    // samo ako je ukljucen proximity alarm reaguj
		    SelfProtectionData modData = historyDb.getSelfProtectionData("item1");
		    if (modData != null && modData.getParam1().equals("on")) { 
		    	checkProximityAlarm(modData);
		    }			
		}catch (Exception e) {
       		Logger2.error(LOGTAG, "Exception!!!", e);
		}    		
		// Rescheduling still happens when a check throws, because every check sits inside the try
		// block above.
		AGApplication.scheduleHealthAlarm(true);
    }   

}
