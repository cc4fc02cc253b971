/*
 * Lists pill entries in a RecyclerView, one pill_item row per entry, showing the name, its times,
 * a marker for disabled pills and a cached photo. Each bind stores the pill on its holder. A tap
 * on the row sends that pill's id to the item listener, and the delete button gets a
 * DeleteItemClickListener bound to the row's position at bind time. Photos are read from the
 * RESTImageCache folder under the app storage path and decoded during the bind itself.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.imageloader.BitmapDecoder;
import app.state.AppState;
import logging.Logger2;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoSelfProtectionPillEditActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PillsRecyclerAdapter extends RecyclerView.Adapter {
    public static PushHistoryDB pushHistory = PushHistoryDB.getInstance();
    public ViewTextCallback itemListener = null;
    /**
     * Built once when the adapter is created, from the storage path at that moment.
     */
    public String imageCacheDir = AppState.getStoragePath() + File.separator + "RESTImageCache";
    public Context context;
    public List<HotelInfoSelfProtectionPillEditActivity.PillEditState> pills;

    public final class PillViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final PillsRecyclerAdapter adapter = PillsRecyclerAdapter.this;
        public HotelInfoSelfProtectionPillEditActivity.PillEditState pill;
        public View cellView;
        public TextView nameView;
        public TextView timesView;
        public ImageView photoView;
        public ImageView deleteButton;
        public TextView activeView;

        @Override
        public final void onClick(View view) {
            // Taps are dropped when no listener was given.
            if (itemListener != null) {
                itemListener.onViewTextChosen(view, pill.pillId);
            }
        }

        public PillViewHolder(View view) {
            super(view);
            cellView = view.findViewById(R.id.cell);
            nameView = view.findViewById(R.id.name);
            timesView = view.findViewById(R.id.times);
            photoView = view.findViewById(R.id.photo);
            deleteButton = view.findViewById(R.id.delete);
            activeView = view.findViewById(R.id.active);
        }
    }

    public PillsRecyclerAdapter(Context context2, List<HotelInfoSelfProtectionPillEditActivity.PillEditState> list, ViewTextCallback itemClickListener) {
        context = context2;
        pills = list;
        itemListener = itemClickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pill_item, viewGroup, false);
        return new PillViewHolder(inflate);
    }

    @Override
    public final int getItemCount() {
        return pills.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        PillViewHolder pillViewHolder = (PillViewHolder) holder;
        Context context2 = context;
        pillViewHolder.pill = pills.get(i);
        // activeView starts hidden and is shown only for pills whose enabled flag is false.
        pillViewHolder.activeView.setVisibility(View.GONE);
        if (!pillViewHolder.pill.enabled) {
            pillViewHolder.activeView.setVisibility(View.VISIBLE);
        }
        // Only the row at the last position gets a 200 pixel bottom margin, and only when the
        // cell's layout params support margins.
        if (i == pills.size() - 1) {
            ViewGroup.LayoutParams layoutParams = pillViewHolder.cellView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 200;
                pillViewHolder.cellView.requestLayout();
            }
        }
        // A null or empty name shows the not-named placeholder in italic, since style 2 is
        // Typeface.ITALIC. A real name uses the normal style 0.
        if (pillViewHolder.pill.name == null || pillViewHolder.pill.name.isEmpty()) {
            pillViewHolder.nameView.setTextColor(context2.getResources().getColor(R.color.color_grey));
            pillViewHolder.nameView.setTypeface(null, 2);
            pillViewHolder.nameView.setText(context2.getResources().getString(R.string.pills_not_named));
        } else {
            pillViewHolder.nameView.setTextColor(context2.getResources().getColor(R.color.color_grey));
            pillViewHolder.nameView.setTypeface(null, 0);
            pillViewHolder.nameView.setText(pillViewHolder.pill.name);
        }
        // The photo stays hidden unless opening the cached file and decoding it both succeed. Any
        // exception is logged and the row shows no photo.
        pillViewHolder.photoView.setVisibility(View.GONE);
        if (pillViewHolder.pill.photoPath != null) {
            InputStream inputStream = null;
            try {
                // the cached copy is stored under the last path segment
                String[] split = pillViewHolder.pill.photoPath.split("/");
                // For a photoPath of a/b/c.jpg this opens the cache folder followed by /c.jpg,
                // while the full path is still passed to the decoder.
                inputStream = new FileInputStream(imageCacheDir + "/" + split[split.length - 1]);
                pillViewHolder.photoView.setImageDrawable(BitmapDecoder.decode(pillViewHolder.pill.photoPath, inputStream, 0, 0));
                pillViewHolder.photoView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Logger2.error("PillsRecyclerAdapter", "Exception!!!", e);
            } finally {
                // The stream is closed in every case, and a failure while closing is ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeIO) {
                    }
                }
            }
        }
        // times must be non-null. When it is empty, the times view keeps whatever text it already
        // has.
        if (!pillViewHolder.pill.times.isEmpty()) {
            String times = "";
            int i2 = 0;
            for (String str : pillViewHolder.pill.times) {
                i2++;
                // A separator follows every entry except the last, so 8:00 and 20:00 become 8:00,
                // 20:00.
                times = (i2 == pillViewHolder.pill.times.size() ? times + str : times + str + ", ").toString();
            }
            pillViewHolder.timesView.setText(times);
        }
        // The delete listener is given the holder and this bind's position.
        pillViewHolder.deleteButton.setOnClickListener(new DeleteItemClickListener(pillViewHolder, i));
        pillViewHolder.cellView.setOnClickListener(pillViewHolder);
    }

}
