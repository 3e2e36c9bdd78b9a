package com.GalviTia.Eric;

final class Podcast26353$16 implements TrackInfoCallback {
	final Podcast26353 podcast;
	final AudioItem item;

	Podcast26353$16(Podcast26353 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearQuickInfo();
		podcast.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier track do not
		// remain.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.checkFavorite();
		// All fields are set before the info window is loaded and dialog 2 is shown.
		podcast.showingTrackInfo = true;
		podcast.loadInfoWindow();
		podcast.showDialog(2);
	}

}
