/*
 * Passes one item's stream-info result to the podcast screen: metadata goes to publishStreamInfo
 * with the item, and an error only overwrites lastBadHtml for the matching url types.
 */
package com.GalviTia.Eric;

final class Podcast26353_StreamInfoCallback implements StreamInfoTask.Callback {
	final Podcast26353 podcast;
	final AudioItem item;

	Podcast26353_StreamInfoCallback(Podcast26353 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastMetadata metadata) {
		podcast.publishStreamInfo(item, metadata);
	}

	@Override
	public final void onError(String error, int urlType) {
		// Only url types -3 and -1 keep the error text. Other errors are dropped.
		switch (urlType) {
		case -3:
		case -1:
			podcast.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
