package com.ixnetra.oraisomulih;

/**
 * This shows dialog 2 with only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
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
		owner.removeDialog(3);
		owner.setHtmlBehaviour();
		owner.setLoading();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.setButton();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
