/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and stream text blank.
 */
package com.GalviTia.Eric;

final class Podcast26353_TrackInfoWithoutTags implements Runnable {
	final Podcast26353 podcast;
	final AudioItem item;

	Podcast26353_TrackInfoWithoutTags(Podcast26353 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
			podcast.removeDialog(Podcast26353.DIALOG_GETTING_TRACK_INFO);
			podcast.clearQuickInfo();
			// Here the info window loads before the fields are assigned, the reverse of
			// Podcast26353_TrackInfoCallback.
			podcast.loadInfoWindow();
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			podcast.checkFavorite();
			podcast.showingTrackInfo = true;
			podcast.showDialog(Podcast26353.DIALOG_TRACK_INFO);
		}

	}
