/*
 * Click listener whose kind, fixed at construction, chooses the action: kind 0 runs a
 * ChatSessionActivity's back handling, and any other kind sets a RateView's rating to 2.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

public final class FinishClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        // target must be of the type that the kind casts to.
        switch (this.kind) {
            case 0:
                ChatSessionActivity chatSessionActivity = (ChatSessionActivity) this.target;
                chatSessionActivity.onBackPressed();
                return;
            default:
                RateView rateView = (RateView) this.target;
                rateView.setRating(2);
                return;
        }
    }

    public FinishClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
