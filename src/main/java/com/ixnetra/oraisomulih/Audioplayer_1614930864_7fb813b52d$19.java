package com.ixnetra.oraisomulih;

import android.widget.Toast;

final class Audioplayer_1614930864_7fb813b52d$19 implements Runnable {
	final Audioplayer_1614930864_7fb813b52d owner;
	Audioplayer_1614930864_7fb813b52d$19(Audioplayer_1614930864_7fb813b52d activity) {
		
		owner = activity;
	}
	
	/**
	 * Runs when track info cannot be fetched: dismisses the waiting dialog, then shows a warning
	 * toast.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3); // remove the waiting dialog

		// show the warning
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
