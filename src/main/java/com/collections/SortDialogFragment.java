/*
 * Shows a single-choice dialog of two sort options, preselecting the index from the "position"
 * argument, and passes the checked index to a SortListener when OK is pressed. Callers must supply
 * arguments before it shows and call setListener before OK.
 */
package com.collections;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class SortDialogFragment extends DialogFragment
{
	static interface SortListener
	{
		public void onSortSelected( int which );
	}

	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog ,int which) {
			// which is the button id here, so it is replaced by the list's checked position: 0 for
			// date, 1 for users.
			which = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
			listener.onSortSelected(which);

		}
	};
	
	SortListener listener;
	
	
	public void setListener( SortListener listener )
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		// getArguments must not be null; the stored position preselects the matching option.
		int selPos = this.getArguments().getInt("position");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Sort Items By");
			builder.setSingleChoiceItems(new String[]{"Sort By Date","Sort By Users"},
					selPos,null)
			.setPositiveButton("OK", okListener)
			.setNegativeButton("Cancel", null);


		// Create the AlertDialog object and return it
		return builder.create();
	}
}
