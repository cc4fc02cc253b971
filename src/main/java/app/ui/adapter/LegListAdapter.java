/*
 * Shows the legs of a trip as rows, choosing one of four layouts by a row's place in the list: a
 * single-row layout, a first, a last and a middle one. Binding fills each row with the route
 * colour, duration, clock times, and a mode icon with an optional extra view and headsign. For
 * legs that are not walking it also fills the from and to stop names and the number of stops
 * between them. The holder keeps its leg so that a tap can pass it to the adapter's
 * LegSelectionListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.london.R;
import app.imageloader.BitmapDecoder;
import app.ui.support.TransportIcons;
import callbacks.LegSelectionListener;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class LegListAdapter extends RecyclerView.Adapter<LegListAdapter.LegViewHolder> {
    public Context ctx;
    public List<Leg> legs;
    public LegSelectionListener listener;

    public final class LegViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        public LinearLayout iconsLayout;
        public TextView durationView;
        public TextView timeView;
        public RelativeLayout routeColorLayout;
        /**
         * Set on each bind and read by onClick.
         */
        public Leg leg;

        public TextView fromStopView;
        public TextView stopsCountView;
        public TextView toStopView;

        public LegViewHolder(View itemView){
            super(itemView);
            iconsLayout = (LinearLayout) itemView.findViewById(R.id.iconsLayout);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            timeView = (TextView) itemView.findViewById(R.id.time);
            ImageView mapIcon = (ImageView) itemView.findViewById(R.id.mapIcon);
            routeColorLayout = (RelativeLayout) itemView.findViewById(R.id.routeColorLayout);

            fromStopView = (TextView) itemView.findViewById(R.id.fromStop);
            stopsCountView = (TextView) itemView.findViewById(R.id.stopsCount);
            toStopView = (TextView) itemView.findViewById(R.id.toStop);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null listener makes taps do nothing.
            if (listener != null) {
                listener.onSelectionChanged(leg);
            }
        }
    }

    public LegListAdapter(Context ctx, List<Leg> legs, LegSelectionListener listener) {
        this.ctx = ctx;
        this.legs = legs;
        this.listener = listener;
    }

    @NonNull
    @Override
    public LegViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 3 is the single-row layout, 1 the first, 2 the
        // last, and any other value the middle layout.
        View itemView = null;
        if (viewType == 3) {
            itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.transport_route_leg_item_single, parent, false);
        } else if (viewType == 1) {
            itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.transport_route_leg_item_first, parent, false);
        } else if (viewType == 2) {
            itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.transport_route_leg_item_last, parent, false);
        } else {
            itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.transport_route_leg_item, parent, false);

        }
        LegViewHolder holder = new LegViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull LegViewHolder holder, int position) {
        Context context = ctx;
        holder.leg = legs.get(position);

        // routeColorLayout shows the colour TransportIcons picks for this leg.
        holder.routeColorLayout.setBackgroundColor(TransportIcons.getRouteColor(context, holder.leg));

        // getDuration is cast to int before the seconds become milliseconds, so 600 seconds reach
        // formatDuration as 600,000 ms.
        holder.durationView.setText(BitmapDecoder.formatDuration(
                TimeUnit.SECONDS.toMillis((int) holder.leg.getDuration())));

        // Epoch-millisecond start and end times are shown in the device's default zone with the
        // locale's short time style.
        ZonedDateTime start = Instant
                .ofEpochMilli(holder.leg.getStartTime())
                .atZone(ZoneId.systemDefault());
        ZonedDateTime end = Instant
                .ofEpochMilli(holder.leg.getEndTime())
                .atZone(ZoneId.systemDefault());

        DateTimeFormatter formatter = DateTimeFormatter
                .ofLocalizedTime(FormatStyle.SHORT);
        holder.timeView.setText(start.format(formatter) + " - " + end.format(formatter));

        // Recycled holders carry the previous leg's icons, so the strip is emptied first.
        holder.iconsLayout.removeAllViews();

        holder.iconsLayout.addView(TransportIcons.createModeIcon(context, holder.leg.getMode()));
        View extraView = TransportIcons.createLegExtraView(context, holder.leg);
        if (extraView != null) {
            holder.iconsLayout.addView(extraView);
        }

        // Headsign label shown next to the transport icons
        View iconView = null;
        // The margins of 8 are in pixels. The black label is built with the application context
        // rather than ctx.
        if (holder.leg != null && holder.leg.getHeadsign() != null) {
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(8, 8, 8, 8);
            TextView headsign = new TextView(AGApplication.context);
            String itemTitle = holder.leg.getHeadsign();
            headsign.setText(itemTitle);
            headsign.setLayoutParams(linearLayoutParams);
            headsign.setTextColor(context.getResources().getColor(R.color.color_black));

            iconView = headsign;
        }
        if (iconView != null)
            holder.iconsLayout.addView(iconView);

        // All three stop texts are cleared first, so a reused holder shows nothing from an earlier
        // leg, and walking legs keep them empty.
        holder.fromStopView.setText("");
        holder.stopsCountView.setText("");
        holder.toStopView.setText("");

        // getMode must not be null here, because equals is called on it; only the exact text WALK
        // skips the stop details.
        if (!holder.leg.getMode().equals("WALK")) {
            if (holder.leg.getFrom() != null && holder.leg.getFrom().getName() != null)
                holder.fromStopView.setText(holder.leg.getFrom().getName() + "    >");

            // The count is the absolute difference of the stop sequence numbers, placed after the
            // stops string and a space. A leg from sequence 3 to 8 gives the string followed by "
            // 5", and so does a leg from 8 to 3.
            if (holder.leg.getFrom() != null && holder.leg.getTo() != null) {
                String stopsCount = context.getResources().getString(R.string.stops);
                stopsCount += " " + Math.abs(holder.leg.getTo().getStopSequence() -
                        holder.leg.getFrom().getStopSequence());
                holder.stopsCountView.setText(stopsCount);
            }

            if (holder.leg.getTo() != null && holder.leg.getTo().getName() != null)
                holder.toStopView.setText(holder.leg.getTo().getName());
        }

    }

    @Override
    public int getItemCount() {
        return legs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One leg gets type 3. Otherwise position 0 gets 1, the last position gets 2 and the rest
        // get 0, so 4 legs give 1, 0, 0, 2 and 2 legs give 1, 2.
        if (this.getItemCount() == 1)
            return 3;
        else {
            if (position == 0) {
                return 1;
            } else if (position == this.getItemCount() - 1) {
                return 2;
            } else {
                return 0;
            }
        }
    }

}
