/*
 * Toggles a day row's title between one line ending in an ellipsis and unlimited lines, with the
 * holder's expanded flag recording which state is shown.
 */
package app.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public final class ExpandToggleListener implements View.OnClickListener {
    public final DayPlanAdapter.DayViewHolder holder;

    @Override
    public final void onClick(View view) {
        DayPlanAdapter.DayViewHolder dayViewHolder = holder;
        if (!dayViewHolder.expanded) {
            dayViewHolder.expanded = true;
            dayViewHolder.titleView.setMaxLines(Integer.MAX_VALUE);
            // Clearing the ellipsize mode lets the full text show instead of a truncated line.
            holder.titleView.setEllipsize((TextUtils.TruncateAt) null);
            return;
        }
        dayViewHolder.expanded = false;
        dayViewHolder.titleView.setMaxLines(1);
        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public ExpandToggleListener(DayPlanAdapter.DayViewHolder dayViewHolder) {
        holder = dayViewHolder;
    }
}
