package app.callbacks;

import android.view.View;

/**
 * Click listener that looks up the clicked view in the owner's positionMap.
 */
public final class ViewClickListener implements View.OnClickListener {
	public final NotebookAdapter owner;

	public ViewClickListener(NotebookAdapter owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		owner.positionMap.get(view);
	}
}
