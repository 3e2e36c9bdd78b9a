/*
 * Removes the progress dialog of a track-info lookup and shows a long toast saying the info could
 * not be fetched.
 */
package com.GalviTia.Eric;

import android.widget.Toast;

final class Podcast26353_TrackInfoFailure implements Runnable {
	final Podcast26353 podcast;

	Podcast26353_TrackInfoFailure(Podcast26353 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast26353.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
