/*
 * Confirmation dialog that asks whether to exit and sends the caller's Message when the user
 * confirms. Cancelling only closes the dialog.
 */
package com.miritro.wavelauncher.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;

import com.miritro.wavelauncher.R;

public class ExitDialog extends AlertDialog {
	
	/**
	 * Supplied by the caller and dispatched by AlertDialog when the positive button is pressed.
	 */
	private Message mExitMessage;

	public ExitDialog(Context context, Message exitMessage) {
		super(context);
		mExitMessage = exitMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Resources res = getContext().getResources();
		setTitle(R.string.menu_exit);
		setIcon(R.drawable.icon);
		setMessage(res.getString(R.string.exit_message));
		// Passing a Message rather than a listener lets the caller decide on its own handler what
		// exiting does.
		setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.exit), mExitMessage);
		setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		// Buttons and text are set before super.onCreate, which is where AlertDialog builds its
		// views from them.
		super.onCreate(savedInstanceState);
	}

}
