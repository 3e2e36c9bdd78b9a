/*
 * Keeps shared static state for interstitials: a receiver that, while capturePending is set,
 * stores the current audio item from the first Paused state broadcast and then clears the flag.
 */
package com.GalviTia.Eric;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

abstract public class InterstitialHelperBase {
	static AudioServiceReceiver receiver;
	static boolean capturePending;
	static AudioItem currentItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.GalviTia.Eric.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String name = intent.getStringExtra("com.GalviTia.Eric.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

				switch (state) {
				case Paused:
					if (capturePending) {
						currentItem = intent.getParcelableExtra("com.GalviTia.Eric.extra.CURRENT_ITEM");
						capturePending = false;
					}
					break;
				default:
				}
			}
		}
	}
}
