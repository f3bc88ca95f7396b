package com.ixnetra.oraisomulih;

/**
 * This forwards download results for one AudioItem to its owner.
 */
final class AudioItemListener implements DownloadCallbacks.DownloadCallback
{
	final Podcast_1614931933_5fdf416a67 owner;
	final AudioItem item;
	
	AudioItemListener(final Podcast_1614931933_5fdf416a67 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult trackResult) 
	{
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String uri, final int statusCode) 
	{
		// Only codes -3 and -1 record the uri as lastFailedStatusUri; all other codes are ignored.
		if ((statusCode == -3) || (statusCode == -1))
		{
			owner.lastFailedStatusUri = uri;
		}
	}
}
