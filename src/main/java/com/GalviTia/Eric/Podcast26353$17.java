package com.GalviTia.Eric;

final class Podcast26353$17 implements Runnable {
	final Podcast26353 podcast;
	final AudioItem item;

	Podcast26353$17(Podcast26353 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
			podcast.removeDialog(3);
			podcast.clearQuickInfo();
			podcast.loadInfoWindow();
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			podcast.checkFavorite();
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}

	}
