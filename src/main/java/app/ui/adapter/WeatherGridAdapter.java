/*
 * Shows a list of daily weather forecasts in a RecyclerView. Each DayForecast's mutable viewType
 * field does two jobs: it picks the card layout and it records the card's current state (1
 * compact, 50–69 medium, 100–119 expanded with an hourly table). Taps rewrite that field and call
 * notifyItemChanged, so RecyclerView asks getItemViewType again, inflates the matching layout in
 * onCreateViewHolder and fills it in onBindViewHolder. Daylight windows parsed from the sunHours
 * of items 0 and 1 are cached in four adapter fields and reused to shade hourly cells outside
 * daylight. Cards that carry a link open it instead of changing size.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.imageloader.ImageLoader;
import app.imageloader.ImageRequest;
import app.state.AppState;
import app.util.ToolsString;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoWeatherActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The adapter reads each forecast's viewType from the list and writes it back there. It never
 * keeps a separate state array, so the list itself is the only record of which cards are compact,
 * medium or expanded.
 */
public final class WeatherGridAdapter extends RecyclerView.Adapter<WeatherGridAdapter.WeatherViewHolder> {
    /**
     * Static, so every adapter instance shares one Activity and the most recent constructor call
     * wins. getActivity(), the click handlers and all of binding read it for resources, the
     * package name, toasts and starting activities.
     */
    public static Activity activity;
    /**
     * The caller's list itself, not a copy, so viewType changes made by the click handlers are
     * visible to anything else holding it. Entries at positions 0 and 1 also supply the hourly
     * table rows.
     */
    public List<HotelInfoWeatherActivity.DayForecast> items;
    /**
     * Top margin in pixels for each card. The holder constructor reads it, so changing it later
     * affects only holders created after the change.
     */
    public int topMargin;

    /**
     * Daylight window of item 0, filled lazily from its sunHours the first time position 0 is
     * bound in the expanded layout. Null means not parsed yet or parsing failed, and no method in
     * this class clears it once set.
     */
    public Date firstSlotStart;
    public Date firstSlotEnd;

    /**
     * Daylight window of item 1, parsed from items.get(1).sunHours either when position 0 expands
     * and borrows item 1's hours, or when position 1 expands. Whichever runs first fills it, and
     * later binds skip parsing while both ends are set.
     */
    public Date secondSlotStart;
    public Date secondSlotEnd;

    /**
     * One holder class serves all three layouts, so findViewById returns null for ids a given
     * layout lacks. Binding checks url, detailsLayout and the arrow image for null before use. The
     * other views are used directly on the paths that reach them. The whole item view is the click
     * target handled by onClick below.
     */
    public final class WeatherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public CardView card;
        public LinearLayout panelA;
        public LinearLayout panelB;
        public LinearLayout panelC;

        public TextView weekDayName;
        public TextView dayNumber;
        public ImageView dayIcon;
        public TextView maxDayTemp;
        public TextView minDayTemp;

        public ImageView windDirection;
        public TextView wind;
        public TextView precipitation;
        public TextView commonDesc;
        public TextView sunHours;
        public TextView humidity;
        public TextView pressure;

        /**
         * Marker image for link cards. Its presence in the layout, together with a non-empty link,
         * decides both in onClick and in onBindViewHolder that the card is treated as a link
         * rather than a forecast.
         */
        public ImageView url;

        /**
         * Small header icons; binding swaps both to dark-blue drawables when the day's icon is a
         * light one (sunny, partly_cloudy, snow).
         */
        public ImageView sunIcon;
        public ImageView crescentIcon;

        /**
         * Icons in the detail rows of medium and expanded cards, recoloured to dark blue under the
         * same light-icon test.
         */
        public ImageView sunIcon2;
        public ImageView dropIcon;

        /**
         * Tappable details strip with its label. Binding first hides it on every card and shows it
         * again only for positions 0 and 1 when they have hourly entries.
         */
        public TextView detailsText;
        public LinearLayout detailsLayout;

    /**
     * Looks up each child view once, so binding does not search the tree again for these fields.
     * It also makes the whole item clickable. When the layout has a details strip, the strip gets
     * its own listener; a tap on the strip is handled there and does not reach the item's onClick.
     */
    public WeatherViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            card = (CardView) itemView.findViewById(R.id.weather_item);
            // Change the top margin of the card view
            // Resize the height of the card view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // topMargin belongs to the outer adapter and is reachable here because the holder
                // is a non-static inner class. Only the top edge gets a margin; the card fills the
                // width and wraps its content.
                params.setMargins(0, topMargin, 0, 0);
                card.setLayoutParams(params);

            panelA = (LinearLayout) itemView.findViewById(R.id.ll_a);
            panelB = (LinearLayout) itemView.findViewById(R.id.ll_b);
            panelC = (LinearLayout) itemView.findViewById(R.id.ll_c);

            weekDayName = (TextView) itemView.findViewById(R.id.weekDayName);
            dayNumber = (TextView) itemView.findViewById(R.id.dayNumber);
            dayIcon = (ImageView) itemView.findViewById(R.id.dayIcon);
            maxDayTemp = (TextView) itemView.findViewById(R.id.maxDayTemp);
            minDayTemp = (TextView) itemView.findViewById(R.id.minDayTemp);

            windDirection = (ImageView) itemView.findViewById(R.id.windDirection);
            wind = (TextView) itemView.findViewById(R.id.wind);
            precipitation = (TextView) itemView.findViewById(R.id.precipitation);
            commonDesc = (TextView) itemView.findViewById(R.id.commonDesc);
            sunHours = (TextView) itemView.findViewById(R.id.sunHours);
            humidity = (TextView) itemView.findViewById(R.id.humidity);
            pressure = (TextView) itemView.findViewById(R.id.pressure);

            // Each lookup below returns null when the inflated layout has no view with that id.
            url = (ImageView)itemView.findViewById(R.id.url);

            sunIcon = (ImageView) itemView.findViewById(R.id.w_sun_img);
            crescentIcon = (ImageView) itemView.findViewById(R.id.w_crescent_img);

            sunIcon2 = (ImageView) itemView.findViewById(R.id.w_sun_img_2);
            dropIcon = (ImageView) itemView.findViewById(R.id.w_drop_img);

            detailsText = (TextView) itemView.findViewById(R.id.details_tx_2);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.details_ll_2);

            // Only layouts that contain the details strip get the expand/collapse listener.
            if(detailsLayout!=null){
                detailsLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // The position is read at tap time rather than captured at bind time,
                        // because a recycled holder may later show a different item.
                        int pos = getAdapterPosition();
                        // Types 1 and 4000 are left unchanged, so for them the strip ignores the
                        // tap.
                        if (items.get(pos).viewType == 1 || items.get(pos).viewType == 4000){
                            return;
                        }
                        int newViewType;
                        // Expanded (100–119) collapses to medium by subtracting 50, and medium
                        // (50–69) expands by adding 50. The offset inside the range is kept: 53
                        // becomes 103 and back to 53. Any other value becomes 0.
                        if (items.get(pos).viewType >= 100 && items.get(pos).viewType < 120) {
                            newViewType = items.get(pos).viewType - 50;
                        } else {
                            if(items.get(pos).viewType >= 50 && items.get(pos).viewType < 70) {
                                newViewType = items.get(pos).viewType + 50;
                            }else {
                                newViewType = 0;
                            }
                        }

                        // The model is written first and then notified. RecyclerView then calls
                        // getItemViewType for the position, and a changed type gets a holder of
                        // the other layout, which is bound from the updated item.
                        items.get(pos).viewType = newViewType;
                        notifyItemChanged(pos);
                    }
                });
            }
        }

        /**
         * Handles taps on the whole card. A link card opens its link; every other card steps
         * through its size states.
         */
        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();

            // The link branch runs only when the holder's layout has the url image and the item's
            // link is non-empty. Such a card returns early either way, so its viewType never
            // changes.
            if(url != null){
                if(items.get(pos).link != null && !items.get(pos).link.isEmpty()){
                    // Without a usable connection only a toast with the network_unavailable string
                    // is shown and no activity is started.
                    if(AppState.isConnectionUsable()) {
                        Intent i;
                        // AppData decides per link. The in-app WebActivity receives the link under
                        // the key_url extra; otherwise the Uri from ToolsString.toUri goes out as
                        // ACTION_VIEW to whichever app handles it.
                        if (AppData.useEmbededBrowser(items.get(pos).link)) {
                            i = new Intent(activity, WebActivity.class);
                            i.putExtra("key_url", items.get(pos).link);
                        } else {
                            i = new Intent(Intent.ACTION_VIEW, ToolsString.toUri(items.get(pos).link));
                        }
                        activity.startActivity(i);
                        // Sets the slide animations for the transition just requested; it has to
                        // come right after startActivity to apply to that transition.
                        activity.overridePendingTransition(R.anim.move_in, R.anim.move_out);
                    }else{
                        AGActionBarActivity.showToast(activity.getResources().getString(R.string.network_unavailable));
                    }

                    return;
                }
            }

            // Size cycle for plain cards. Expanded 100–119 drops 50 to medium, medium 50–69
            // returns to compact 1, and compact 1 becomes medium as position+50 (position 0 gives
            // 50, position 3 gives 53). Anything else becomes 0. Medium goes to compact here,
            // whereas the details strip sends it to expanded.
            int newViewType;
            if (items.get(pos).viewType >= 100 && items.get(pos).viewType < 120) {
                newViewType = items.get(pos).viewType - 50;
            } else {
                if(items.get(pos).viewType >= 50 && items.get(pos).viewType < 70) {
                    newViewType = 1;
                }else{
                    if(items.get(pos).viewType == 1){
                        newViewType = pos + 50;
                    }else{
                        newViewType = 0;
                    }
                }
            }

            // Same write-then-notify order as the strip listener, so the next bind sees the new
            // type and layout.
            items.get(pos).viewType = newViewType;
            notifyItemChanged(pos);
        }
    }

    /**
     * Stores the list by reference and the activity in the static field. All four slot dates start
     * null and are filled only during binding.
     */
    public WeatherGridAdapter(Activity activity, List<HotelInfoWeatherActivity.DayForecast> dataSet, int topMargin) {
        items = dataSet;
        this.activity = activity;
        this.topMargin = topMargin;
    }

    /**
     * Maps the view type from getItemViewType to a layout: 1 to layout a, 50–69 to layout b,
     * 100–119 to layout c. The range alone picks the layout, so 50 and 53 inflate the same medium
     * layout. The parent is passed with attach set to false, as RecyclerView requires.
     */
    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        if(viewType == 1) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_grid_item_a, viewGroup, false);
        }else{
            if(viewType >= 50 && viewType < 70) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_grid_item_b, viewGroup, false);
            }else{
                if(viewType >= 100 && viewType < 120) {
                    v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.weather_grid_item_c, viewGroup, false);
                }
            }
        }

        return new WeatherViewHolder(v);
    }

    /**
     * Recycled holders keep state from earlier binds, so the url marker and details strip are
     * hidden first. A link card is then drawn and the method returns. Otherwise it sets, in order:
     * the header, the type-specific panel, the hourly table for positions 0 and 1, and, for
     * expanded cards, a background image. Text colours are only ever changed to dark blue and are
     * never reset.
     */
    @Override
    public void onBindViewHolder(WeatherViewHolder viewHolder, final int position) {
        HotelInfoWeatherActivity.DayForecast item = items.get(position);

        // Reset first so a holder that last showed a link card or the details strip does not keep
        // them visible for this item.
        if(viewHolder.url != null) viewHolder.url.setVisibility(View.GONE);
        if(viewHolder.detailsLayout != null) viewHolder.detailsLayout.setVisibility(View.GONE);

        if(viewHolder.url != null){
            // getItems returns a raw List, so the element is cast back to DayForecast; it is the
            // same object as item above.
            if(((HotelInfoWeatherActivity.DayForecast) getItems(this).get(position)).link != null
                    && !((HotelInfoWeatherActivity.DayForecast) getItems(this).get(position)).link.isEmpty()){
                viewHolder.url.setVisibility(View.VISIBLE);
                // Link cards get a plain white background and skip every forecast field that
                // follows.
                viewHolder.card.setBackgroundColor(getActivity().getResources().getColor(R.color.color_white_true));
                return;
            }
        }

        // An item without an icon name counts as having no forecast. Only the two temperature
        // views are hidden, and the rest of the holder keeps whatever the previous bind left.
        if(item.iconName != null){
            viewHolder.weekDayName.setText(item.dayName);
            viewHolder.dayNumber.setText(item.dayLabel);

                // Light icons (names containing sunny, partly_cloudy or snow) use a dark-blue
                // drawable named iconId plus _darkblue, and the header text and icons switch to
                // colorPrimary2. The same test recurs throughout binding. getIdentifier returns 0
                // when no drawable has the built name.
                if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                    String darkblue = "_darkblue";
                    int resID = getActivity().getResources().getIdentifier(item.iconId + darkblue, "drawable", getActivity().getPackageName());
                    viewHolder.dayIcon.setImageResource(resID);
                    viewHolder.weekDayName.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    viewHolder.dayNumber.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                    viewHolder.sunIcon.setImageResource(R.drawable.w_sun_darkblue);
                    viewHolder.crescentIcon.setImageResource(R.drawable.w_crescent_darkblue);
                } else {
                    // Other icons use iconId itself as the drawable name, with the layout's
                    // default colours.
                    int resID = getActivity().getResources().getIdentifier(item.iconId, "drawable", getActivity().getPackageName());
                    viewHolder.dayIcon.setImageResource(resID);
                }

            viewHolder.maxDayTemp.setText(item.maxTemp);
            viewHolder.minDayTemp.setText(item.minTemp);

                    // Each layout takes its panel background from a drawable named w_ + iconName +
                    // a suffix: _1 for compact, _2 for medium. For example, iconName sunny in a
                    // medium card gives w_sunny_2. The expanded suffix _3 is handled near the end
                    // of this method.
                    if (item.viewType == 1) {
                        String mainColor = "_1";
                        int backgroundResID = getActivity().getResources().getIdentifier("w_" + item.iconName + mainColor, "drawable", getActivity().getPackageName());
                        viewHolder.panelA.setBackgroundResource(backgroundResID);
                    } else {
                        if (item.viewType >= 50 && item.viewType < 70) {
                            String mainColor = "_2";
                            int backgroundResID = getActivity().getResources().getIdentifier("w_" + item.iconName + mainColor, "drawable", getActivity().getPackageName());
                            viewHolder.panelB.setBackgroundResource(backgroundResID);

                            // Medium cards show the full set of day details as plain strings taken
                            // from the forecast.
                            viewHolder.wind.setText(item.wind);
                            viewHolder.precipitation.setText(item.precipitation);
                            viewHolder.commonDesc.setText(item.description);
                            viewHolder.sunHours.setText(item.sunHours);
                            viewHolder.humidity.setText(item.humidity);
                            viewHolder.pressure.setText(item.pressure);

                            if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                // Recolours all detail texts, including the humidity and pressure
                                // labels found by id, to colorPrimary2 so they stay readable on a
                                // light background.
                                viewHolder.commonDesc.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.commonDesc.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.sunHours.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.humidity.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.pressure.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                viewHolder.wind.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.precipitation.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                ((TextView) viewHolder.itemView.findViewById(R.id.humidityWord)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                ((TextView) viewHolder.itemView.findViewById(R.id.pressureWord)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                viewHolder.sunIcon2.setImageResource(R.drawable.w_sun_darkblue);
                                viewHolder.dropIcon.setImageResource(R.drawable.w_drop_darkblue);
                                viewHolder.windDirection.setImageResource(R.drawable.w_wind_rotate_darkblue);

                                viewHolder.detailsText.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                            }

                            // windDirection is applied as a rotation in degrees to the wind arrow
                            // image.
                            viewHolder.windDirection.setRotation(item.windDirection);
                        } else {
                            // Expanded cards set the same texts and rotation here. Their colouring
                            // and background image are applied after the hourly table further
                            // down.
                            if (item.viewType >= 100 && item.viewType < 120) {
                                viewHolder.windDirection.setRotation(item.windDirection);
                                viewHolder.wind.setText(item.wind);
                                viewHolder.precipitation.setText(item.precipitation);
                                viewHolder.commonDesc.setText(item.description);
                                viewHolder.sunHours.setText(item.sunHours);
                                viewHolder.humidity.setText(item.humidity);
                                viewHolder.pressure.setText(item.pressure);
                            }
                        }
                    }

                        // Only positions 0 and 1 get the details strip and the hourly table, and
                        // only when they have at least one hourly entry.
                        if (position == 0) {
                            if(item.hourly != null && !item.hourly.isEmpty()) {
                                if (viewHolder.detailsLayout != null) {
                                    viewHolder.detailsLayout.setVisibility(View.VISIBLE);
                                }

                                ImageView arrowImg;
                                arrowImg = ((ImageView) viewHolder.itemView.findViewById(R.id.arrow_down_2)); //in case it doesnt exist recycler view

                                // The expanded layout shows the close arrow and fills the table;
                                // the medium layout only shows the open arrow.
                                if (item.viewType >= 100 && item.viewType < 120) {
                                    // The slot is parsed once per adapter; later binds reuse the
                                    // cached dates.
                                    if (getFirstSlotStart(this) == null || getFirstSlotEnd(this) == null) {
                                        try {
                                            // sunHours is read as start and end separated by a
                                            // dash. For 06:30 - 19:45, the dash split and trim
                                            // give 06:30 and 19:45, and the colon split gives hour
                                            // 6 minute 30 and hour 19 minute 45. A missing part or
                                            // a non-number throws, and the empty catch leaves the
                                            // slot incomplete, which turns off shading.
                                            String[] hours = item.sunHours.split("-");
                                            hours[0] = hours[0].trim();
                                            String[] hoursStart = hours[0].split(":");
                                            hours[1] = hours[1].trim();
                                            String[] hoursEnd = hours[1].split(":");

                                            // Both ends are set on the current date with seconds
                                            // and milliseconds cleared. They compare against hour
                                            // dates built the same way, so only the time of day
                                            // matters.
                                            Calendar startHour = Calendar.getInstance();
                                            startHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursStart[0]));
                                            startHour.set(Calendar.MINUTE, Integer.parseInt(hoursStart[1]));
                                            startHour.set(Calendar.SECOND, 0);
                                            startHour.set(Calendar.MILLISECOND, 0);
                                            setFirstSlotStart(this, startHour.getTime());

                                            Calendar endHour = Calendar.getInstance();
                                            endHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursEnd[0]));
                                            endHour.set(Calendar.MINUTE, Integer.parseInt(hoursEnd[1]));
                                            endHour.set(Calendar.SECOND, 0);
                                            endHour.set(Calendar.MILLISECOND, 0);
                                            setFirstSlotEnd(this, endHour.getTime());
                                        } catch (Exception e) {

                                        }
                                    }

                                    if (arrowImg != null) {
                                        if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                            arrowImg.setImageResource(R.drawable.w_details_close_darkblue);
                                        } else {
                                            arrowImg.setImageResource(R.drawable.w_details_close);
                                        }
                                    }

                                    // hour counts table rows (ids hour_<row>), column counts cells
                                    // within a row (ids hour_<row>_<column>).
                                    int hour = 0;
                                    int column = 0;
                                    String packageName = this.getActivity().getPackageName();

                                    // Each HourEntry fills one row. Its values are consumed in
                                    // order, so their position in the list decides which cell each
                                    // one lands in.
                                    for (HotelInfoWeatherActivity.HourEntry hourlyItem : item.hourly) {
                                        column = 0;
                                        Date hourDate = null;
                                        for (String value : hourlyItem.values) {
                                            // Builds cell id names such as hour_2_3 for row 2,
                                            // column 3 and resolves them at run time. The layout
                                            // must define an id for every row and column reached
                                            // here.
                                            int tableItemResID = this.getActivity().getResources()
                                                    .getIdentifier("hour_" + hour + "_" + column, "id", packageName);
                                            // Column 0 holds the hour. It is shown as text and
                                            // also turned into a Date at that hour today, so
                                            // column 2 can be tested against the daylight slot.
                                            // Integer.parseInt needs a plain integer here;
                                            // otherwise the exception leaves onBindViewHolder.
                                            if (column == 0) {
                                                Calendar calendarHour = Calendar.getInstance();
                                                calendarHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
                                                calendarHour.set(Calendar.MINUTE, 0);
                                                calendarHour.set(Calendar.SECOND, 0);
                                                calendarHour.set(Calendar.MILLISECOND, 0);
                                                hourDate = calendarHour.getTime();

                                                ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                            } else {
                                                // Column 1 holds a drawable name for the hour's
                                                // icon, replaced by its _darkblue variant for light
                                                // day icons.
                                                if (column == 1) {
                                                    int resID = getActivity().getResources().getIdentifier(value, "drawable", packageName);
                                                    if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                        resID = getActivity().getResources().getIdentifier(value + "_darkblue", "drawable", packageName);
                                                    }
                                                    ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(resID);
                                                } else {
                                                    // Column 2 is text, shaded with w_background_2 and
                                                    // white text when its hour falls outside the slot.
                                                    // With a 06:30–19:45 slot, hour 5 is before the
                                                    // start and shaded, hour 19 is inside and plain, and
                                                    // hour 20 is after the end and shaded.
                                                    if (column == 2) {
                                                        ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                        if (hourDate != null) {
                                                            if (getFirstSlotStart(this) != null && getFirstSlotEnd(this) != null) {
                                                                if (hourDate.before(getFirstSlotStart(this)) || hourDate.after(getFirstSlotEnd(this))){
                                                                    viewHolder.itemView.findViewById(tableItemResID).setBackgroundResource(R.drawable.w_background_2);
                                                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setTextColor(Color.WHITE);
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Column 3 is the wind arrow; its value is parsed as
                                                        // a float and used as the rotation in degrees.
                                                        if (column == 3) {
                                                            if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                                ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(R.drawable.w_wind_rotate_darkblue);
                                                            }

                                                            viewHolder.itemView.findViewById(tableItemResID).setRotation(Float.parseFloat(value));
                                                        } else {
                                                            // Column 5 keeps its drop image and is only
                                                            // recoloured; every other column, such as 4 or 6,
                                                            // takes the value as text.
                                                            if (column == 5) {
                                                                if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                                    ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(R.drawable.w_drop_darkblue);
                                                                }
                                                            } else {
                                                                ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Advanced for every value, so the Nth value of an
                                            // entry always goes to column N-1.
                                            column++;
                                        }

                                        // The row container is made visible after filling, because
                                        // a holder recycled from an earlier bind of position 1 may
                                        // still have it hidden.
                                        int hourResID = this.getActivity().getResources()
                                                .getIdentifier("hour_" + hour, "id", packageName);
                                        viewHolder.itemView.findViewById(hourResID).setVisibility(View.VISIBLE);

                                        hour++;
                                    }

                                    // The next day's hours continue in the rows after this day's
                                    int secondSlotFormHour = hour;
                                    // Position 0's table continues with item 1's hours in the rows
                                    // left over. Item 1's slot is parsed here if no earlier bind
                                    // has set it.
                                    if (getSecondSlotStart(this) == null || getSecondSlotEnd(this) == null) {
                                        try {
                                            // Reads items.get(1), so this path expects at least
                                            // two items, with item 1 having sunHours and hourly
                                            // data. The try covers only the slot parsing, not the
                                            // loop below.
                                            String[] hours = items.get(1).sunHours.split("-");
                                            hours[0] = hours[0].trim();
                                            String[] hoursStart = hours[0].split(":");
                                            hours[1] = hours[1].trim();
                                            String[] hoursEnd = hours[1].split(":");

                                            Calendar startHour = Calendar.getInstance();
                                            startHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursStart[0]));
                                            startHour.set(Calendar.MINUTE, Integer.parseInt(hoursStart[1]));
                                            startHour.set(Calendar.SECOND, 0);
                                            startHour.set(Calendar.MILLISECOND, 0);
                                            setSecondSlotStart(this, startHour.getTime());

                                            Calendar endHour = Calendar.getInstance();
                                            endHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursEnd[0]));
                                            endHour.set(Calendar.MINUTE, Integer.parseInt(hoursEnd[1]));
                                            endHour.set(Calendar.SECOND, 0);
                                            endHour.set(Calendar.MILLISECOND, 0);
                                            setSecondSlotEnd(this, endHour.getTime());
                                        } catch (Exception e) {

                                        }
                                    }

                                    // Filling stops once row 7 is used, because the table has rows
                                    // 0 to 7. For example, if item 0 has 5 entries, item 1's first
                                    // three fill rows 5, 6 and 7 and the rest are skipped. Shading
                                    // here uses item 1's slot, while icon colours follow item 0.
                                    for (HotelInfoWeatherActivity.HourEntry hourlyItem : items.get(1).hourly) {
                                        if(secondSlotFormHour < 8) {
                                            column = 0;
                                            Date hourDate = null;
                                            for (String value : hourlyItem.values) {
                                                int tableItemResID = this.getActivity().getResources()
                                                        .getIdentifier("hour_" + secondSlotFormHour + "_" + column, "id", packageName);
                                                if (column == 0) {
                                                    Calendar calendarHour = Calendar.getInstance();
                                                    calendarHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
                                                    calendarHour.set(Calendar.MINUTE, 0);
                                                    calendarHour.set(Calendar.SECOND, 0);
                                                    calendarHour.set(Calendar.MILLISECOND, 0);
                                                    hourDate = calendarHour.getTime();

                                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                } else {
                                                    if (column == 1) {
                                                        int resID = getActivity().getResources().getIdentifier(value, "drawable", packageName);
                                                        if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                            resID = getActivity().getResources().getIdentifier(value + "_darkblue", "drawable", packageName);
                                                        }
                                                        ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(resID);
                                                    } else {
                                                        if (column == 2) {
                                                            ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                            if (hourDate != null) {
                                                                if (getSecondSlotStart(this) != null && getSecondSlotEnd(this) != null) {
                                                                    if (hourDate.before(getSecondSlotStart(this)) || hourDate.after(getSecondSlotEnd(this))) {
                                                                        viewHolder.itemView.findViewById(tableItemResID).setBackgroundResource(R.drawable.w_background_2);
                                                                        ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setTextColor(Color.WHITE);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            if (column == 3) {
                                                                if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                                    ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(R.drawable.w_wind_rotate_darkblue);
                                                                }

                                                                viewHolder.itemView.findViewById(tableItemResID).setRotation(Float.parseFloat(value));
                                                            } else {
                                                                if (column == 5) {
                                                                    if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                                        ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(R.drawable.w_drop_darkblue);
                                                                    }
                                                                } else {
                                                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                column++;
                                            }

                                            int hourResID = this.getActivity().getResources()
                                                    .getIdentifier("hour_" + secondSlotFormHour, "id", packageName);
                                            viewHolder.itemView.findViewById(hourResID).setVisibility(View.VISIBLE);

                                            // Rows only grow; this counter is local, so every bind
                                            // starts again from where item 0's rows ended.
                                            secondSlotFormHour++;
                                        }
                                    }
                                } else {
                                    // A collapsed medium card at position 0 only gets the open
                                    // arrow, dark blue for light icons.
                                    if (item.viewType >= 50 && item.viewType < 70) {
                                        if (arrowImg != null) {
                                            if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                arrowImg.setImageResource(R.drawable.w_details_open_darkblue);
                                            } else {
                                                arrowImg.setImageResource(R.drawable.w_details_open);
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            // Position 1 fills only its own hours, starting at row 0, and shades
                            // them with the second slot. It parses that slot from its own sunHours
                            // unless the slot is already cached.
                            if (position == 1) {
                                if(item.hourly != null && !item.hourly.isEmpty()) {
                                    if (viewHolder.detailsLayout != null) {
                                        viewHolder.detailsLayout.setVisibility(View.VISIBLE);
                                    }

                                    ImageView arrowImg;
                                    arrowImg = ((ImageView) viewHolder.itemView.findViewById(R.id.arrow_down_2)); //in case it doesnt exist recycler view

                                    if (item.viewType >= 100 && item.viewType < 120) {
                                        // Same format and failure handling as the first slot. A
                                        // bind of position 0 may already have filled this slot
                                        // from the same item.
                                        if (getSecondSlotStart(this) == null || getSecondSlotEnd(this) == null) {
                                            try {
                                                String[] hours = item.sunHours.split("-");
                                                hours[0] = hours[0].trim();
                                                String[] hoursStart = hours[0].split(":");
                                                hours[1] = hours[1].trim();
                                                String[] hoursEnd = hours[1].split(":");

                                                Calendar startHour = Calendar.getInstance();
                                                startHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursStart[0]));
                                                startHour.set(Calendar.MINUTE, Integer.parseInt(hoursStart[1]));
                                                startHour.set(Calendar.SECOND, 0);
                                                startHour.set(Calendar.MILLISECOND, 0);
                                                setSecondSlotStart(this, startHour.getTime());

                                                Calendar endHour = Calendar.getInstance();
                                                endHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursEnd[0]));
                                                endHour.set(Calendar.MINUTE, Integer.parseInt(hoursEnd[1]));
                                                endHour.set(Calendar.SECOND, 0);
                                                endHour.set(Calendar.MILLISECOND, 0);
                                                setSecondSlotEnd(this, endHour.getTime());
                                            } catch (Exception e) {

                                            }
                                        }

                                        if (arrowImg != null) {
                                            if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                arrowImg.setImageResource(R.drawable.w_details_close_darkblue);
                                            } else {
                                                arrowImg.setImageResource(R.drawable.w_details_close);
                                            }
                                        }

                                        int hour = 0;
                                        int column = 0;
                                        String packageName = this.getActivity().getPackageName();

                                        // Same cell layout as for position 0: hour, icon, shaded
                                        // text, wind rotation, text, drop, then further text.
                                        for (HotelInfoWeatherActivity.HourEntry hourlyItem : item.hourly) {
                                            column = 0;
                                            Date hourDate = null;
                                            for (String value : hourlyItem.values) {
                                                int tableItemResID = this.getActivity().getResources()
                                                        .getIdentifier("hour_" + hour + "_" + column, "id", packageName);
                                                if (column == 0) {
                                                    Calendar calendarHour = Calendar.getInstance();
                                                    calendarHour.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
                                                    calendarHour.set(Calendar.MINUTE, 0);
                                                    calendarHour.set(Calendar.SECOND, 0);
                                                    calendarHour.set(Calendar.MILLISECOND, 0);
                                                    hourDate = calendarHour.getTime();

                                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                } else {
                                                    if (column == 1) {
                                                        int resID = getActivity().getResources().getIdentifier(value, "drawable", packageName);
                                                        if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                            resID = getActivity().getResources().getIdentifier(value + "_darkblue", "drawable", packageName);
                                                        }
                                                        ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(resID);
                                                    } else {
                                                        if (column == 2) {
                                                            ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                            if (hourDate != null) {
                                                                if (getSecondSlotStart(this) != null && getSecondSlotEnd(this) != null) {
                                                                    if (hourDate.before(getSecondSlotStart(this)) || hourDate.after(getSecondSlotEnd(this))) {
                                                                        viewHolder.itemView.findViewById(tableItemResID).setBackgroundResource(R.drawable.w_background_2);
                                                                        ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setTextColor(Color.WHITE);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            if (column == 3) {
                                                                if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                                    ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(R.drawable.w_wind_rotate_darkblue);
                                                                }

                                                                viewHolder.itemView.findViewById(tableItemResID).setRotation(Float.parseFloat(value));
                                                            } else {
                                                                if (column == 5) {
                                                                    if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                                        ((ImageView) viewHolder.itemView.findViewById(tableItemResID)).setImageResource(R.drawable.w_drop_darkblue);
                                                                    }
                                                                } else {
                                                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setText(value);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                column++;
                                            }

                                            int hourResID = this.getActivity().getResources()
                                                    .getIdentifier("hour_" + hour, "id", packageName);
                                            viewHolder.itemView.findViewById(hourResID).setVisibility(View.VISIBLE);

                                            hour++;
                                        }

                                        // Rows after the last entry up to row 7 are hidden. With 5
                                        // entries, rows 5, 6 and 7 are set to GONE.
                                        for (; hour < 8; hour++) {
                                            int hourResID = this.getActivity().getResources().getIdentifier("hour_" + hour, "id", packageName);
                                            viewHolder.itemView.findViewById(hourResID).setVisibility(View.GONE);
                                        }
                                    } else {
                                        // A collapsed medium card at position 1 shows the open
                                        // arrow, like position 0.
                                        if (item.viewType >= 50 && item.viewType < 70) {
                                            if (arrowImg != null) {
                                                if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                                    arrowImg.setImageResource(R.drawable.w_details_open_darkblue);
                                                } else {
                                                    arrowImg.setImageResource(R.drawable.w_details_open);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Expanded cards get a new ImageView on each bind, loaded from drawable w_
                        // + iconName + _3, scaled with fit and centerCrop, and added to the card.
                        // panelC is then brought to the front so the texts are drawn above that
                        // image.
                        if (item.viewType >= 100 && item.viewType < 120) {
                            String mainColor = "_3";

                            int backgroundResID = getActivity().getResources().getIdentifier("w_" + item.iconName + mainColor, "drawable",
                                    getActivity().getPackageName());
                            ImageView iv = new ImageView(getActivity());

                            ImageRequest request = ImageLoader.with(getActivity()).load(backgroundResID);
                            request.fit();
                            request.centerCrop();
                            request.into(iv);

                            viewHolder.card.addView(iv);

                            viewHolder.panelC.bringToFront();
                            // Light icons also turn the detail texts, the humidity and pressure
                            // labels, the strip label and the small icons dark blue.
                            if (item.iconName.contains("sunny") || item.iconName.contains("partly_cloudy") || item.iconName.contains("snow")) {
                                viewHolder.commonDesc.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.commonDesc.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.sunHours.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.humidity.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.pressure.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                viewHolder.wind.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                viewHolder.precipitation.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                ((TextView) viewHolder.itemView.findViewById(R.id.humidityWord)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                ((TextView) viewHolder.itemView.findViewById(R.id.pressureWord)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                int column = 0;
                                String packageName = this.getActivity().getPackageName();

                                // Recolours columns 0, 4 and 6 of all eight rows, including hidden
                                // ones, so the layout must define those cell ids for rows 0 to 7.
                                for (int j = 0; j < 8; j++) {
                                    column = 0;

                                    int tableItemResID = this.getActivity().getResources()
                                            .getIdentifier("hour_" + j + "_" + column, "id", packageName);
                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                    column = 4;

                                    tableItemResID = this.getActivity().getResources()
                                            .getIdentifier("hour_" + j + "_" + column, "id", packageName);
                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));

                                    column = 6;

                                    tableItemResID = this.getActivity().getResources()
                                            .getIdentifier("hour_" + j + "_" + column, "id", packageName);
                                    ((TextView) viewHolder.itemView.findViewById(tableItemResID)).setTextColor(getActivity().getResources().getColor(R.color.colorPrimary2));
                                }

                                viewHolder.sunIcon2.setImageResource(R.drawable.w_sun_darkblue);
                                viewHolder.dropIcon.setImageResource(R.drawable.w_drop_darkblue);
                                viewHolder.windDirection.setImageResource(R.drawable.w_wind_rotate_darkblue);

                                viewHolder.detailsText.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
                            }
                        }
        } else {
            // Only the temperatures are hidden for an item without icon name; other views keep
            // earlier content.
            viewHolder.maxDayTemp.setVisibility(View.GONE);
            viewHolder.minDayTemp.setVisibility(View.GONE);
        }
    }


    /**
     * Returns the stored viewType unchanged, so the same number that records a card's state also
     * chooses its layout in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        HotelInfoWeatherActivity.DayForecast item = items.get(position);
        return item.viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static accessor returning the raw list; callers cast elements back to DayForecast, as
     * onBindViewHolder does.
     */
    public static List getItems(WeatherGridAdapter adapter){
        return adapter.items;
    }

    /**
     * Returns the static activity shared by all instances, the one passed to the latest
     * constructor call.
     */
    public static Activity getActivity(){
        return activity;
    }

    /**
     * Static accessors over the per-instance slot fields. onBindViewHolder uses a null result to
     * decide whether to parse sunHours.
     */
    public static Date getFirstSlotStart(WeatherGridAdapter adapter) {
        return adapter.firstSlotStart;
    }

    /**
     * Stores the date on the given adapter and returns the same date.
     */
    public static Date setFirstSlotStart(WeatherGridAdapter adapter, Date firstSlotStart) {
        adapter.firstSlotStart = firstSlotStart;
        return firstSlotStart;
    }

    public static Date getFirstSlotEnd(WeatherGridAdapter adapter) {
        return adapter.firstSlotEnd;
    }

    public static Date setFirstSlotEnd(WeatherGridAdapter adapter, Date firstSlotEnd) {
        adapter.firstSlotEnd = firstSlotEnd;
        return firstSlotEnd;
    }

    /**
     * Null until position 0 or position 1 parses item 1's sunHours successfully.
     */
    public static Date getSecondSlotStart(WeatherGridAdapter adapter) {
        return adapter.secondSlotStart;
    }

    public static Date setSecondSlotStart(WeatherGridAdapter adapter, Date secondSlotStart) {
        adapter.secondSlotStart = secondSlotStart;
        return secondSlotStart;
    }

    public static Date getSecondSlotEnd(WeatherGridAdapter adapter) {
        return adapter.secondSlotEnd;
    }

    /**
     * Like the other setters, it returns the value it stored, which binding ignores.
     */
    public static Date setSecondSlotEnd(WeatherGridAdapter adapter, Date secondSlotEnd) {
        adapter.secondSlotEnd = secondSlotEnd;
        return secondSlotEnd;
    }
}
