/*
 * Dialog button handler whose click behavior depends only on an action code fixed at construction;
 * the three shared instances carry codes 0, 1 and 2, and any other code acts like 1 and 2.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class DialogButtonClickListener implements DialogInterface.OnClickListener
{
	public static final DialogButtonClickListener DISMISS_BUTTON = new DialogButtonClickListener(0);
	public static final DialogButtonClickListener CANCEL_BUTTON = new DialogButtonClickListener(1);
	public static final DialogButtonClickListener DEFAULT_BUTTON = new DialogButtonClickListener(2);

	/**
	 * Clicks ignore which button was pressed and switch on this value alone.
	 */
	public final int action;

	public DialogButtonClickListener(int action)
	{
		this.action = action;
	}

	@Override
    public final void onClick(DialogInterface dialog, int which)
	{
		switch (action)
		{

			// only the first kind closes the dialog
			case 0:
				dialog.dismiss();
				break;

			case 1:
				break;

			default:
				break;

		}
	}
}
