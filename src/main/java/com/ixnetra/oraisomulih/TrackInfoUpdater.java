/*
 * Closes the progress dialog and clears the pending task, then opens the track-info dialog for one
 * item. It fills only the title and description and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.ixnetra.oraisomulih;

final class TrackInfoUpdater implements Runnable
{
	final Podcast_1614931933_5fdf416a67 owner;
	final AudioItem item;
	
	TrackInfoUpdater(final Podcast_1614931933_5fdf416a67 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Podcast_1614931933_5fdf416a67.DIALOG_TRACK_INFO_PROGRESS);
		owner.clearInfoTask();
		owner.resetInfoScroll();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.clearInfoItem();
		owner.showingTrackInfo = true;
		owner.showDialog(Podcast_1614931933_5fdf416a67.DIALOG_TRACK_INFO);
	}
}
