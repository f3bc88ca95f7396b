/*
 * Closes the owner's track-info progress dialog and shows a long toast saying track info could not
 * be fetched.
 */
package com.ixnetra.oraisomulih;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast_1614931933_5fdf416a67 owner;
	
	TrackInfoErrorRunnable(final Podcast_1614931933_5fdf416a67 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Podcast_1614931933_5fdf416a67.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
