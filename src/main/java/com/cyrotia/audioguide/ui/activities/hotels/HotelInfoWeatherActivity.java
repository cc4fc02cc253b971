/*
 * Builds a weather screen from the forecast held by AppData. Each forecast day from today onward
 * becomes a DayForecast, and only today and tomorrow get three-hourly HourEntry rows, which
 * addHourEntry fills. onCreate does all the work in one pass: it attaches or reattaches the
 * services list fragment, titles the toolbar with the destination name, and, when no forecast
 * exists, opens the "url" extra and finishes instead. The day items, plus a trailing link item
 * when a url is given, go to a one-column WeatherGridAdapter, with padding taken from the shared
 * bottomBarLayoutMode and display metrics. onBackPressed closes a visible services list before
 * leaving the screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.WeatherGridAdapter;
import app.settings.AppPreferences;
import app.state.AppState;
import util.UriUtils;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.mtg.model.mobile.Meteo;
import com.cyrotia.mtg.model.mobile.MeteoDaysData;
import com.cyrotia.mtg.model.mobile.MeteoHoursData;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HotelInfoWeatherActivity extends AGActionBarActivity {

    public RecyclerView weatherList;
    public GridLayoutManager layoutManager;
    /**
     * Value of the "url" extra. It is the page opened when there is no forecast, and otherwise the
     * target of the link item appended after the days.
     */
    public String url;

    /**
     * One adapter row. A day item gets every text field preformatted for display; the link item
     * sets only link and viewType. hourly stays null for every day after tomorrow.
     */
    public final class DayForecast {
        public String dayName;
        public String dayLabel;
        public String maxTemp;
        public String minTemp;
        public String iconId;
        public String sunHours;
        public String precipitation;
        public String humidity;
        public String pressure;
        public float windDirection;
        public String wind;
        public ArrayList<HourEntry> hourly;
        public String iconName;
        public String description;
        public String link;
        public int viewType;
    }

    /**
     * values holds seven strings in the order addHourEntry adds them: time label, icon id,
     * temperature, wind direction, wind speed, drop icon id, precipitation text.
     */
    public final class HourEntry {
        public ArrayList<String> values;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hotel_weather);

        weatherList = (RecyclerView) findViewById(R.id.gridRecyclerView);

        // The launching intent must carry extras, or getExtras() returns null and this call fails;
        // a missing "url" key yields an empty string, which suppresses both the fallback page and
        // the link item.
        this.url = getIntent().getExtras().getString("url", "");

        // A fresh start creates the fragment; a recreated activity instead looks up the retained
        // one by its tag.
        if (savedInstanceState == null) {
            File f = new File( AppState.getStoragePath() + File.separator + "servicesCache.json");
            // A cache file counts only when it exists and is non-empty, so a zero-length file is
            // treated like a missing one.
            boolean isCacheFileAvaible = f.exists() && (f.length()!=0);

            // do not initialize the services list if there is no cache file and no network
            if(!isCacheFileAvaible && !AppState.isConnectionUsable()) {
                // disable call button
                isCallEnabled = false;
            } else {
                serviceListFragment = new ServicesListFragment();
                serviceListFragment.activity = this;
                // Retaining the instance keeps the fragment across configuration changes, which is
                // why the restore branch can find it again under tag "777".
                serviceListFragment.setRetainInstance(true);
                serviceListFragment.cacheFile = f;
                FragmentManager fm = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                // The tag "777" must match the lookup in the restore branch.
                ft.add(R.id.serviceListContainer, serviceListFragment, "777");
                ft.commit();
            }
        }  else {
            // getting saved servicelist fragment
            try {
                // findFragmentByTag returns null when nothing was added, and the next line then
                // throws; the catch leaves serviceListFragment null for that case.
                serviceListFragment = (ServicesListFragment)getSupportFragmentManager().findFragmentByTag("777");
                // The retained fragment still points at the destroyed activity, so it is rebound
                // to this one.
                serviceListFragment.activity = this;
            } catch (Exception exc) {
                // no saved services list fragment
            }
        }


        // The loaded destination's name takes precedence; the stored preference name is the
        // fallback, and the title ends with a trailing space when neither exists.
        String destinationName = "";
        if ( AppData.getInstance().getDestination() != null ) {
            destinationName = AppData.getInstance().getDestination().getName();
        } else if( AppPreferences.instance.getRealDestinationName() != null) {
            destinationName = AppPreferences.instance.getRealDestinationName();
        }
        String title = getResources().getString(R.string.weather) + " " + destinationName;

        setupToolbar(title);

        // The list does not take part in nested scrolling.
        weatherList.setNestedScrollingEnabled(false);
        // A span count of 1 makes the grid a single column.
        layoutManager = new GridLayoutManager(HotelInfoWeatherActivity.this, 1);
        layoutManager.setSmoothScrollbarEnabled(true);

        weatherList.setLayoutManager(layoutManager);

        Meteo meteo = AppData.getInstance().getMeteo();
        // With no forecast the screen never builds a list: it may open the url, then always
        // finishes and returns.
        if(meteo==null){
            if(!url.isEmpty()){
                if(AppState.isConnectionUsable()){
                    Intent _sIntent;
                    // AppData decides per url whether to use the in-app WebActivity or an external
                    // ACTION_VIEW handler.
                    if(AppData.useEmbededBrowser(url)) {
                        _sIntent = new Intent(HotelInfoWeatherActivity.this, WebActivity.class);
                        _sIntent.putExtra("key_url", url);
                    } else
                        _sIntent = new Intent(Intent.ACTION_VIEW, UriUtils.toUri(url));
                    startActivity(_sIntent);
                    overridePendingTransition(R.anim.move_in, R.anim.move_out);

                } else {

                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(getBaseContext(), R.string.network_unavailable, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            // Reached with or without opening a page, so an empty url just closes the screen.
            finish();
            return;
        }

        MeteoDaysData data_day = meteo.getData_day();
        List<String> days = data_day.getTime();
        // days (strings) and days_date (Dates) are read with the same index i, so both lists must
        // line up with the other per-day lists.
        List<Date> days_date = data_day.getTimeAsDate();


        // "E" gives the short weekday name in the default locale; it is recased below.
        DateFormat sdf_day = new SimpleDateFormat("E");
        String day_name;

        ArrayList<DayForecast> daysForecast = new ArrayList<>();

        // Midnight today in the default time zone; the day filter and the hourly match for today
        // compare against it.
        Calendar calendar = Calendar.getInstance(); // creates calendar
        calendar.set(Calendar.HOUR_OF_DAY, 0); // sets hour to zero
        calendar.set(Calendar.MINUTE, 0); // sets minutes to zero
        calendar.set(Calendar.SECOND, 0); // sets seconds to zero
        calendar.set(Calendar.MILLISECOND, 0);
        Date currentDate = calendar.getTime();

        // start of tomorrow
        Calendar tomorrow_Cal = Calendar.getInstance();
        tomorrow_Cal.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow_Cal.set(Calendar.MINUTE, 0);
        tomorrow_Cal.set(Calendar.SECOND, 0);
        tomorrow_Cal.set(Calendar.MILLISECOND, 0);
        tomorrow_Cal.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrowDate = tomorrow_Cal.getTime();

        MeteoHoursData data_1h = meteo.getData_1h();

        // current time, seconds cut off
        Calendar currentDate_Cal = Calendar.getInstance();
        currentDate_Cal.set(Calendar.SECOND, 0);
        currentDate_Cal.set(Calendar.MILLISECOND, 0);
        Date currentDate_today = currentDate_Cal.getTime();

        Calendar threeHoursAgo_Cal = Calendar.getInstance();
        threeHoursAgo_Cal.add(Calendar.HOUR_OF_DAY, -3);
        threeHoursAgo_Cal.set(Calendar.SECOND, 0);
        threeHoursAgo_Cal.set(Calendar.MILLISECOND, 0);
        threeHoursAgo_Cal.getTime();

        // Counts only the days actually added, so 0 marks today and 1 marks tomorrow even when
        // earlier days were skipped.
        int dayCount = 0;

        DayForecast dayForecast;
		for (int i = 0; i <  days_date.size(); i++) {
            Date day = days_date.get(i);

            // If the first day already lies after today's midnight the loop ends at once, leaving
            // no day items at all.
            if (i == 0) {
                if (day.after(currentDate)) {
                    // first day starts after today, no data for today
                    break;
                }
            }
            if (day.before(currentDate)) {
                continue;  //I don't care for earlier days
            }

            dayForecast = new DayForecast();
            dayForecast.viewType=1;

            day_name = sdf_day.format(day);
            // Uppercases the first letter and lowercases the rest of the weekday name, so a name
            // in any case comes out in title case.
            day_name = day_name.substring(0, 1).toUpperCase() + day_name.substring(1).toLowerCase();
            dayForecast.dayName = day_name;

            // The label is "today", then "tomorrow", then the date string without its first five
            // characters; for a "yyyy-MM-dd" string that leaves "MM-dd".
            if (dayCount == 0) {
                day_name = getResources().getString(R.string.today);
            } else if( dayCount==1){
                day_name = getResources().getString(R.string.tomorrow);
            } else {
                day_name = days.get(i).substring(5);
            }
            dayForecast.dayLabel = day_name;

            // Daily codes map to one of seven icon names; any code not listed, such as 1, keeps
            // "sunny".
            Integer pictocode = (Integer) data_day.getPictocode().get(i);
            String icon_name = "sunny";
            if (pictocode == 2) {
                icon_name = "partly_cloudy";
            } else if (pictocode == 3) {
                icon_name = "cloudy";
            } else if (pictocode == 4 || pictocode == 5 || pictocode == 12 || pictocode == 13) {
                icon_name = "fog";
            } else if (pictocode == 6 || pictocode == 7 || pictocode == 14 || pictocode == 16) {
                icon_name = "rain";
            } else if (pictocode == 8) {
                icon_name = "rain_with_thunder";
            } else if ((pictocode >= 9 && pictocode <= 11) || pictocode == 15 || pictocode == 17) {
                icon_name = "snow";
            }
            dayForecast.iconName = icon_name;

            // A string resource named w_cd_ plus the code must exist for every code received;
            // getIdentifier returns 0 otherwise and getString(0) throws
            // Resources.NotFoundException.
            String cd_descritpion = "w_cd_" + pictocode;
            int cd_resourceId = getResources().getIdentifier(cd_descritpion, "string", getPackageName());
            dayForecast.description = getString(cd_resourceId);

            String pictocodeStr = "w_"+ pictocode;
            dayForecast.iconId = pictocodeStr;

            String tempVal;
            // Temperatures are truncated toward zero by intValue, so 3.7 becomes 3 and -2.4
            // becomes -2.
            int max_temp = ((Double) data_day.getTemperature_max().get(i)).intValue();
            int min_temp = ((Double) data_day.getTemperature_min().get(i)).intValue();

            // Only positive values get a "+": 3 shows as "+3℃", 0 as "0℃", -2 as "-2℃".
            String max_temp_plus = max_temp > 0 ? "+" : "";
            String min_temp_plus = min_temp > 0 ? "+" : "";

            tempVal = max_temp_plus + max_temp + "\u2103";
            dayForecast.maxTemp = tempVal;

            tempVal = min_temp_plus + min_temp + "\u2103";
            dayForecast.minTemp = tempVal;

            String sunHours = (String) data_day.getSunHours().get(i);
            dayForecast.sunHours = sunHours;

            String precipitationAndProbability;
            // Adding 0.5 before the int cast rounds a non-negative amount half up: 1.6 mm with 40
            // becomes "2 mm, 40%".
            precipitationAndProbability = (int) ((Double) data_day.getPrecipitation().get(i) + 0.5) + " mm, " + data_day.getPrecipitation_probability().get(i) + "%";
            dayForecast.precipitation = precipitationAndProbability;

            data_day.getRelativehumidity_mean().get(i);
            String humidityStr = String.valueOf(data_day.getRelativehumidity_mean().get(i)) + "%";
            dayForecast.humidity = humidityStr;

            data_day.getSealevelpressure_mean().get(i);
            String pressureStr = String.valueOf(data_day.getSealevelpressure_mean().get(i)) + " hPa";
            dayForecast.pressure = pressureStr;

            float wind_direction = ((Integer) data_day.getWinddirection().get(i)).intValue();
            dayForecast.windDirection = wind_direction;
            // The daily mean wind speed is shown unrounded, unlike the hourly speed in
            // addHourEntry.
            String windstring = data_day.getWindspeed_mean().get(i) + " m/s";
            dayForecast.wind = windstring;

            DateFormat sdf_1h = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

            DateFormat sdf_only_day_1h = new SimpleDateFormat("yyyy-MM-dd");
            Date date_1h = null;

            // Both hourly scans below walk the whole hourly series from its start and pick out the
            // entries whose day matches.
            List<String> hours = data_1h.getTime();

            // Today's slots are the hours 2, 5, 8, …, 23 that still lie after the current minute,
            // so past slots are dropped.
            if (dayCount ==0) {
                //Get only valid hours for today
                boolean oneHourBehind = false;

                dayForecast.hourly = new ArrayList();
                for (int s = 0; s < hours.size(); s++) {
                    String hourStr = hours.get(s);
                    try {
                        date_1h = sdf_1h.parse(hourStr);
                        String hourstr_only_day_1h = hourStr;
                        // DateFormat.parse(String) reads only the leading "yyyy-MM-dd" and ignores
                        // the rest, giving midnight of that day, which can be compared directly
                        // with currentDate.
                        Date date_only_day_1h = sdf_only_day_1h.parse(hourstr_only_day_1h);
                        if (date_only_day_1h.equals(currentDate)) {
                            try {
                                Calendar cal_1h = Calendar.getInstance();
                                cal_1h.setTime(date_1h);
                                int hours_1h = cal_1h.get(Calendar.HOUR_OF_DAY);
                                if ((hours_1h == 2 && date_1h.after(currentDate_today))) {
                                    addHourEntry("02", data_1h, s,dayForecast);
                                } else if ((hours_1h == 5 && date_1h.after(currentDate_today))) {
                                    addHourEntry("05", data_1h, s,dayForecast);
                                }  else if ((hours_1h == 8 && date_1h.after(currentDate_today))) {
                                    addHourEntry("08", data_1h, s,dayForecast);
                                } else if ((hours_1h == 11 && date_1h.after(currentDate_today))) {
                                    addHourEntry("11", data_1h, s,dayForecast);
                                }  else if ((hours_1h == 14 && date_1h.after(currentDate_today))) {
                                    addHourEntry("14", data_1h, s,dayForecast);
                                } else if ((hours_1h == 17 && date_1h.after(currentDate_today))) {
                                    addHourEntry("17", data_1h, s,dayForecast);
                                } else if ((hours_1h == 20 && date_1h.after(currentDate_today))) {
                                    addHourEntry("20", data_1h, s,dayForecast);
                                }  else if ((hours_1h == 23 && date_1h.after(currentDate_today))) {
                                    addHourEntry("23", data_1h, s,dayForecast);
                                }
                            } catch (Exception e) {
                            }
                            // Once a matching day has been seen, the first non-matching entry ends
                            // the scan; non-matching entries before it are skipped.
                            oneHourBehind = true;  // hours of the day found, stop at the first hour of another day
                        } else {
                            if(oneHourBehind){
                                //stop here
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // unparsable hour, skip it
                    }
                }

            }
            // Tomorrow takes every slot at 2, 5, 8, …, 23 with no time filter, since all of them
            // lie ahead.
            if (dayCount ==1) {
                //Get only valid hours for tommorow
                boolean oneHourBehind = false;

                dayForecast.hourly = new ArrayList();

                for (int s = 0; s < hours.size(); s++) {
                    String hourStr = hours.get(s);
                    try {
                        date_1h = sdf_1h.parse(hourStr);
                        String hourstr_only_day_1h = hourStr;
                        Date date_only_day_1h = sdf_only_day_1h.parse(hourstr_only_day_1h);
                        if (date_only_day_1h.equals(tomorrowDate)) {
                            try {
                                Calendar cal_1h = Calendar.getInstance();
                                cal_1h.setTime(date_1h);
                                int hours_1h = cal_1h.get(Calendar.HOUR_OF_DAY);
                                if ((hours_1h == 2)) {
                                    addHourEntry("02", data_1h, s,dayForecast);
                                } else if ((hours_1h == 5 )) {
                                    addHourEntry("05", data_1h, s,dayForecast);
                                } else if ((hours_1h == 8)) {
                                    addHourEntry("08", data_1h, s,dayForecast);
                                } else if ((hours_1h == 11)) {
                                    addHourEntry("11", data_1h, s,dayForecast);
                                } else if ((hours_1h == 14)) {
                                    addHourEntry("14", data_1h, s,dayForecast);
                                } else if ((hours_1h == 17)) {
                                    addHourEntry("17", data_1h, s,dayForecast);
                                } else if ((hours_1h == 20)) {
                                    addHourEntry("20", data_1h, s,dayForecast);
                                } else if ((hours_1h == 23)) {
                                    addHourEntry("23", data_1h, s,dayForecast);
                                }
                            } catch (Exception e) {
                            }
                            oneHourBehind = true;
                        } else {
                            if(oneHourBehind){
                                //stop here
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // unparsable hour, skip it
                    }
                }
            }

            // Days after tomorrow are added with hourly left null.
            daysForecast.add(dayForecast);

            dayCount += 1;
        }

        // The link item is appended after all days and carries only the url and viewType 1, the
        // same viewType as a day item.
        if( !(url == null || url.isEmpty()) ) {
            // add Link item
            DayForecast linkForeCast = new DayForecast();
            linkForeCast.viewType = 1;
            linkForeCast.link = url;
            daysForecast.add(linkForeCast);
        }

        // Mode 0 uses a 12dp margin; modes 1 and 2 both use 18dp.
        int bottomMargin = 12;
        if( AGActionBarActivity.bottomBarLayoutMode == 1) {
            bottomMargin = 18;
        }  else if( AGActionBarActivity.bottomBarLayoutMode == 2) {
            bottomMargin = 18;
        }
        // Converts dp to pixels: 18dp at density 2 gives 36px.
        bottomMargin = (int) ( bottomMargin * AGActionBarActivity.displayMetrics.density);

        int currentOrientation = getResources().getConfiguration().orientation;
        // The values of bottomBarLayoutMode pick the side padding; other values leave the padding
        // from the layout untouched.
        if( AGActionBarActivity.bottomBarLayoutMode == 0) {
            weatherList.setPadding(bottomMargin, 0, bottomMargin, bottomMargin);
            int calcBorder;
            if( currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, half the difference between width and height is added to each
                // side: 24px margin, 1920×1080 gives (48 + 840) / 2 = 444px.
                calcBorder = (int)((bottomMargin * 2 + (AGActionBarActivity.displayMetrics.widthPixels - AGActionBarActivity.displayMetrics.heightPixels)) / 2f);
                weatherList.setPadding(calcBorder, 0, calcBorder, bottomMargin);
            }
        } else if(AGActionBarActivity.bottomBarLayoutMode == 1) {
            // Centres a 480dp column: at density 2 and 1200px width, (1200 - 960) / 2 = 120px per
            // side; a narrower screen gives negative padding.
            float layoutWidth = AGActionBarActivity.displayMetrics.density * 480f;
            int border = (int)(((float)AGActionBarActivity.displayMetrics.widthPixels - layoutWidth) / 2f);
            weatherList.setPadding(border, 0, border, bottomMargin);
        } else if(AGActionBarActivity.bottomBarLayoutMode == 2) {
            // Same centring with a 560dp column.
            float layoutWidth = AGActionBarActivity.displayMetrics.density * 560f;
            int border = (int)(((float)AGActionBarActivity.displayMetrics.widthPixels - layoutWidth) / 2f);
            weatherList.setPadding(border, 0, border, bottomMargin);
        }

        // The adapter also receives the pixel margin computed above.
        WeatherGridAdapter adapter = new WeatherGridAdapter(HotelInfoWeatherActivity.this, daysForecast, bottomMargin);
        weatherList.setAdapter(adapter);
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        // Records this screen as the last page when it is destroyed.
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoWeatherActivity");
    }

    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);

        // Back first hides a services list whose view is visible; only otherwise does it leave the
        // screen.
        if(serviceListFragment!=null
                && serviceListFragment.getView()!=null
                && serviceListFragment.getView().getVisibility()==View.VISIBLE
                && serviceListContainer!=null ) {
            // list is visible
            hideServiceList();
        } else{
            super.onBackPressed();
            // Plays the reverse of the entry animation pair used when opening pages.
            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);

        }
    }

    /**
     * Appends one HourEntry for index s of the hourly series to dayForecast.hourly, which must
     * already be non-null; entryTime is the slot label supplied by the caller.
     */
    public final void addHourEntry(String entryTime, MeteoHoursData data_1h, int s, DayForecast dayForecast){
        HourEntry he;
        he = new HourEntry();
        he.values = new ArrayList();

        he.values.add(entryTime);
        Integer pictocode;

        pictocode = (Integer) data_1h.getPictocode().get(s);
        String icon;
        // Hourly codes map to an icon id; codes outside every listed range, including 0 and
        // anything above 35, fall back to "w_16".
        if ((pictocode >= 1 && pictocode <= 3) || (pictocode >= 13 && pictocode <= 15)) {
            icon = "w_1";
        } else if( pictocode >= 4 && pictocode <= 6) {
            icon = "w_2";
        } else if ( (pictocode >= 7 && pictocode <= 12) || (pictocode >= 19 && pictocode <= 21)) {
            icon = "w_3";
        } else if ( pictocode == 22 ) {
            icon = "w_4";
        } else if ( (pictocode >= 16 && pictocode <= 18) ) {
            icon = "w_5";
        } else if( pictocode == 23 ) {
            icon = "w_6";
        } else if ( (pictocode >= 27 && pictocode <= 28) ) {
            icon = "w_8";
        } else if ( pictocode == 29 || pictocode == 26 ) {
            icon = "w_9";
        } else if ( pictocode == 33 || pictocode == 25 ) {
            icon = "w_12";
        } else if ( pictocode == 34 || pictocode == 24 ) {
            icon = "w_13";
        } else if ( pictocode == 31 ) {
            icon = "w_14";
        } else if ( pictocode == 32 ) {
            icon = "w_15";
        } else if ( pictocode == 30 ) {
            icon = "w_30";
        } else if ( pictocode == 35 ) {
            icon = "w_35";
        } else {
            icon = "w_16";
        }

        he.values.add(icon);
        // Formatted like the daily values: truncated toward zero, "+" only when positive.
        int temp = (((Double) data_1h.getTemperature().get(s)).intValue());
        String temp_plus = temp > 0 ? "+" : "";
        String temperature = temp_plus + temp + "\u2103";
        he.values.add(temperature);

        // Wind direction is added as a raw value turned into a string.
        he.values.add(data_1h.getWinddirection().get(s) + "");
        // Rounded half up, unlike the daily mean speed: 2.5 becomes "3 m/s".
        int wind_speed = (int) ((Double) data_1h.getWindspeed().get(s) + 0.5);
        he.values.add(wind_speed + " m/s");
        // Fixed icon id for the precipitation column.
        he.values.add("w_drop");
        // precipitation of this hour and the two hours before it
        double previous2HoursPrecipiatation1h = (double) data_1h.getPrecipitation().get(s);
        // The index guards skip the hours before the start of the series: at s = 0 only hour s
        // counts, at s = 1 hours s and s - 1.
        if (s > 0) {
            try {
                previous2HoursPrecipiatation1h = previous2HoursPrecipiatation1h + (double) data_1h.getPrecipitation().get(s - 1);
            } catch (Exception e) {
            }
        }
        if (s > 1) {
            try {
                previous2HoursPrecipiatation1h = previous2HoursPrecipiatation1h + (double) data_1h.getPrecipitation().get(s - 2);
            } catch (Exception e) {
            }
        }
        // Sum rounded half up: 0.4 + 0.3 + 0.2 = 0.9, plus 0.5 is 1.4, giving 1.
        previous2HoursPrecipiatation1h = (int) (previous2HoursPrecipiatation1h + 0.5);

        float previous3HoursprecipiationProbability1h = ((Double) data_1h.getPrecipitation().get(s)).intValue();
        float previous3HoursprecipiationProbability1hH1H2 = 0f;
        if (s > 0) {
            try {
                previous3HoursprecipiationProbability1hH1H2 = previous3HoursprecipiationProbability1hH1H2 + ((Double) data_1h.getPrecipitation().get(s - 1)).intValue();
            } catch (Exception e) {
            }
        }
        if (s > 1) {
            try {
                previous3HoursprecipiationProbability1hH1H2 = previous3HoursprecipiationProbability1hH1H2 + ((Double) data_1h.getPrecipitation().get(s - 2)).intValue();
            } catch (Exception e) {
            }
        }
        // average over the three hours
        previous3HoursprecipiationProbability1h = (previous3HoursprecipiationProbability1h + previous3HoursprecipiationProbability1hH1H2) / 3;

        // Both figures are cut to int before formatting, giving text such as "1 mm, 0%".
        he.values.add((int) previous2HoursPrecipiatation1h + " mm, " + (int) previous3HoursprecipiationProbability1h + "%");
        dayForecast.hourly.add(he);

    }
}
