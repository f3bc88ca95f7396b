/*
 * Receives track info for one item, closes the progress dialog and clears the pending task. It
 * then fills the owner's info fields from the item's title and description and the info's artist,
 * album and year, using empty strings when no info arrived, and opens the track-info dialog.
 */
package com.ixnetra.oraisomulih;

final class TrackInfoHandler implements TrackInfoCallback
{
	final Podcast_1614931933_5fdf416a67 owner;
	final AudioItem item;
	
	TrackInfoHandler(final Podcast_1614931933_5fdf416a67 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) 
	{
		owner.removeDialog(Podcast_1614931933_5fdf416a67.DIALOG_TRACK_INFO_PROGRESS);
		owner.clearInfoTask();
		
		owner.infoTitle = item.title;
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.clearInfoItem();
		owner.showingTrackInfo = true;
		owner.resetInfoScroll();
		owner.showDialog(Podcast_1614931933_5fdf416a67.DIALOG_TRACK_INFO);
	}
}
