/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop saves, cancels background work, unbinds and unregisters.
 * Podcast26353_PlaylistManager loads, expands or saves the playlist and reports back by broadcast;
 * the receivers then replace the shared `playlist` field, pass it to the player through
 * syncServicePlaylist and redraw the list. CacheSyncTask matches cache entries against files on
 * storage and against what the player is doing. Context menu entries carry the episode position as
 * their item id and the action as their group id, and setting a ringtone runs as a chain of
 * permission requests.
 */
package com.GalviTia.Eric;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from its own transport buttons through onClick, and row taps and long-press
 * menus from EpisodeAdapter through the two listener interfaces.
 */
public class Podcast26353 extends AndromoActivity
		implements View.OnClickListener,
		EpisodeAdapter.OnEpisodeClickListener,
		EpisodeAdapter.OnContextMenuListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
	 * chosen by these values.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shows the progress dialog, and onPrepareDialog starts the info fetch when this id is
	 * prepared.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Static and never changed here, so the download entries in the long-press menu depend only on
	 * the item's cache status.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Set only when the binding connects, so every use checks for null: the activity can run
	 * before the service answers and after onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Bound is true while connected, and BindRequested stops onStart from binding a second time
	 * while a bind is still pending; onStop resets both after unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the most recent sync pass. Each service connection and each cache LOADED broadcast
	 * starts a new one, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Kept so onPrepareDialog can fill the dialog and onSaveInstanceState can read its scroll
	 * offset.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are written to the state bundle and read back in onCreate, so an open
	 * info dialog shows the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's button or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. While it is non-null a fetch counts as in progress,
	 * and it is saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by isNewBadHtml; a matching uri skips the stream query.
	 * It is volatile because other threads can read it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when saved playlist state exists; onStop then persists the playlist again.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset in onCreate; onServiceConnected and updateList play the first track when it is set and
	 * then clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item. A spinner requested before then is
	 * remembered in refreshProgressPending and shown once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefreshAction;

	/**
	 * Replaced whenever the playlist manager broadcasts a loaded or expanded list, and read
	 * without locking by CacheSyncTask on its background thread.
	 */
	private Playlist playlist;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which stops
	 * onStart from registering it twice and onStop from unregistering it twice.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Looked up lazily on first use and cleared in onStop, so the next use fetches them from the
	 * current layout again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * The last error text shown in the title view, saved to the bundle and shown again in
	 * onCreate.
	 */
	private String statusText;

	private AudioCacheStore downloadListener;

    private int toolbarColor;
    /**
     * A value of -1 means not yet looked up; onCreate fills it, and both share paths use it when
     * no track text can be built.
     */
    int fallbackTitleId = -1;

	/**
	 * The ringtone request waiting on a permission answer. Sound type 1, 2 or 3 means ringtone,
	 * notification or alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * One Toast reused for shuffle and repeat messages, so a quick second tap replaces the shown
	 * text instead of queuing another toast.
	 */
	private Toast toast = null;

	private int unsetPosition = -0x20000001;
	private int unsetPositionAlt = -0x20000001;
	/**
	 * Same pair as the cache flags, for the player service: bound while connected, requested from
	 * the bind call until onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Group ids 1, 2 and 3 in onContextItemSelected act only while their flag is true.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	/**
	 * shareMenuEnabled adds and handles the share entry in the long-press menu; showShareAction
	 * keeps the share item in the toolbar.
	 */
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created on the UI thread, so runnables posted to it run there; used to reach the dialogs
	 * from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 if no display is available when onCreate reads the rotation.
	 */
	private int displayRotation = -1;

	// called when audio playback service connects and binds
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, and get returns the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service takes this screen's playlist and is marked to start; a service
				// already playing this playlist keeps its own.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPendingStart(true);
				} else if (playlist.isSameAs(serviceList)) {
					// Adopting the service's instance makes the list and the service share one
					// current index and state, so the adapter is pointed at it too. A service
					// playing another playlist is left alone.
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setPendingStart(true);
					EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// Now that the player is known, a new sync pass can mark the playing or paused
				// episode.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}

				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// onPrepareOptionsMenu decides the jump-to-current-track item from audioService, so
			// the menu is rebuilt once it exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// called when audio cache service connects and binds
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Asks the cache to load this screen's cache file; the LOADED broadcast with this same
			// filename triggers a resync in AudioCacheServiceReceiver.
			audioCacheService.requestCache("Podcast26353_cache.dat");

			// Marks a pending start only when the player holds this screen's playlist.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setPendingStart(true);
			}

			// The adapter reads cache status for each row from this service, so it must be given
			// the instance before rows can show download state.
			EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
			if (adapter != null)
				adapter.setCacheService(audioCacheService);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter is cut off from the service too, so rows stop asking a service that is
			// no longer connected.
			cacheServiceBound = false;
			downloadListener = null;
			EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
			if (adapter != null)
				adapter.setCacheService(null);
		}
	};

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink; it does nothing while the view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	// async task to sync cache status with files present on storage
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() { }

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// This runs on a background thread and reads fields that the UI thread also changes.
			// The playlist is read once, so a list loaded meanwhile does not mix into this pass.
			// It returns true when any cache entry was changed and the list needs redrawing.
			final Playlist playlist = Podcast26353.this.playlist;
			boolean dirty = false;

			// Without a playlist or a cache service there is nothing to match, so the pass returns
			// false and no redraw happens.
			if (playlist != null && audioCacheService != null) {
				boolean devicePresent = false;

				String mediaState = Environment.getExternalStorageState();
				// A read-only mount still counts as present, since cached files only need to be
				// read to play.
				devicePresent =  (Environment.MEDIA_MOUNTED.equals(mediaState) ||
								  Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));

				// Queued downloads start during the pass only when the network is up.
				boolean connected = ConnectivityChecker.isConnected();

				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem current = null;

					// When the player holds another playlist, comparing against an empty item
					// makes no entry here count as current.
					if (isPlayingPlaylist)
						current = audioService.getCurrentItem();
					else
						current = AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on every item so that cancel(true) from onStop ends a long pass
						// early.
						if (isCancelled())
							break;
						boolean isCurrentItem = false;

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							isCurrentItem = item.isSameAs(current);
							// Only uris the cache already tracks are checked; items never
							// downloaded or streamed are skipped.
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A downloaded entry whose file is missing, or whose storage is
								// not mounted, loses its downloaded flag so the row stops offering
								// it as local.
								if (cacheItem.downloaded) {
									boolean available = false;
									if (devicePresent && audioCacheService != null &&
											uri != null && uri.length() > 0) {
										String path = audioCacheService.getFilePath(uri);
										File file = new File(path);
										if (file.exists())
											available = true;
									}

									if (!available) {
										audioCacheService.setDownloaded(uri, false);
										dirty = true;
									}
								}

								CacheItem.CacheState status = cacheItem.status;
                                if (connected && (status == CacheItem.CacheState.QUEUED)) {
									// Live sources are never downloaded, even when queued.
									if (item.isDownloadable() && !item.source.isLive())
										audioCacheService.download(item.uri, false, false);
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) &&
										   (!isPlayingPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The current item's status is copied from the player on every pass,
							// so a pass always reports a change while that item is playing or
							// paused.
							if (isPlayingPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean available = false;
									if (devicePresent && audioCacheService != null &&
											uri != null && uri.length() > 0) {
										String path = audioCacheService.getFilePath(uri);
										File file = new File(path);
										if (file.exists())
											available = true;
									}

									if (!available) {
										audioCacheService.setDownloaded(uri, false);
										dirty = true;
									}
								}
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list
			// alone.
			Boolean dirty = (Boolean) result;
			if (!this.isCancelled() && dirty) {
				if (episodeList != null) {
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
            }
        }
    }

    /**
     * Moves the seek bar and time label to the player's position, then posts itself again one
     * second later only while the player is playing. When playback stops the loop ends, and it
     * must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 in the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
						showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text as title, then album, artist and date in parentheses as far as they
     * are present, then the uri. Example: title "Ep 1", artist "Ann", no album or date gives "Ep 1
     * (Ann) " plus the uri. With no title the text is just the uri, and with neither it is empty;
     * each result is put into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String audioStr = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    audioTitle += " (";
                    if (hasAlbum) {
                        audioTitle += album;
                        if (hasArtist)
                            audioTitle += ", " + artist;
						// Dates are parsed with DateParser and shown as an abbreviated date
						// without the time.
						if (hasDate)
							audioTitle += ", " + DateUtils.formatDateTime (this,
									DateParser.parse(date).getTime(),
									(DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					} else if (hasArtist) {
						audioTitle += artist;
						if (hasDate)
							audioTitle += ", " + DateUtils.formatDateTime (this,
									DateParser.parse(date).getTime(),
									(DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					} else if (hasDate)
						audioTitle += DateUtils.formatDateTime (this,
								DateParser.parse(date).getTime(),
								(DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					audioTitle += ")";
				}

				if (audioTitle.length() > 0)
					audioStr = audioTitle + " ";

				String uri = item.uri;
				audioStr += uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					audioStr = item.uri;
			}
		}

		return getString(R.string.listening_to, audioStr);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

	/**
	 * From Android M on, changing system sounds needs the user to grant write-settings access in
	 * system settings; earlier versions have it from install, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// receives broadcasts from cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.GalviTia.Eric.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } else if ("com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.GalviTia.Eric.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int position = -1;
                    if (playlist != null)
                        position = playlist.indexOf(uri);
                    if (position != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setPendingStart(true);
                            }
                            Intent playIntent = new Intent("com.GalviTia.Eric.audio.action.PLAY",
                                                           null, Podcast26353.this,
                                                           AudioService.class);
                            playIntent.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Binds the player if this screen is not yet bound, so its later state
                            // broadcasts and callbacks reach this screen.
                            startAudioService();
                        }
                    }
                }
            } else if ("com.GalviTia.Eric.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Only deletions of this playlist's episodes are announced.
                    if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast26353.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.GalviTia.Eric.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
                // Several screens can share the cache service; only the file requested in
                // cacheServiceConnection triggers a resync and redraw here.
                if (filename != null && filename.equals("Podcast26353_cache.dat")) {

					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
            } else if ("com.GalviTia.Eric.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.GalviTia.Eric.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows nothing.
                String message = intent.getStringExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
					Toast.makeText(Podcast26353.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalviTia.Eric.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.GalviTia.Eric.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // receives broadcasts from audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Every player broadcast is ignored unless the player holds this screen's playlist, so
            // another podcast's playback never moves this seek bar or list.
            boolean ours = isPlayingCurrentPlaylist();
            if (!ours)
                return;

			if ("com.GalviTia.Eric.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.GalviTia.Eric.extra.STATE");
				int type = intent.getIntExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.GalviTia.Eric.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
					// The maximum is reset from the player's duration on each update, so the bar
					// follows a track change without a separate handler.
					seekBar.setMax(audioService.getDuration());
                    int position = intent.getIntExtra("com.GalviTia.Eric.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.formatMillis(position));
				}
			} else if ("com.GalviTia.Eric.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.GalviTia.Eric.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.GalviTia.Eric.broadcast.ERROR".equals(action)) {
				// Errors replace the track title text, and showStatusText keeps the text for the
				// state bundle.
				String errMessage = intent.getStringExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE");
				if (errMessage != null)
					showStatusText(errMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced, so this compares the player's
				// list with the old list. A player with no list, or with the old one, is then
				// moved to the new list.
				boolean ours = false;

				if (audioService != null)
					ours = (audioService.getPlaylist() == null || audioService.getPlaylist()
							.isSameAs(playlist));

				// The repeat mode comes from the preference that setRepeatMode writes, defaulting
				// to OFF. The playback order is read before the field is replaced, so it carries
				// the old list's order over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
						"com.GalviTia.Eric.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist newPlaylist = Podcast26353_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// Sync comes first, so the player keeps its current track in the new list,
					// then the list redraws and the loaded list is saved.
					syncServicePlaylist(playlist);
					updateList();
					savePlaylist();

					if (ours) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is built again from the bundled track
				// resources.
				expandPlaylist();
			} else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as a load, but without saving, since the expand request already asks
				// the manager to save after expanding; the refresh spinner is hidden afterwards.
				boolean ours = false;

				if (audioService != null)
					ours = (audioService.getPlaylist() == null || audioService.getPlaylist()
							.isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
						"com.GalviTia.Eric.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist newPlaylist = Podcast26353_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					updateList();

					if (ours) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();

			} else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent
						.getStringExtra("com.GalviTia.Eric.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws if the status string is not a PlaylistStatus name. Only
					// ERROR_EXPANDING stops the spinner; other errors leave it alone.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// hands the given playlist to the audio service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A player with no playlist simply receives the new one; its current index and state
			// are not copied.
			if (servicePlaylist != null) {
				Playlist.prepare();
				Playlist current = playlist;
				boolean same;
				// Callers assign the field before calling, so `current` is usually the new list
				// and this compares the new list with the player's list field by field. When they
				// match, only the player's state is copied below.
				if (current == servicePlaylist) {
					same = true;
				} else if (current != null) {
					same = EqualityUtils.areEqual(servicePlaylist.path, current.path)
							&& EqualityUtils.areEqual(servicePlaylist.title, current.title)
							&& EqualityUtils.areEqual(servicePlaylist.description, current.description)
							&& EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
							&& EqualityUtils.areEqual(servicePlaylist.playbackOrder, current.playbackOrder)
							&& EqualityUtils.areEqual(servicePlaylist.expansionMode, current.expansionMode)
							&& EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							&& EqualityUtils.areEqual(servicePlaylist.startIndex, current.startIndex)
							&& EqualityUtils.areEqual(servicePlaylist.items, current.items)
							&& EqualityUtils.areEqual(servicePlaylist.episodeClassName, current.episodeClassName);
				} else {
					same = false;
				}

				if (!same) {
					// A player busy with a different playlist is left untouched, and this method
					// returns without handing the new list over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The player's index is kept when the item there matches its current item.
					// Otherwise the current item is looked up in the new list, first by equals and
					// then by uri. Example: index -1 and current item U found at position 2 gives
					// index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = -1;
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (item.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid in the new list leaves the new list's own current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The context menu reads playlist.state, so copying it here lets the menu offer
				// pause or stop to match the player.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		switch (requestCode) {

			// Request code 50 comes from requestWriteSettingsPermission. The grant is checked
			// directly rather than by resultCode; when granted, the stored request moves on to the
			// storage permission step, otherwise it is dropped.
			case 50:
				if(canWriteSettings()) {
					if (pendingSoundType != -1 && pendingItemIndex != -1)
						setRingtoneWithPermission(pendingSoundType, pendingItemIndex);
				}
				else {
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;

		}

		if (!handled)
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound, reached once write-settings access is granted; it also needs
	 * storage write permission. The request code is the sound type, so onRequestPermissionsResult
	 * can tell which of the three sounds was asked for.
	 */
	private void setRingtoneWithPermission(int soundType, int itemIndex) {

		// Stored before any dialog so the dialog callbacks and the permission result can still
		// find the item.
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;

		// check if we can access storage, if not, ask the user for permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// reply handled in onRequestPermissionsResult below
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// inform user
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast26353.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingSoundType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};

				showChoiceDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
			} else {
				// no explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		} else {
			// With permission already held the sound is applied at once. Types 1, 2 and 3 map to
			// ringtone, notification and alarm; any other value applies nothing, but the pending
			// request is still cleared.
			switch (soundType) {
				case 1:
					applySoundSetting(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					applySoundSetting(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					applySoundSetting(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Called from task callbacks and error paths. Clearing the task and pending item first means a
	 * later cancel or state save no longer treats a fetch as running. The dialog work is posted to
	 * the handler so it runs on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String info;
					// Compared by identity with the shared empty metadata; the stream status block
					// is built only for real metadata, otherwise that section stays empty.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						String streamName = metadata.getStreamName();
						if (streamName.length() > 0)
							info = item.title + eol + eol + streamName;
						else {
							info = item.title;
						}
						trackInfoTitle = info;

						String status;
						// Any non-zero online value counts as online.
						if (metadata.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						String listeners = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);

						String peak = getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);

						String max = getString(R.string.metadata_max_listeners,
								metadata.maxListeners);

						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = status + eol + listeners + eol + peak + eol + max
								+ eol + bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// These three are always cleared here, so onPrepareDialog hides the artist,
					// album and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog creates the dialog on first use and calls onPrepareDialog every
					// time, which fills the views from these fields.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Callers pass one click listener that branches on the button id, and a cancel listener; both
	 * paths clear the pending ringtone request unless the positive button is pressed.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.c.a(this).b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.a().show();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; onPrepareDialog queries a live stream
	 * only when this is true.
	 */
	private boolean isNewBadHtml(String musicPageUrl) {
		return (musicPageUrl != null && !musicPageUrl.equals(lastBadHtml));
	}

    /**
     * The view is looked up again after onStop or playTrackAt clear it, and a missing view leaves
     * only the stored text.
     */
    private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

    private void showCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * First step of setting a sound on Android M and later. The positive button opens the system
	 * write-settings screen for this package with request code 50, whose return lands in
	 * onActivityResult; other buttons and cancel drop the request.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemIndex) {

		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;

		// inform user
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.GalviTia.Eric"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * Applies the mode to the player, the playlist and the shared preference that the playlist
	 * receivers read back when a list loads. commit writes synchronously. A null or empty message
	 * shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.GalviTia.Eric.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True only when both exist and the player's playlist is the same as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null)
			return (playlist.isSameAs(audioService.getPlaylist()));
		else
			return false;
	}

    /**
     * Any value other than the three RingtoneManager types throws; the callers here pass only
     * those three.
     */
    private String getSoundTypeLabel (int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
        }
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, then hands the item, its folder and the sound type to
	 * SetRingtoneService. Each failed check shows its own toast.
	 */
	private void applySoundSetting(int pos, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// A device reporting PHONE_TYPE_NONE cannot take a ringtone but can still
						// take notification and alarm sounds.
						boolean mobile = true;
						TelephonyManager tMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (tMan != null && tMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							mobile = false;
						}

						if (!mobile && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.GalviTia.Eric.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.GalviTia.Eric.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.GalviTia.Eric.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor, then starts the player at that index. The item is read through
	 * the adapter's playlist, so nothing plays when the adapter or its item is missing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPendingStart(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast26353.this,
					audioService.getClass());
			intent.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", position);

			if (audioCacheService != null) {
				// A saved progress of zero or more is sent as SEEK_TO so the episode resumes where
				// it was left; a negative value starts from the beginning.
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.GalviTia.Eric.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);
			// Cleared so the next status text looks up the title view again.
			trackTitleView = null;

			// The play intent doubles as the bind intent when the player is not yet bound.
			if (!serviceBound) {
				serviceBindRequested = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Uses the playlist's order first, then the player's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Seeds the manager with an empty list built with the same settings as onCreate, then asks it
	 * to fill the list from the bundled resource arrays and save it. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast26353_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast26353/podcast_playlist_673260_483435_26353";
		builder.expansionMode = Playlist.ExpansionMode.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "com.GalviTia.Eric.Podcast26353_Episode";

		Playlist initialPlaylist = builder.build();
		Podcast26353_PlaylistManager.setCurrentPlaylist(initialPlaylist);

		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast26353_track_files);

		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast26353_track_titles);

		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast26353_track_descriptions);

		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast26353_track_types);

		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", "Podcast26353_playlist.json");
		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Plays from the playlist's current index, or index 0 when there is no
					// playlist.
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", index);

					i.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);
					startService(i);
				}

			}

			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
				// While the player holds this playlist it moves tracks itself; otherwise only the
				// local cursor moves and the list redraws to show the new current row.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null)
					    adapter.notifyDataSetChanged();
				} else
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			else if (id == R.id.indicator_shuffle) {
				// Toggles only the playlist's order field; the player is not told here, and the
				// new order reaches it when the playlist is next handed over.
				Playlist.PlaybackOrder shuffle = getPlaybackOrder();

				Playlist.PlaybackOrder newOrder;
				String msg;
				if (shuffle == Playlist.PlaybackOrder.SEQUENTIAL) {
					newOrder = Playlist.PlaybackOrder.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
					playlist.playbackOrder = newOrder;
				// The same Toast as the repeat messages, so quick taps replace the message.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast.setText(msg);
				toast.show();

			} else if (id == R.id.indicator_repeat) {

				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast for each.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// called as a result of long tap on a line item
	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int position) {

		// Every entry's item id is the row position and its group id the action, which
		// onContextItemSelected switches on. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without a bound cache service only the share entry can appear.
			if (audioCacheService != null) {
				// First branch: a remote downloadable episode not yet cached gets download,
				// cancel, stream, pause, stop and rewind entries. Second branch: local or cached
				// episodes get play, pause, stop, rewind and delete.
				if (item != null && item.isDownloadable() && !item.isLocal()
						&& !audioCacheService.isCached(item.uri)) {
					if (showDownloadOptions) {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
							CacheItem.CacheState status = audioCacheService.getStatus(uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it is
                            // streaming.
                            if (status == CacheItem.CacheState.QUEUED ||
                                status == CacheItem.CacheState.DOWNLOADING ||
                                status == CacheItem.CacheState.DOWNLOADED ||
                                status == CacheItem.CacheState.PLAYING) {
                            } else {
                                canDownload = true;
                            }
                        }

						if (canDownload) {
							if (audioCacheService.getStatus(item.uri)
									!= CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
                            }
							menu.add(12, position, 0,
									R.string.audio_context_menu_download);
                        }
					}

                    String uri = item.uri;
                    boolean inProgress = false;
                    if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        if (status == CacheItem.CacheState.DOWNLOADING)
                            inProgress = true;
                    }

                    if (inProgress) {
						menu.add(13, position, 0,
								R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
						CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (status == CacheItem.CacheState.STREAMING ||
                            status == CacheItem.CacheState.DOWNLOADING ||
                            status == CacheItem.CacheState.DOWNLOADED ||
                            status == CacheItem.CacheState.PLAYING) {
                        } else {
                            canStream = true;
                        }
                    }

					if (canStream) {
						menu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}

                    // Pause and stop apply only to the player's current item in this playlist.
                    // Rewind appears when the player position or the saved progress is above zero.
                    boolean currentTrack = false;
                    if (audioService != null) {
                        currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentItem(position));
                    }
                    if (currentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
                    } else {
						if (audioCacheService.getProgress(item.uri) > 0)
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
                    }

                } else {
                    boolean currentTrack = false;
                    if (audioService != null) {
                        currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentItem(position));
                    }

					// The state copied from the player by syncServicePlaylist decides the entries:
					// play unless the item is playing, pause while playing or preparing, stop
					// unless stopped.
					AudioService.PlaybackState state = playlist.state;
					if (!(currentTrack && state == AudioService.PlaybackState.Playing))
						menu.add(15, position, 0,
								R.string.audio_context_menu_play);

					if (currentTrack) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
					} else {
						if (audioCacheService.getProgress(item.uri) > 0)
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri))
						menu.add(19, position, 0,
								R.string.audio_context_menu_delete);
				}
			}

			if (shareMenuEnabled)
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();

		// An item id of -1 carries no row position and goes to the superclass.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 12:

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable()
								&& !selectedItem.source.isLive()) {
							// The bound service is called directly; when it is not bound, a
							// DOWNLOAD intent starts it with the same uri and autoplay flag.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.GalviTia.Eric.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.GalviTia.Eric.extra.FROM_URI",
                                                selectedItem.uri);
								intent.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download with autoplay: when the cache broadcasts DOWNLOADED or ALREADY_IN_CACHE
                // with AUTOPLAY, AudioCacheServiceReceiver starts playback at this item's index.
                case 11:

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.GalviTia.Eric.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.GalviTia.Eric.extra.FROM_URI",
                                                    selectedItem.uri);
									intent.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Streaming and playing both go through playTrackAt, which resumes from any saved
                // progress.
                case 14:

                    playTrackAt(position);
                    break;

                case 13:

                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    break;

                // The cache's DELETED broadcast then shows a toast through
                // AudioCacheServiceReceiver.
                case 19:

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.GalviTia.Eric.AudioCache.action.DELETE", null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.GalviTia.Eric.extra.FROM_URI",
                                                selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 15:

                    playTrackAt(position);
                    break;

                case 16:

                    // Pause and stop reach the player only for its current item in this playlist;
                    // on any other row nothing happens.
                    if (audioService != null) {
                        boolean currentTrack = false;
                        if (playlist != null)
                            currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                           playlist.isCurrentItem(position));
                        if (currentTrack) {
							audioService.playerType = 2;
							audioService.setPendingStart(true);

							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:

                    if (audioService != null) {
                        boolean currentTrack = false;
                        if (playlist != null)
                            currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentItem(position));
                        if (currentTrack) {
							audioService.playerType = 2;
							audioService.setPendingStart(true);

							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:

                    // On the current track the player seeks to 0 and the saved progress is reset;
                    // on another track only the saved progress is reset. The list redraws only
                    // when something changed.
                    if (audioService != null && playlist != null) {
                        int handledEarly = 0;
                        boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                                playlist.isCurrentItem(position));
                        if (currentTrack) {
							audioService.playerType = 2;
							audioService.setPendingStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            handledEarly = 1;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                handledEarly = 1;
                            }
                        }

                        if (handledEarly == 1) {
							RecyclerView.Adapter adapter = episodeList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 6:

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.source.isLive();
							// Showing the progress dialog triggers onPrepareDialog, which starts
							// the info fetch for this pending item.
							pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 1:
					// Ringtone, notification and alarm requests go through write-settings access
					// first when it is missing, then storage permission, then applySoundSetting.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							setRingtoneWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}

					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							setRingtoneWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}

					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							setRingtoneWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}

					break;

				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String shareText = "";

								// details such as track title, album, artist and date
								shareText = buildListeningText(selectedItem);
                                // Falls back to the screen's title when no text could be built.
                                if (shareText.length() == 0) {
                                    String title = TitleHelper.getTitle(this, fallbackTitleId);
                                    shareText = getString(R.string.listening_to, title);
                                }

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores saved dialog and menu state first, then loads the playlist through the manager,
		// builds an empty one directly, or waits for a load already in progress.
		setToolbarTitle(R.string.Podcast26353_activity_title);

		episodeList = (RecyclerView) findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1)
            fallbackTitleId = TitleHelper.getTitleId(this);

		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch counts as pending when an item was saved or the info dialog was open; either
			// one makes the playlist load below use a max age of 0.
			gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);

			// A spinner requested before the menu existed is shown once onCreateOptionsMenu runs.
			refreshProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		autoPlayPending = false;

		// When the manager is not loading, saved state leads to a LOAD request answered by the
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Without saved state a new empty list
		// is built and shown at once.
		if (!Podcast26353_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasSavedState(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The max age is one day normally and 0 while a track info dialog is being
				// restored.
				long maxAge = 0L;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				Intent intent = new Intent("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.LOAD", null,
						Podcast26353.this, Podcast26353_PlaylistManager.class);

				intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME",
						"Podcast26353_playlist.json");
				intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast26353/podcast_playlist_673260_483435_26353";
				builder.setContext(this);
				builder.expansionMode = Playlist.ExpansionMode.MANUAL;
				builder.playbackOrder = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.episodeClassName = "com.GalviTia.Eric.Podcast26353_Episode";

				playlist = builder.build();

				updateList();
			}
		} else {
			// A load already in progress will broadcast its result, so only the flags are set
			// here, and the spinner is shown again if the manager is expanding.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.hasSavedState(this);
            if (Podcast26353_PlaylistManager.isExpanding(this))
                showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        PreferenceUtils.prepareContent();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Without a display the rotation stays -1.
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
		// White is ignored, so the field keeps its last non-white colour.
		if (toolbarColor != Color.WHITE)
			this.toolbarColor = toolbarColor;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

			case DIALOG_TRACK_INFO:

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
				builder.a.f = builder.a.a.getText(R.string.track_info_dialog_title);
				dialog = builder.a(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both the button and cancel clear the flag, so a recreated activity does
						// not show the dialog again.
						showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).a();

				break;

			case DIALOG_GETTING_TRACK_INFO:

				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and forgets the item, so a state save
						// made afterwards does not restart it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;

			default:

				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section shows its heading, separator and text when its value is non-empty, and
		// hides all three when it is empty or null; a missing title shows track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling at once could be clamped by the old height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetch by source. A live stream queries its status unless its uri equals
			// lastBadHtml; a bundled asset is read through AssetInfoTask; anything else goes
			// through RemoteInfoTask. Each path ends in showTrackInfo.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.CompletionListener listener = new StreamInfoTask.CompletionListener() {
							@Override
							public void onTaskComplete(StreamInfoTask task,
									ShoutcastMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onTaskError(StreamInfoTask task, String url, String errMsg) {
								showTrackInfo(item, ShoutcastMetadata.empty());
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					// not live stream, so local file or remote mp3
					pendingTrackInfoItem = item;
					RemoteInfoTask.CompletionListener listener = new RemoteInfoTask.CompletionListener() {
						@Override
						public void onTaskComplete(RemoteInfoTask task, String title,
								String album, String artist, String genre, String year) {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}

						@Override
						public void onTaskError(RemoteInfoTask task, String url, String errMsg) {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					};

					if (item.isAssetFile()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							// Assets live under the playlist's folder when one is set, so the name
							// becomes folder/uri.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}

			} else {
				// No pending item, for example after the state was saved without one, shows an
				// empty item so the progress dialog still closes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showTrackInfo(AudioItem.empty(), ShoutcastMetadata.empty());
						}
					});
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // The refresh item stays only when the list can be refreshed, and a spinner requested
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean jumpVisible = false;
			// Jump-to-current-track is visible only when the player holds this playlist and it has
			// a current index.
			if (playlist != null && audioService != null) {
				boolean ours = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
                if (ours && index != -1)
                    jumpVisible = true;
            }
            item.setVisible(jumpVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
            Playlist.PlaybackOrder shuffle = Playlist.PlaybackOrder.SHUFFLE;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.PlaybackOrder shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		} else if (itemId == R.id.goto_current_track) {
            boolean jumpVisible = false;
            if (playlist != null && audioService != null) {
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The episode screen receives only the index in its intent; the playlist itself
                // goes through the manager's static current playlist.
                if (ours && index != -1) {
                    jumpVisible = true;
                    Intent intent = new Intent(this, Podcast26353_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
					Podcast26353_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
                }
            }

            if (!jumpVisible) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
		} else if (itemId == R.id.share) {
			String listeningToText = "";
			// Share text prefers the player's track title, unless it is the no_track placeholder,
			// then adds the current item's uri. Without a track in the player, the playlist's
			// current item is used, and finally the screen's title.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (listeningToText.length() > 0)
						listeningToText += " ";
					listeningToText += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {

				AudioItem track = playlist.getCurrentItem();
				listeningToText = buildListeningText(track);
			}

            if (listeningToText.length() == 0) {
                String title = TitleHelper.getTitle(this, fallbackTitleId);
                listeningToText = getString(R.string.listening_to, title);
            }

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
			startActivity(intent);

			handled = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before the list is rebuilt.
			savePlaylistState();
			expandPlaylist();
			handled = true;

		} else if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	private void updateList() {
		if (episodeList != null) {
			// The adapter is created on first use and reused afterwards with the new playlist, so
			// row views survive a reload.
			if (episodeList.getAdapter() == null) {
				episodeList.setAdapter(new EpisodeAdapter(this, this, this, playlist,
						audioCacheService));
			} else {
				EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheService(audioCacheService);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the first fully visible row that savePlaylistState stored, or 0
				// when none was stored.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean ours = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts the first track only while the player is preparing, or paused
				// on another playlist; the flag is cleared either way.
				if (audioService.isPreparing() || (audioService.isPaused() && !ours))
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int firstTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstTrackIndex == RecyclerView.NO_POSITION)
				firstTrackIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstTrackIndex);
					if (playlist != null) {
						// State and current track are stored only when a playlist exists;
						// listIndex is always written.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog at save time, so the restored dialog
		// opens at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Before the menu exists the request is only remembered, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
        }
    }

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		// Also drops a remembered request, so a spinner is not shown after the work ended.
		refreshProgressPending = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.SAVE", null,
				Podcast26353.this, Podcast26353_PlaylistManager.class);

		intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", "Podcast26353_playlist.json");

		// The manager saves its static current playlist, so this list is set there before the SAVE
		// request starts.
		Podcast26353_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens on every start, since onStop unbinds both services.
		startAudioService();

		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;

			Intent svcIntent = new Intent("com.GalviTia.Eric.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(svcIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop, so broadcasts are handled only
		// while the screen is started.
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.GalviTia.Eric.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.GalviTia.Eric.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.GalviTia.Eric.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.GalviTia.Eric.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.GalviTia.Eric.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.GalviTia.Eric.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.GalviTia.Eric.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.GalviTia.Eric.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.GalviTia.Eric.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.GalviTia.Eric.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.GalviTia.Eric.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.GalviTia.Eric.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.GalviTia.Eric.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
    }

	private void startAudioService() {
		// Does nothing while a bind is pending or done; the flags reset only in onStop.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent svcIntent = new Intent("com.GalviTia.Eric.audio.action.START", null, this,
					AudioService.class);
			svcIntent.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saves scroll and playback position each time the screen leaves the foreground, before it
		// may be stopped or destroyed.
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Persists the list unless the manager is already saving one, so two saves do not run at
		// once.
		if (playlistExpandable && !Podcast26353_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The sync pass stops before the cache binding is released below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter must drop the cache service before unbinding, so rows stop querying a
		// service this screen no longer holds.
		EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
		if (adapter != null)
			adapter.setCacheService(null);

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any running info fetch is cancelled; its callbacks would otherwise try to show a dialog
		// on a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
			PreferenceUtils.handleRestart();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// The request code is the sound type set in setRingtoneWithPermission, so 1, 2 and 3 map
		// back to ringtone, notification and alarm. A refusal applies nothing, and the pending
		// request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundSetting(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundSetting(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySoundSetting(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	// called when user touches item in list
	@Override
	public void onEpisodeClick(int index) {
		// Negative indexes are ignored. The episode screen gets the index in its intent and the
		// playlist through the manager's static current playlist, as the jump-to-track item does.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast26353_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			Podcast26353_PlaylistManager.setCurrentPlaylist(playlist);

			PreferenceUtils.runTask(this, new EpisodeLauncher(this, intent));
		}
	}

	// shows a live stream's status in the track info dialog
	void publishStreamInfo(AudioItem item, ShoutcastMetadata metadata) {
		showTrackInfo(item, metadata);
	}

	// blanks the track info fields before new ones are set
	void clearQuickInfo() {
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	// this app keeps no favourites, so there is nothing to mark
	void checkFavorite() {
	}

	// the info window opens scrolled to its top
	void loadInfoWindow() {
		trackInfoScrollY = 0;
	}
}
