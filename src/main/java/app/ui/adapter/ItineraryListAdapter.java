/*
 * Shows transport itineraries as rows with the total duration, start and end clock times, and a
 * strip of mode icons joined by arrows. Each bind stores the itinerary in its holder, which both
 * click paths read. A tap on the row passes the itinerary to the adapter's
 * ItinerarySelectionListener, and a tap on the map icon goes to an ItineraryClickListener built
 * for that holder.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.london.R;
import app.imageloader.BitmapDecoder;
import app.ui.support.TransportIcons;
import callbacks.ItinerarySelectionListener;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ItineraryListAdapter extends RecyclerView.Adapter<ItineraryListAdapter.ItineraryViewHolder> {

    public Context ctx;
    public List<Itinerary> itineraries;
    public ItinerarySelectionListener listener;

    public final class ItineraryViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener{
        /**
         * Reference to the outer adapter, which ItineraryClickListener reads to reach the
         * listener.
         */
        final ItineraryListAdapter adapter = ItineraryListAdapter.this;
        public LinearLayout iconsLayout;
        public TextView durationView;
        public TextView timeView;
        public ImageView mapIcon;
        /**
         * Set on each bind; because holders are reused, it refers to the itinerary last bound
         * here.
         */
        public Itinerary itinerary;

        public ItineraryViewHolder(View itemView){
            super(itemView);
            iconsLayout = (LinearLayout) itemView.findViewById(R.id.iconsLayout);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            timeView = (TextView) itemView.findViewById(R.id.time);
            mapIcon = (ImageView) itemView.findViewById(R.id.mapIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener is read at tap time, so a null listener makes row taps do nothing.
            if (listener != null) {
                listener.onSelectionChanged(itinerary);
            }
        }
    }

    public ItineraryListAdapter(Context ctx, List<Itinerary> itineraries, ItinerarySelectionListener listener) {
        this.ctx = ctx;
        this.itineraries = itineraries;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItineraryListAdapter.ItineraryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.transport_route_item, parent, false);
        return new ItineraryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItineraryViewHolder holder, int position) {
        Context context = ctx;

        holder.itinerary = itineraries.get(position);
        // A new listener is made on each bind. It holds the holder rather than the itinerary and
        // reads holder.itinerary when tapped.
        holder.mapIcon.setOnClickListener(new ItineraryClickListener(holder));

        // getDuration is in seconds, so 1800 becomes 1,800,000 ms before formatting.
        holder.durationView.setText(BitmapDecoder.formatDuration(
                TimeUnit.SECONDS.toMillis(holder.itinerary.getDuration())));

        // Start and end are epoch milliseconds, shown in the device's default zone with the
        // locale's short time style, such as "9:05 AM - 9:40 AM" in a US English locale.
        ZonedDateTime start = Instant
                .ofEpochMilli(holder.itinerary.getStartTime())
                .atZone(ZoneId.systemDefault());
        ZonedDateTime end = Instant
                .ofEpochMilli(holder.itinerary.getEndTime())
                .atZone(ZoneId.systemDefault());

        DateTimeFormatter formatter = DateTimeFormatter
                .ofLocalizedTime(FormatStyle.SHORT);
        holder.timeView.setText(start.format(formatter) + " - " + end.format(formatter));

        // The holder may be recycled from another itinerary, so its icons are removed before the
        // new ones are added; without this they would pile up.
        holder.iconsLayout.removeAllViews();
        // Each leg adds its mode icon, an optional extra view, and then an arrow unless it is the
        // last leg. Three legs give 2 arrows, and an itinerary with no legs leaves the strip
        // empty.
        for (int i = 0; i < holder.itinerary.getLegs().size(); i++) {
            Leg leg = holder.itinerary.getLegs().get(i);
            holder.iconsLayout.addView(TransportIcons.createModeIcon(context, leg.getMode()));
            View extraView = TransportIcons.createLegExtraView(context, leg);
            if (extraView != null) {
                holder.iconsLayout.addView(extraView);
            }
            // Arrow between consecutive legs
            if (i < holder.itinerary.getLegs().size() - 1) {
                LinearLayout iconsLayout = (LinearLayout)holder.iconsLayout;
                // The arrow is square, with both sides taken from the same dimension resource and
                // truncated to whole pixels.
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                        (int)ctx.getResources().getDimension(R.dimen.transport_arrow_icon_size),
                        (int)ctx.getResources().getDimension(R.dimen.transport_arrow_icon_size));
                ImageView arrowIcon = new ImageView(AGApplication.context);
                arrowIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_48dp);
                arrowIcon.setLayoutParams(linearLayoutParams);
                iconsLayout.addView(arrowIcon);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itineraries.size();
    }

}
