/*
 * Lists stored visitors with name, surname and phone, plus either a checkbox or a delete icon in
 * each row, depending on deleteMode. Toggling the checkbox saves the visitor's checked state
 * through FootprintHelper and asks the host activity to refresh its select-all control. Tapping
 * delete removes the visitor from storage and installs a fresh adapter built from the stored list.
 * Tapping a row reports the visitor id to the ViewTextCallback. The host is cast to
 * MyVisitorsActivity, so whenever it is not null it must be one.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.VisitorActionListener;

import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.MyVisitorsActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.model.Visitor;

import java.util.List;

public class VisitorAdapter extends RecyclerView.Adapter {
    public List<Visitor> visitors;
    public ViewTextCallback listener;

    public VisitorActionListener host;
    /**
     * Read only in the holder constructor. True shows the checkbox and hides the delete icon;
     * false does the reverse.
     */
    public boolean deleteMode;

    public VisitorAdapter(Context context, List<Visitor> visitors, ViewTextCallback listener,
                          VisitorActionListener host, boolean deleteMode) {
        this.visitors = visitors;
        this.listener = listener;
        this.host = host;
        this.deleteMode = deleteMode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_footprint_visitor_item, parent, false);

        return new VisitorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        VisitorViewHolder holder = (VisitorViewHolder) rawHolder;
        holder.visitor = visitors.get(position);

        holder.nameText.setText(holder.visitor.getName());
        holder.surnameText.setText(holder.visitor.getSurname());
        holder.phoneText.setText(holder.visitor.getPhone());
        holder.checkBox.setChecked(holder.visitor.isChecked());
        // A new listener replaces the old one on each bind. It reads holder.visitor when called,
        // so it acts on the visitor the holder shows at that moment.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (host != null) {
                    Visitor visitor = holder.visitor;
                    MyVisitorsActivity activity = (MyVisitorsActivity) host;
                    visitor.setChecked(isChecked);
                    FootprintHelper.updateVisitor(visitor);
                    activity.refreshSelectAllState();
                }
            }
        });

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    Visitor visitor = holder.visitor;
                    MyVisitorsActivity activity = (MyVisitorsActivity) host;
                    // Deletion goes straight to storage. The list this adapter holds is not
                    // edited; it is dropped together with the adapter.
                    FootprintHelper.removeVisitor(visitor.getId());
                    // After a removal the whole adapter is replaced with one built from the stored
                    // visitors. deleteMode is set to the negation of editMode.
                    activity.visitorsRecyclerView.setAdapter(new VisitorAdapter(activity, FootprintHelper.getVisitors(),
                            activity, activity, !activity.editMode));
                }
            }
        });

        // The holder itself handles row clicks; see onClick below.
        holder.cell.setOnClickListener(holder);

        // With 5 visitors, only position 4 gets a bottom margin of 150. The margin is applied only
        // when the row's layout params support margins.
        if (position == getItemCount() -1) {
            ViewGroup.LayoutParams layoutParams = holder.cell.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)layoutParams).bottomMargin = 150;
                holder.cell.requestLayout();
            }
        }
    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }

    public final class VisitorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View cell;
        public TextView nameText;
        public TextView surnameText;
        public TextView phoneText;
        public CheckBox checkBox;

        public ImageView deleteIcon;
        public Visitor visitor;

        public VisitorViewHolder(View root) {
            super(root);
            cell = root.findViewById(R.id.cell);
            nameText = root.findViewById(R.id.name);
            surnameText = root.findViewById(R.id.surname);
            phoneText = root.findViewById(R.id.telephone);
            checkBox = root.findViewById(com.stfalcon.chatkit.R.id.checkbox);
            deleteIcon = root.findViewById(R.id.delete);

            // deleteMode is read once per holder. Rows keep their controls until the adapter is
            // replaced, as the delete handler does.
            checkBox.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            deleteIcon.setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the id of the visitor from the holder's latest bind.
                listener.onViewTextChosen(v, visitor.getId());
            }
        }
    }
}
