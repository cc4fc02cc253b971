/*
 * Click handler for one pill row. It asks the shared push-history store to delete the pill's data,
 * and on success drops the row from the adapter's list and redraws.
 */
package app.ui.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.cyrotia.audioguide.AGApplication;

public final class DeleteItemClickListener
        implements View.OnClickListener {

    public final PillsRecyclerAdapter.PillViewHolder holder;
    public final int position;

    public DeleteItemClickListener(
            final PillsRecyclerAdapter.PillViewHolder holder, final int position
    ) {
        this.holder = holder;
        this.position = position;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(final View v) {
        // Only a return value of 1 counts as success. Any other result leaves the list and the
        // screen untouched.
        if (PillsRecyclerAdapter.pushHistory.deleteSelfProtectionData(holder.pill.pillId) == 1) {
            if (!AGApplication.isInitialized()) {
                AGApplication.initialize();
            }

            holder.adapter.pills.remove(position);
            holder.adapter.notifyDataSetChanged();
        }
    }
}
