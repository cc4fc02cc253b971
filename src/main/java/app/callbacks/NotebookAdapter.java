/*
 * Feeds notebook rows to a RecyclerView, inflating R.layout.notebook_record for each row and
 * setting up its controls by the current mode. The row count comes from items. Each bound row
 * shows its icon, the placeholder text " - " and no map button. The edit button appears only in
 * EDIT mode, and outside it the row text gets the shared ViewClickListener made in the
 * constructor.
 */
package app.callbacks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Данные дневника (список дневниковых записей). */
public final class NotebookAdapter extends RecyclerView.Adapter {

    /** Режим отображения дневника. */
    public enum NotebookMode {VIEW, EDIT, CHOOSE}

    /** Текущий режим отображения дневника. */
    public NotebookMode mode;
    /** Внутренний список записей. */
    public ArrayList items = new ArrayList<>();
    public HashMap idMap;
    public HashMap positionMap;
    /** Обработчик событий нажатия на запись. */
    public ViewClickListener clickListener;

    /** Конструктор класса данных дневника. */
    public NotebookAdapter() {
        // New adapters start in VIEW mode, so rows bound before any mode change are clickable and
        // have no edit button.
        mode = NotebookMode.VIEW;
        idMap = new HashMap<>();
        positionMap = new HashMap<>();
        // A single listener, holding this adapter, is shared by every row.
        clickListener = new ViewClickListener(this);
    }

    @Override
    public int getItemCount() {return items.size();}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NotebookViewHolder holder = (NotebookViewHolder) viewHolder;
        holder.icon.setVisibility(View.VISIBLE);
        holder.text.setText(" - ");
        // Only VIEW and CHOOSE modes make the row text clickable here.
        if (mode != NotebookMode.EDIT) holder.text.setOnClickListener(clickListener);

        holder.mapButton.setVisibility(View.GONE);
        // A mode change only affects rows bound after it, so the rows must be rebound (for example
        // with notifyDataSetChanged) to show or hide the edit buttons.
        holder.editButton.setVisibility(mode == NotebookMode.EDIT ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false keeps the row's layout params, and the
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notebook_record, parent, false);
        return new NotebookViewHolder(view);
    }

    /** Внутренний класс держателя элемента списка записей. */
    public static final class NotebookViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView icon;
        public ImageButton editButton;
        public ImageButton mapButton;

        public NotebookViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binding does not repeat findViewById.
            text = (TextView) itemView.findViewById(R.id.notebook_rec_txt);
            icon = (ImageView) itemView.findViewById(R.id.notebook_rec_ico);
            editButton = (ImageButton) itemView.findViewById(R.id.notebook_rec_edit);
            mapButton = (ImageButton) itemView.findViewById(R.id.notebook_rec_onmap);
        }
    }
}
