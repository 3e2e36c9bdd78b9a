package com.GalviTia.Eric;

import android.widget.Toast;

final class Podcast26353$18 implements Runnable {
	final Podcast26353 podcast;

	Podcast26353$18(Podcast26353 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
