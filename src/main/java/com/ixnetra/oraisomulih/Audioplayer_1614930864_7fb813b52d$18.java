package com.ixnetra.oraisomulih;

final class Audioplayer_1614930864_7fb813b52d$18 implements Runnable {
	final Audioplayer_1614930864_7fb813b52d owner;
	final AudioItem item;
	Audioplayer_1614930864_7fb813b52d$18(Audioplayer_1614930864_7fb813b52d activity, AudioItem audioItem) {
		
		owner = activity;
		item = audioItem;
	}
	
	/**
	 * Fallback when no track info is available: shows the item's own title and description with
	 * every other field blanked.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3); // remove the waiting dialog

		Audioplayer_1614930864_7fb813b52d.access$5300(owner);
		Audioplayer_1614930864_7fb813b52d.access$5500(owner);
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audioplayer_1614930864_7fb813b52d.access$5100(owner);
		
		// Set before showDialog(2), as in the track info callback.
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
