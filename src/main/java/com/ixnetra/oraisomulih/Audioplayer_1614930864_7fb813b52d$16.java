package com.ixnetra.oraisomulih;

final class Audioplayer_1614930864_7fb813b52d$16 implements DownloadCallbacks.DownloadCallback {
	final Audioplayer_1614930864_7fb813b52d owner;
	final AudioItem item;
	Audioplayer_1614930864_7fb813b52d$16(Audioplayer_1614930864_7fb813b52d activity, AudioItem audioItem) {
		
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1614930864_7fb813b52d.access$3300(owner, item, trackResult);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message for the owner; any other code is ignored.
		switch(code){
		
			case -3:
			case -1:
				owner.errorMessage=message;
			break;
		}
	}
}
