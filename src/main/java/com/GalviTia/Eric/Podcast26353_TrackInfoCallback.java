/*
 * Fills the podcast screen's track-info fields for one item from a tag lookup and opens the
 * track-info dialog in place of the progress dialog.
 */
package com.GalviTia.Eric;

final class Podcast26353_TrackInfoCallback implements TrackInfoCallback {
	final Podcast26353 podcast;
	final AudioItem item;

	Podcast26353_TrackInfoCallback(Podcast26353 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(Podcast26353.DIALOG_GETTING_TRACK_INFO);
		podcast.clearQuickInfo();
		// Title and description come from the item, not the tags, so they are set even when info
		// is null.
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
		// Always cleared on this path.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.checkFavorite();
		// All fields are set before the info window is loaded and the track info dialog is shown.
		podcast.showingTrackInfo = true;
		podcast.loadInfoWindow();
		podcast.showDialog(Podcast26353.DIALOG_TRACK_INFO);
	}

}
