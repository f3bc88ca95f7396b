package com.ixnetra.oraisomulih;

final class Audioplayer_1614930864_7fb813b52d$17 implements TrackInfoCallback {
	final Audioplayer_1614930864_7fb813b52d owner;
	final AudioItem item;
	Audioplayer_1614930864_7fb813b52d$17(Audioplayer_1614930864_7fb813b52d activity, AudioItem audioItem) {
		
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the waiting dialog; it is removed before the track info dialog 2 is shown.
		owner.removeDialog(3);

		Audioplayer_1614930864_7fb813b52d.access$5300(owner);
		owner.trackTitle = item.title;
		// With no track info, the fields are blanked so values from the previous track are not
		// shown.
		if(trackInfo!=null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else
		{
			// no track info available
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audioplayer_1614930864_7fb813b52d.access$5100(owner);
		
		
		// Set before showDialog(2) so the dialog is built with the track fields already filled in.
		owner.trackInfoShown = true;
		Audioplayer_1614930864_7fb813b52d.access$5500(owner);
		owner.showDialog(2);
	}
}
