/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, seek, shuffle and repeat controls. In onCreate the playlist is
 * either built directly from resource arrays or requested from Audio152811_PlaylistManager through
 * LOAD and EXPAND intents. The results come back as local broadcasts to PlaylistManagerReceiver,
 * which swaps the playlist field and hands it to the service. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes all of that. Binding completes
 * asynchronously, so most methods null-check audioService and use isPlayingCurrentPlaylist before
 * touching playback state.
 */
package com.beldatec.suara.hobby;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The activity itself is the click listener for the transport buttons and fills both
 * PlaylistAdapter listener roles; refreshList passes this three times when it creates the adapter.
 */
public class Audio152811 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterContextListener	{
	private static boolean sFirstLaunch = true;
	/**
	 * Mirrors AudioService broadcasts into the controls, but only while the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This early return drops every action, including ERROR and text changes, whenever the
			// service holds some other playlist or is not bound yet.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			if("com.beldatec.suara.hobby.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.beldatec.suara.hobby.extra.STATE");
				intent.getIntExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState constant name, because
				// Enum.valueOf throws on any other string.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state) {
					case Paused:
						updatePlayPauseButtons(false);
						blinkTimer.start();
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before it is
						// reset.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						// The title is blanked only when it shows real text, so a "no track" label
						// stays visible after a stop.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Preparing:
						// Preparing shows the pause button and the service's now-playing text
						// before the track starts, and resets the position to 0:00.
						if(audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateSeekBar reads the duration and position again and schedules
						// progressUpdater while the service is playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					default:
						break;
				}
				// All rows are redrawn so per-row indicators follow the new state; recyclerView is
				// set in onCreate and is not null-checked here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position uses the same unit as the seek bar maximum, which updateSeekBar
					// takes from getDuration.
					final int position = intent.getIntExtra("com.beldatec.suara.hobby.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local shadows the statusText field, which is why the field is reached below
				// as Audio152811.this.statusText.
				String statusText = intent.getStringExtra("com.beldatec.suara.hobby.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. When the service is
				// stopped and a real title is showing, the text is blanked instead, matching the
				// Stopped case above.
				if(statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if(Audio152811.this.statusText != null && !Audio152811.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTrackTitleText(statusText);
			}
			else if("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.beldatec.suara.hobby.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.beldatec.suara.hobby.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the outcome of the LOAD and EXPAND requests sent to Audio152811_PlaylistManager by
	 * loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so it compares the service's list
				// with the old one. The service is given the new list only when it had none or was
				// playing this activity's list.
				boolean replacePlaylist = (audioService != null &&
										   (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The modes are read before the swap because getRepeatMode and getShuffleMode can
				// fall back to the current playlist's fields; the new playlist inherits them.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is handed over through the manager's static current
				// playlist, not through the broadcast's extras.
				Playlist newPlaylist = Audio152811_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries over the service's current track index when the service plays the
					// same list.
					updatePlaylistFromService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back through a SAVE request. The EXPANDED branch
					// skips this because expandPlaylist already asked the manager to save after
					// expanding.
					savePlaylist();
					if(replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Restarts the blinking time when playback of this playlist is paused, as
					// onServiceConnected does.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkTimer.start();
					}
				}
			}
			else if("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays,
				// which also starts the refresh animation.
				expandPlaylist();
			}
			else if("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlaylist = (audioService != null &&
										   (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio152811_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation is stopped even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS");
				if(status != null) {
					// PlaylistStatus.valueOf throws on an unknown name. Of the statuses, only
					// ERROR_EXPANDING is acted on, by ending the refresh animation.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the service's current playback, off the main thread. The activity field must be set
	 * before execute, as cacheConnection does. The Boolean result tells onPostExecute whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio152811 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true if any single item's record was changed.
			boolean updated = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// With caching disabled, externalStorageAccess is false, so fileExists is false
				// and every complete item is marked incomplete.
				final boolean externalStorageAccess = CacheSettings.isCacheEnabled();
				final boolean downloadNewTracks = CacheSettings.isDownloadAllowed();
				if(activity.audioService != null) {
					// When the service plays a different list, the current item becomes
					// AudioItem.empty(), so no row in this list counts as the current track.
					final boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentTrackItem = currentPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
					final int itemCount = activity.playlist.size();
					// isCancelled is checked on every pass, so the cancel(true) in onStop stops
					// the loop between items.
					for(int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String fromUri = item.uri;
							final boolean currentTrack = item.isSameTrack(currentTrackItem);
							boolean itemUpdated = false;
							if(activity.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A record marked complete whose file is gone, or whose cache is
								// off, is marked incomplete.
								if(cacheItem.complete) {
									boolean fileExists = externalStorageAccess && activity.cachedFileExists(fromUri);
									if(!fileExists) {
										activity.audioCacheService.setItemComplete(fromUri, false);
										itemUpdated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = externalStorageAccess && activity.cachedFileExists(fromUri);
									if(fileExists) {
										activity.audioCacheService.setItemComplete(fromUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									itemUpdated = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are handed to the download queue again only when
								// downloads are allowed and the item is downloadable and not a
								// live stream.
								if(downloadNewTracks && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack)) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									itemUpdated = true;
								}
							}
							// The service's current track gets its live status: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the record as it is.
							if(currentPlaylist && currentTrack) {
								if(activity.audioService.isPlaying()) {
									CacheItem.CacheState cacheState = activity.audioService.isStreaming()? CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemStatus(fromUri, cacheState);
									itemUpdated = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									itemUpdated = true;
								}
							}
							updated |= itemUpdated;
						}
					}
				}
				else {
					// Without a bound AudioService, only file existence is reconciled; playing,
					// streaming and paused marks are left untouched.
					final int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String fromUri = item.uri;
							boolean itemUpdated = false;
							if(activity.audioCacheService.hasItem(fromUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if(cacheItem.complete) {
									boolean fileExists = externalStorageAccess && activity.cachedFileExists(fromUri);
									if(!fileExists) {
										activity.audioCacheService.setItemComplete(fromUri, false);
										itemUpdated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = externalStorageAccess && activity.cachedFileExists(fromUri);
									if(fileExists) {
										activity.audioCacheService.setItemComplete(fromUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									itemUpdated = true;
								}
							}
							updated |= itemUpdated;
						}
					}
				}
			}
			else if(activity.playlist != null) {
				if(activity.audioCacheService == null) {
				}
			}
			// updated is autoboxed to a Boolean, and onPostExecute casts it back.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean updated = (Boolean)result;
			// A cancelled task skips the redraw, so a task stopped in onStop does not touch the
			// list.
			if(!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * -1 means unset. onCreate replaces it with AppNames.getDefaultIndex, and the share fallbacks
	 * pass it to AppNames.getName.
	 */
	int accentColor = -1;
	/**
	 * These are set by applyToolbarColors. Primary tints active controls and secondary tints
	 * inactive indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * A single Toast is reused so that quick repeated messages replace the text instead of
	 * queueing.
	 */
	private Toast toast = null;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * After onServiceConnected this can be the very object the service holds, so index changes
	 * made by the service show up in the rows.
	 */
	private Playlist playlist;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested is true from the
	 * bindService call until onStop. Together they prevent a second bind and let onStop unbind a
	 * connection that has not been delivered yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index, kept across
	 * permission dialogs and results. -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private View trackInfoView;
	private ImageButton playButton;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * When set, refreshList or onServiceConnected plays track 0 once; onCreate clears it.
	 */
	private boolean pendingAutoStart;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onStop saves the list and whether onRestart reloads it, and it is kept in the saved instance
	 * state.
	 */
	private boolean playlistExpandable;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean timeBlinkVisible = false;
	private TextView trackTitleView;
	private final Handler handler = new Handler();
	private int rotation = -1;
	private CacheOperation cacheSyncHolder;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Null when there is no refresh action. start and stopRefreshAnimation expand and collapse its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingConfig;
	/**
	 * Records a refresh started before the options menu existed, so onCreateOptionsMenu can start
	 * the animation later. It is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog (id 2) should be shown. It is saved and restored with the
	 * instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * The index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
	 * once by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The contents of the track info dialog. They are kept in fields and saved in
	 * onSaveInstanceState so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is kept in the saved state under
	 * "GettingTrackInfo", and onCreate treats a restored value as a dialog that still needs
	 * showing.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL of the last live stream whose info request failed with status -1 or -3.
	 * hasNewBadHtml uses it to skip asking that URL again.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitleText, kept even when the title view is missing, and
	 * compared with the no_track string.
	 */
	private String statusText;

	/**
	 * Builds "title (artist, album, year)" from only the parts present. For example, title "Song"
	 * with only artist "Band" gives "Song (Band)". A shareable URI is appended after a space.
	 * Without a title only the URI is used. The result always goes through the listening_to
	 * string, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if(item != null) {
			final String title = item.title;
			if(title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasMetadata = (hasAlbum || hasArtist || hasYear);

				if(hasMetadata) {
					nowPlayingText = title + " (";

					// For example, title "Song" with artist "Band" and year "1999" but no album
					// follows this branch to "Song (Band, 1999)".
					if(hasArtist) {
						nowPlayingText += artist;
						if(hasAlbum) {
							nowPlayingText += ", " + album;
							if(hasYear) {
								nowPlayingText += ", " + year;
							}
						}
						else {
							if(hasYear) {
								nowPlayingText += ", " + year;
							}
						}
					}
					else {
						if(hasAlbum) {
							nowPlayingText += album;
							if(hasYear) {
								nowPlayingText += ", " + year;
							}
						}
						else {
							if(hasYear) {
								nowPlayingText += year;
							}
						}
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}
				if(item.showsPath()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				final String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Carries out a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held.
	 * Codes 1, 2 and 3 map to the RingtoneManager types, and onRequestPermissionsResult uses the
	 * same codes. The pending fields are stored first so the dialog and the permission callback
	 * can read them.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio152811.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio152811.this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks for the permission only on OK; any other button or a
				// cancel clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the pending field, which still
									// holds the value stored on entry to this method.
									ActivityCompat.requestPermissions(Audio152811.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio152811.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch(requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The granted path finishes at once, so the pending request is cleared here.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the stored JSON playlist if it is no older than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.LOAD",
									null,
									this,
									Audio152811_PlaylistManager.class);
		loadIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", "Audio152811_playlist.json");
		loadIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Called when an info lookup ends. It clears the task and item so a new request can start,
	 * then on the handler's thread removes the progress dialog (id 3), fills the info fields and
	 * shows the info dialog (id 2).
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastStr;
					// Without stream info, only the title is shown and the stats section stays
					// empty, which hides it in onPrepareDialog.
					if(info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcastStr = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						// A stream description is appended under the title after a blank line; a
						// nonzero online value selects the online status string.
						trackInfoTitle = info.getDescription().length() > 0? item.title + newline + newline + info.getDescription(): item.title;
						int stringId = (info.online != 0)? R.string.metadata_status_online: R.string.metadata_status_offline;
						shoutcastStr = getString(stringId) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcastStr;
					// On this path the artist, album and year sections are always emptied, so
					// those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the primary color as active. Every other mode resets the plain
	 * shuffle icon and tints it with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, redraws the
	 * indicator, stores the mode under "PLAYLIST_MODE" and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffling reorders this list in place, so the adapter is told to redraw;
				// recyclerView must already exist.
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		final Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local playlist or the two
				// lists do not hold the same tracks.
				if(playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the mode synchronously, and loadShuffleMode reads it back later.
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the repeat icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			switch(repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, and stores the
	 * mode under "REPEAT_MODE" for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons, so every caller must switch on the button code it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and the service
	 * plays this playlist. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(playing? View.GONE: View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing? View.VISIBLE: View.GONE);
		}
	}

	/**
	 * False for a null URL. Otherwise true unless this URL is the one that last failed.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when canWriteSettings is false, which only happens on Android M and later. OK opens the
	 * system write-settings screen with request code 50, and onActivityResult then resumes the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The result comes back in onActivityResult.
							Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page for this app.
							permIntent.setData(Uri.parse("package:com.beldatec.suara.hobby"));
							startActivityForResult(permIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Takes over the service's current position when the service plays the same playlist.
	private void updatePlaylistFromService(Playlist newPlaylist) {
		// Adopts the service's index only when the service's list matches the new one. If the
		// service holds this activity's current object, the index is already shared.
		if(audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isIdentical(this.playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only when its item is the service's
					// current item. Otherwise the item is searched for in the new list, first as
					// an item, then by URI.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// A position not found (-1) is not valid, so the new list keeps its own index.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// The service is given the new list even when it had no playlist before; it is skipped
			// only when the lists do not match.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when the cache service is not bound or the key is null or empty. Otherwise it checks
	 * for the file at the cache path.
	 */
	private boolean cachedFileExists(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getItemPath(key)).exists();
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String toastText) {
		if(toastText != null && toastText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A baseColor of -1 takes the primary color from the theme's toolbar background; any other
	 * value is used as is. Secondary is derived from that background and the primary color, or
	 * equals primary when the theme attribute is missing.
	 */
	private void applyToolbarColors(int baseColor) {
		if(baseColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// If the theme attribute does not resolve, primaryColor keeps its previous value.
			if(theme != 0) {
				int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, theme);
				primaryColor = ThemeUtils.getPrimaryColor(backgroundColor);
			}
		}
		else {
			primaryColor = baseColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(backgroundColor, primaryColor);
		}

		// The transport buttons and time labels get the primary color, and the shuffle and repeat
		// indicators get the secondary color until their update methods retint them.
		final ImageView playBtn = (ImageView)findViewById(R.id.play);
		if(playBtn != null) {
			playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if(pauseBtn != null) {
			pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		final ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks storage, playlist, item, live stream and device type in that order; each failure
	 * shows a long toast and returns. The actual work is done by SetRingtoneService from the item,
	 * the playlist folder and the sound type.
	 */
	private void setAsRingtone(int position, int soundType) {
		if(!isExternalStorageMounted()) {
			// getSoundTypeName throws for any type except the three RingtoneManager types that
			// callers pass here.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		final Playlist playlist = this.playlist;
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = (playlist.isValidIndex(position))? playlist.getItem(position): null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		// isNonGsmPhone is false only when a TelephonyManager reports PHONE_TYPE_NONE. Only the
		// ringtone is refused then; notification and alarm sounds still go through.
		if(!isNonGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(ringtoneIntent);
	}

	/**
	 * Looks up and caches the view on first use, and does nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String s) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Marks the position as current, hands this playlist to the service with auto play off, and
	 * sends a play request with TRACK_INDEX. When the adapter has no item at that position,
	 * nothing is sent, though the index has already moved.
	 */
	private void playTrack(final int position) {
		final Playlist playlist = this.playlist;
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		final AudioItem item = (adapter != null)? ((PlaylistAdapter)adapter).getItem(position): null;
		if(item != null) {
			final AudioService service = audioService;
			if(service != null) {
				service.setPlaylist(this.playlist);
				service.startPosition = 0;
				service.setAutoPlay(false);
				Intent serviceIntent = new Intent(service.getPlayAction(),
												  null,
												  this,
												  service.getClass());
				serviceIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Dropping the cached title view makes setTrackTitleText look it up again.
				trackTitleView = null;
				// Binding lets onServiceConnected refresh the controls. When already bound, the
				// seek bar is refreshed directly.
				if(!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
			else {
				return;
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		String toastText;
		int toastStringId;
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				toastStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				toastStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				toastStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		toastText = getString(toastStringId);
		return toastText;
	}

	/**
	 * statusText is updated even when the view is missing, so later checks against no_track still
	 * see the latest text.
	 */
	private void setTrackTitleText(String s) {
		statusText = s;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Registers a fresh playlist, built with the current modes, as the manager's current playlist.
	 * It then asks the manager to expand it from the resource arrays and save it as JSON. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR, where PlaylistManagerReceiver reads
	 * getCurrentPlaylist() back.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio152811_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio152811/playlist_0";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio152811_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio152811_track_files);
		expandIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio152811_track_titles);
		expandIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio152811_track_descriptions);
		expandIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio152811_track_types);
		expandIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", "Audio152811_playlist.json");
		expandIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation runs until stopRefreshAnimation, called from the EXPANDED or
		// ERROR_EXPANDING broadcast or from onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position.
	 */
	private void refreshList() {
		if(recyclerView == null)  {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			final Playlist playlist = this.playlist;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio152811));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();
		if(playlist != null && audioService != null) {
			// autoPlayTrack takes precedence over pendingAutoStart. Either one plays only when the
			// service is stopped, or paused on a different playlist, and autoPlayTrack is cleared
			// even when nothing played.
			if(autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(servicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(pendingAutoStart) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(servicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Without an auto-play request there is nothing to clear. Without a bound service
				// nothing is consumed here, and onServiceConnected handles the request later.
				return;
			}
			pendingAutoStart = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes, separately from the activity's getPreferences file that
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		final SharedPreferences sp = getSharedPreferences("com.beldatec.suara.hobby.AudioActivity",
										Context.MODE_PRIVATE);
		return sp;
	}

	/**
	 * loadRepeatMode returns null only when getPrefs does, so the playlist, service and OFF
	 * fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Follows the same order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode repeatMode = loadShuffleMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getShuffleMode();
			}
			else {
				repeatMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if(prefs != null) {
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if(prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the stored "listIndex", which is 0 when nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			final int completeIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = (completeIndex != RecyclerView.NO_POSITION)? completeIndex: 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					final Playlist playlist = this.playlist;
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The common guard for touching playback: false until the service is bound and while it plays
	 * another list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		final Playlist playlist = this.playlist;
		return audioService != null &&
		       playlist != null &&
		       playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio152811.this);
		}
		return canWrite;
	}

	private boolean isNonGsmPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * Without a menu yet, the request is recorded in startProgressWhenReady, and
	 * onCreateOptionsMenu starts the animation once the refresh item exists.
	 */
	private void startRefreshAnimation() {
		boolean useFakeRefresh = true;
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			useFakeRefresh = false;
		}
		startProgressWhenReady = useFakeRefresh;
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Always looks up the seek bar again, since onStop discards it. When the service plays this
	 * playlist, the bar is enabled and filled from the service. Otherwise it is disabled, zeroed
	 * and the title shows no_track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when no real title is shown yet.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String formattedPosition;
					// A position of -1 means unknown and shows as 0:00 with the bar at zero.
					if(position != -1) {
						seekBar.setProgress(position);
						formattedPosition = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						formattedPosition = "0:00";
					}
					setCurrentTimeText(formattedPosition);
					int duration = audioService.getDuration();
					String formattedDuration = (duration != -1)? TimeFormatter.format(duration): "0:00";
					setTotalTimeText(formattedDuration);
					// progressUpdater then reschedules itself every second while playback
					// continues.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. Programmatic setProgress calls report
						// fromUser false, so they do not seek again.
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								// The seek goes to the service only while it still plays this
								// playlist; the label follows the drag either way.
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.SAVE",
									null,
									this,
									Audio152811_PlaylistManager.class);
		saveIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", "Audio152811_playlist.json");
		Audio152811_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	private void startTimeBlink() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect, refreshes the controls, then shares or supplies the playlist. It then consumes a
	 * pending auto-play request without the stopped-or-paused check that refreshList applies.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkTimer.start();
			}
			if(playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean isSamePlaylist = playlist.matches(servicePlaylist);
					if(isSamePlaylist) {
						// Adopting the service's object makes both sides share one instance and
						// one current index.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// A service with a null or empty playlist is given this activity's list with
					// auto play off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoStart = false;
				}
				else if(pendingAutoStart) {
					playTrack(0);
					pendingAutoStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file, merges this activity's own cache file
	 * into it and deletes that file, then starts a CacheSyncTask that onStop can cancel.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio152811_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio152811.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSyncHolder = null;
		}
	};

	/**
	 * Each tick toggles the current-time label's visibility; startTimeBlink stops the timer and
	 * leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				int visibility = timeBlinkVisible? View.VISIBLE: View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the bar and label from the service, then posts itself again after 1000 ms only
	 * while the service is playing, so the loop ends once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered under the same isNonGsmPhone condition that setAsRingtone checks
			// later.
			if(ringtoneEnabled && isNonGsmPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio152811_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. The result code is ignored and the
		// permission is checked again directly.
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingPermissionRequest != -1 &&
							pendingTrackIndex != -1) {
						// Resuming may still ask for storage permission inside
						// setSoundWithPermission.
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and sends its current index, or 0 when there
			// is no playlist.
			if(id == R.id.play) {
				final AudioService service = audioService;
				if(service != null) {
					service.setPlaylist(this.playlist);
					service.startPosition = 0;
					Intent serviceIntent = new Intent(service.getPlayAction(),
													  null,
													  this,
													  service.getClass());
					int trackIndex = (playlist != null)? playlist.getCurrentIndex(): 0;
					serviceIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				final AudioService service = audioService;
				if(service != null) {
					Intent pauseIntent = new Intent(service.getPauseAction(),
										  null,
										  this,
										  service.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop) {
				final AudioService service = audioService;
				if(service != null) {
					Intent stopIntent = new Intent(service.getStopAction(),
										  null,
										  this,
										  service.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the rows are redrawn, and
				// nothing starts playing.
				if(isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
														  null,
														  this,
														  audioService.getClass());
					startService(prevIntent);
				}
				else {
					final Playlist playlist = this.playlist;
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
													  null,
													  this,
													  audioService.getClass());
					startService(nextIntent);
				}
				else {
					final Playlist playlist = this.playlist;
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
				final Playlist.ShuffleMode newMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? Playlist.ShuffleMode.SHUFFLE: Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = null;
				switch(newMode) {
					case SEQUENTIAL:
						toastText = getString(R.string.audio_shuffle_is_off);
						break;
					case SHUFFLE:
						toastText = getString(R.string.audio_shuffle_is_on);
						break;
				}
				setShuffleMode(newMode, toastText);
			}
			else if(id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
				// step.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position; -1 marks a menu item that is not a row action and is
		// passed to super.
		final int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		int focusedPosition = position;
		int groupId = item.getGroupId();
		switch(groupId) {
			case 1:
				if(ringtoneEnabled) {
					// Write-settings permission is obtained first, then setSoundWithPermission
					// handles the storage permission.
					if(canWriteSettings()) {
						setSoundWithPermission(1, focusedPosition);
					}
					else {
						requestWriteSettingsPermission(1, focusedPosition);
					}
				}
				break;
			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(2, focusedPosition);
					}
					else {
						requestWriteSettingsPermission(2, focusedPosition);
					}
				}
				break;
			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(3, focusedPosition);
					}
					else {
						requestWriteSettingsPermission(3, focusedPosition);
					}
				}
				break;
			case 4:
				if(shareEnabled) {
					Intent shareIntent = null;
					if(playlist != null) {
						final AudioItem shareItem = playlist.getItem(focusedPosition);
						if(shareItem != null) {
							// The shared text comes from buildNowPlayingText, so it is always
							// wrapped in the listening_to string.
							String nowPlayingText = buildNowPlayingText(shareItem);
							if(nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppNames.getName(Audio152811.this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if(playlist != null) {
					final AudioItem infoItem = playlist.getItem(focusedPosition);
					if(infoItem != null) {
						// Storing the item before showDialog(3) lets onPrepareDialog start the
						// info lookup for it.
						trackInfoItem = infoItem;
						Audio152811.this.showDialog(3);
					}
				}
				break;
			case 11:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(focusedPosition);
					if(audioItem != null) {
						if(audioItem.isDownloadable() &&
								!audioItem.type.isLive()) {
							// Each PendingIntent takes its own RequestCodes.next() value, so the
							// nested playlist-load intent and the play intent stay distinct.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String audioTitle = audioItem.title;
							Intent playIntent = new Intent("com.beldatec.suara.hobby.audio.action.PLAY",
								null,
								Audio152811.this,
								AudioService.class);
							playIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null) {
								playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_MANAGER_PREFIX", Audio152811_PlaylistManager.getActionPrefix());
							final boolean shouldAddTitleExtra = (audioTitle != null && !audioTitle.isEmpty());
							if(shouldAddTitleExtra) {
								playIntent.putExtra("com.beldatec.suara.hobby.extra.TITLE", audioTitle);
							}
							// The play request carries a PendingIntent that reloads the saved
							// playlist, along with the playlist id and the manager prefix.
							Intent loadIntent = Audio152811_PlaylistManager.createLoadIntent(Audio152811.this, "Audio152811_playlist.json");
							playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio152811.this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(Audio152811.this, requestCode, playIntent, 0);
							if(pendingIntent != null) {
								final String fromUri = audioItem.uri;
								if(audioCacheService != null) {
									// With the cache service bound, the download starts directly
									// with the play PendingIntent; otherwise a DOWNLOAD intent
									// with auto play is sent to the service.
									audioCacheService.startDownload(fromUri, false, true, pendingIntent);
								}
								else {
									final Intent serviceIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									serviceIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", fromUri);
									serviceIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(Audio152811.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(focusedPosition);
					if(audioItem != null) {
						if(audioItem.isDownloadable() &&
								!audioItem.type.isLive()) {
							if(audioCacheService != null) {
								// Queues the download without auto play, directly or through a
								// DOWNLOAD intent when the cache service is not bound.
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else {
								final Intent cacheIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if(playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(focusedPosition);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(focusedPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(focusedPosition)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
														  null,
														  this,
														  audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(focusedPosition)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
														  null,
														  this,
														  audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					boolean notify = false;
					// On the current track, playback restarts from 0 and the cache priority is
					// reset. On any other row, only the priority is reset, which needs the cache
					// service.
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(focusedPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setPriority(playlist.getPath(focusedPosition), 0);
						}
						notify = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setPriority(playlist.getPath(focusedPosition), 0);
						notify = true;
					}
					if(notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					final AudioItem audioItem = playlist.getItem(focusedPosition);
					if(audioItem != null) {
						// Deletes the cached file directly, or through a DELETE intent when the
						// cache service is not bound.
						if(audioCacheService != null) {
							audioCacheService.deleteCacheItem(audioItem.uri);
						}
						else {
							final Intent cacheIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed, even when a guard stopped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control strip, wires the buttons and the list, and restores the saved
		// state. It then builds the playlist directly or requests it from the manager, whose
		// broadcasts are received once onStart registers the receivers.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio152811_activity_title);

		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as inflated id, the inflated layout keeps its own id.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = AppNames.getDefaultIndex(this);
		}

		Intent intent;
		// The local flag is also set when a pending info fetch was restored, so either case stops
		// loadPlaylist from honoring a maximum age.
		boolean showingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoStart = false;

		// While the manager is already loading, no new request is sent; only the flags and the
		// refresh animation are restored, and the result arrives by broadcast.
		if(!Audio152811_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio152811_track_types, R.array.Audio152811_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, so a stored list up to one day old is
				// accepted. While track info is being restored, 0 is passed instead.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo?
									1000L * 60 * 60 * 24: 0L);
			}
			else {
				// Track resources that need no expansion are turned into the playlist at once and
				// shown.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio152811/playlist_0";
				final Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio152811_track_files, R.array.Audio152811_track_titles, R.array.Audio152811_track_descriptions, R.array.Audio152811_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio152811_track_types, R.array.Audio152811_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio152811_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// Applies the theme's colors; onToolbarSwatchReady may tint the controls again later.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can read it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				// Cancelling the progress dialog aborts the running info task and removes the
				// dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a
				// new lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar as an icon, or removed when disabled.
		if(shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed starts now.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		// The blink ticks hold this activity until the timer stops.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.repeat_mode_off:
				// The repeat items act only when a playlist exists; the shuffle items always apply
				// but leave handled false.
				if(playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
			{
				String nowPlayingText = "";
				// Prefers the service's now-playing text unless it is the no_track string,
				// appending the URI when the item shows its path. Otherwise the text is built from
				// the playlist's current item, with the app name as the last fallback.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.showsPath()) {
						if(nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
				if(nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppNames.getName(Audio152811.this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is saved first, so refreshList can restore it after the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
												  null,
												  this,
												  audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position, playback state and current index whenever the screen leaves
		// the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			// Id 3 starts the info lookup for trackInfoItem; a later call to showTrackInfo swaps
			// the progress dialog for the info dialog.
			case 3:
				final AudioItem item = trackInfoItem;
				if(item != null) {
					// Live streams get a remote stream-info lookup, unless their URL failed
					// before, in which case the info dialog shows at once without stats.
					if(item.type.isLive()) {
						String lastHtml = item.uri;
						if(hasNewBadHtml(lastHtml)) {
							trackInfoItem = item;
							final RemoteInfoTask2.ResultListener listener = new RemoteInfoTask2.ResultListener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int statusCode) {
									// Only statuses -1 and -3 record the URL as failed; other
									// errors may be retried.
									if(statusCode == -1 || statusCode == -3) {
										lastBadHtml = url;
									}
								}
							};
							trackInfoTask = new RemoteInfoTask2(listener);
							trackInfoTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						trackInfoItem = item;
						final TrackInfoListener listener = new Audio152811_TrackInfoListener(this, item);
						String assetPath = null;
						// Bundled assets are read through a file descriptor, and any other item is
						// looked up remotely by its URI.
						if(item.isAsset()) {
							trackInfoTask = new AssetInfoTask(listener);
							try {
								String relativePath = item.uri;
								assetPath = relativePath;
								String folder = playlist.folder;
								// The path is prefixed with the playlist folder when there is one:
								// folder "sounds" with URI "a.mp3" opens "sounds/a.mp3".
								if(folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + relativePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								trackInfoTask.execute(afd);
							}
							catch(IOException e) {
								// A missing asset still shows the info dialog, with title and
								// description only.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							trackInfoTask = new RemoteInfoTask(listener);
							trackInfoTask.execute(item.uri);
						}
					}
				}
				else {
					// With no item to look up, the progress dialog is removed through a posted
					// task, after this prepare call returns.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			case 2:
				// Each section's heading, divider line and text are shown only when its field is
				// non-empty, and hidden otherwise.
				if(showingTrackInfo && trackInfoView != null) {
					final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
					}
					final View artistHeadingView = (View)trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = (View)trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if(artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if(artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if(artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if(artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView = (View)trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = (View)trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if(albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if(albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if(albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if(albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView = (View)trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = (View)trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if(yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if(yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if(yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if(yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if(shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if(shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if(shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView = (View)trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = (View)trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if(descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if(descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The saved scroll offset is applied after layout through post,
								// since scrolling needs the description text measured.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if(descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if(descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				else {
					return;
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the sub-menu entries that match the stored shuffle and repeat modes; OFF falls
		// back to the repeat-off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = null;
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
				if(repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 retry the stored track with the matching sound type once the grant
		// succeeds. The pending fields are cleared for every code, including ones handled by
		// super.
		switch(requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here: an EXPANDED status expands again and a
		// SAVED status reloads a list up to one day old.
		if(playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus playlistStatus = Audio152811_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads back.
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise no offset is
		// stored and onCreate defaults it to 0.
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START action binds AudioService once. The cache service binding and the three local
		// receivers follow, and each receiver is created only when onStop has cleared it.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.beldatec.suara.hobby.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound) {
			bindService(new Intent("com.beldatec.suara.hobby.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.broadcast.STATE_CHANGED");
			filter.addAction("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldatec.suara.hobby.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldatec.suara.hobby.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls with whatever service reference is held now; onServiceConnected
		// refreshes them again once binding completes.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is still busy with it.
		if(playlistExpandable && !Audio152811_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		// Cancelling the sync task stops its loop between items, and its result is then not
		// applied.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when the connection has not been delivered yet, and resets both flags so
		// onStart binds again.
		if(serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorSwatch, int rgbColor) {
		// A swatch of -1 leaves the control strip's background as it is, while the controls are
		// still tinted from rgbColor, where -1 means the theme colors.
		if(colorSwatch != -1) {
			this.toolbarColor = colorSwatch;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(rgbColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main provides the recycler, the controls stub and the ad container that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}
}
