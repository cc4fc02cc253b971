/*
 * Supplies RecyclerView rows for a notification history list, where each item's gui view type
 * decides its role: type 1 is a header, type 2 a group title row, and any other type an entry row.
 * The constructor maps the current app language to a Locale and stores a month-name table for
 * Russian group titles. onBindViewHolder delegates to the holder's bind, which sets margins from
 * screen density, fills in the group or entry text, and shows an entry's card only while that
 * entry is expanded. A card click hands a composed tag string to the hosting activity.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoNotificationsHistoryActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

import logging.Logger2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to provide notification history cells.
 */
public final class NotificationHistoryAdapter extends RecyclerView.Adapter<NotificationHistoryAdapter.NotificationViewHolder> {

    /**
     * The list is held by reference, and each item's getGuiViewType chooses the layout, the holder
     * setup and the bind path.
     */
    public List<NotificationHistoryData> notifications;
    public DisplayMetrics displayMetrics;
    public Activity activity;
    public Integer itemLayoutRes;
    /**
     * A value of 0 gives 12 dp card margins, and any other value gives 18 dp.
     */
    public int marginMode;
    /**
     * Must be non-null. "ownerId" titles groups with owner info and "month" titles them with the
     * month, while any other value leaves the title unset; "month" also makes entry rows show the
     * owner name.
     */
    public String groupBy;
    /**
     * A single Calendar is reused by every bind, and only on the Russian month path.
     */
    public Calendar calendar;
    public String language;
    public Locale locale;
    public HashMap<String, String[]>  monthNames;

    /**
     * Constructor.
     */
    public NotificationHistoryAdapter(
                Activity activity,
                List<NotificationHistoryData> notifications,
                int marginMode,
                final String groupBy) {
        this.activity = activity;
        this.groupBy = groupBy;
        this.notifications = notifications;
        this.itemLayoutRes = R.layout.item_history_notification;
        this.displayMetrics = this.activity.getResources().getDisplayMetrics();
        int screenWidth = this.displayMetrics.widthPixels;
        this.marginMode = marginMode;

        calendar = Calendar.getInstance();
        // Languages other than en, de, it, fr, es and ru fall back to English. A null language
        // makes the string switch throw NullPointerException.
        language = AppPreferences.instance.getCurrentLanguage();
        switch (language) {
            case "en":
                locale = Locale.ENGLISH;
                break;

            case "de":
                locale = Locale.GERMANY;
                break;

            case "it":
                locale = Locale.ITALY;
                break;

            case "fr":
                locale = Locale.FRANCE;
                break;

            case "es":
                locale = new Locale("es", "ES");
                break;

            case "ru":
                locale = new Locale("ru", "RU");
                break;

            default:
                locale = Locale.ENGLISH;
                break;
        }

        // Only "ru" has an entry, and bind reads it by Calendar.MONTH (0 for January) in place of
        // SimpleDateFormat.
        monthNames = new HashMap<>();
        monthNames.put("ru", new String[] {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"});
    }

    @Override
    public NotificationHistoryAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 gets the header layout and every other type gets itemLayoutRes.
        return new NotificationViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(
                        viewType == 1 ?
                                R.layout.item_city_load_partner_header :
                                this.itemLayoutRes, parent, false),
                viewType);
    }
        
    /**
     * Viewholder to keep all the UI references for one notification.
     */
    public final class NotificationViewHolder
            extends
            RecyclerView.ViewHolder
            implements
            View.OnClickListener {

        public NotificationHistoryData notification;
        public LinearLayout cellLayout;
        public TextView headerText;
        public CardView card;
        public TextView groupTitleText;
        public TextView notificationTitleText;
        public TextView notificationDateText;
        public TextView hotelNameText;

        /**
         * Create a viewholder for a notification cell.
         */
        public NotificationViewHolder(final View root, int viewType) {
            super(root);
            // Header holders keep only headerText and leave card and the other views null, so bind
            // must return early for type 1.
            if (viewType == 1) {
                headerText = root.findViewById(R.id.pleaseSelectText);
                return;
            }

            LinearLayout r = root.findViewById(R.id.mainLL);
            card = root.findViewById(R.id.cell);
            cellLayout = root.findViewById(R.id.cellLL);
            groupTitleText = root.findViewById(R.id.groupTitle);
            hotelNameText = root.findViewById(R.id.hotelName);
            notificationTitleText = root.findViewById(R.id.notificationTitle);
            notificationDateText = root.findViewById(R.id.notificationDate);
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Activity a = NotificationHistoryAdapter.this.activity;
            // The tag is guiViewType:ownerId:month:id. Only HotelInfoNotificationsHistoryActivity
            // receives it; any other host must implement ViewTextCallback and gets an empty
            // string, or the cast throws.
            String viewTextTag = notification.getGuiViewType() + ":" + notification.getOwnerId() + ":" + notification.getMonth() + ":" +notification.getId();
            if (a instanceof HotelInfoNotificationsHistoryActivity) {
                ((HotelInfoNotificationsHistoryActivity) a).onViewTextChosen(v, viewTextTag);
            } else {
                ((ViewTextCallback) a).onViewTextChosen(v, "");
            }
        }

        public void bind(int position) {
            try{
                // Header rows set their text and then hide it.
                if (notifications.get(position).getGuiViewType() == 1) {
                    headerText.setText(activity.getResources().getString(R.string.push_notifications_header));
                    headerText.setVisibility(TextView.GONE);
                    return;
                }

                notification = notifications.get(position);
                ViewGroup.MarginLayoutParams params;
                // Cards get side and bottom margins of 18 dp (12 dp when marginMode is 0), and the
                // first row also gets a top margin. For example, mode 0 at density 2 gives 24 px.
                int leftHack = (int)(18 * displayMetrics.density);
                if (marginMode == 0) {
                    leftHack = (int)(12 * displayMetrics.density);
                }


                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(leftHack, 0, leftHack, leftHack);
                if(position == 0)
                    params.setMargins(leftHack, leftHack, leftHack, leftHack);
                card.setLayoutParams(params);
                // If either screen dimension is under 340 dp, the inner layout gets a 6 dp left
                // margin. For example, 720×1280 px at density 2.25 is 320×569 dp, so it qualifies.
                float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
                float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
                if(dpWidth < 340 || dpHeight < 340){
                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params1.setMargins((int)(6 * displayMetrics.density), 0, 0, 0);
                    cellLayout.setLayoutParams(params1);
                }

                if (notifications.get(position).getGuiViewType() == 2) {
                    if (groupBy.equals("ownerId")) {
                        groupTitleText.setText(notification.getOwnerInfo());
                    }
                    else if (groupBy.equals("month")) {
                        // getMonth is read as epoch milliseconds and formatted as a full month
                        // name followed by a four-digit year.
                        calendar.setTime(new Date(notification.getMonth()));
                        String date;
                        if (language.equals("ru")) {
                            date = monthNames.get(language)[calendar.get(Calendar.MONTH)]
                                    + " " + calendar.get(Calendar.YEAR);
                        }
                        else {
                            date = new SimpleDateFormat("MMMM yyyy", locale).format(new Date(notification.getMonth()));
                        }

                        groupTitleText.setText(date);
                    }
                    // Group rows hide the entry texts and stop here, so the expansion rule below
                    // never applies to them.
                    notificationTitleText.setVisibility(TextView.GONE);
                    notificationDateText.setVisibility(TextView.GONE);
                    return;
                }

                hotelNameText.setVisibility(TextView.GONE);
                if (groupBy.equals("month")) {
                    hotelNameText.setVisibility(TextView.VISIBLE);
                }

                hotelNameText.setText(notification.getOwnerInfo());
                hotelNameText.setTypeface(null, Typeface.BOLD);
                card.setBackgroundColor(activity.getResources().getColor(R.color.color_path_marker));
                groupTitleText.setVisibility(TextView.GONE);
                notificationTitleText.setText(notification.getTitle());

                // The date shows the day, short month, year and short weekday in the chosen
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, E", locale);
                notificationDateText.setText(sdf.format(new Date(notification.getUpdated())));
                // entries are only shown while their group is expanded
                card.setVisibility(notification.isExpanded() ? View.VISIBLE : View.GONE);
                itemView.setActivated(notification.isExpanded());
            }catch(Exception e){
                Logger2.error("HotelInfoNotificationsHistoryRecyclerAdapter", "Exception!", e);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.notifications.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The gui view type doubles as the RecyclerView view type, so header holders are reused
        // only for header rows.
        return notifications.get(position).getGuiViewType();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        holder.bind(position);
    }
}
