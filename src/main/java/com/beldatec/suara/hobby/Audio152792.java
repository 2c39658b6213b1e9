/*
 * Runs one playlist screen of an audio player. It builds the playlist from resource arrays, or
 * gets it from a playlist manager service, and shows it in a RecyclerView. Playback is driven by
 * sending start intents to a bound AudioService, and the service's local broadcasts are mirrored
 * onto the seek bar, buttons and title. A bound cache service holds per-track download records,
 * which a background task reconciles with the files on disk and with what is playing. Services are
 * bound and receivers registered in onStart and released in onStop, while shuffle and repeat modes
 * persist in shared preferences.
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
import android.text.format.DateUtils;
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

/**
 * One instance serves three roles: click listener for the music control buttons, and both
 * PlaylistAdapter listener interfaces. refreshAdapter passes it to the adapter for each role, and
 * every row click or context-menu request comes back into this activity.
 */
public class Audio152792 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.PlaylistAdapterContextListener
{
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means not chosen yet. onCreate fills it from AppNames.getDefaultIndex, and the share
     * handlers use it to pick the app name for the fallback text when no track text can be built.
     */
    int themeAccent = -1;

    /** Name of the analytics event for this page */
    private static String buildEventName(){
        // Lower-cases the literal and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Pending sound operation, waiting for a permission */
    private int  pendingSoundType  = -1;
    /**
     * Together with pendingSoundType this holds a waiting action: type 1 ringtone, 2 notification
     * or 3 alarm, and the playlist position it applies to. -1 in either means nothing is waiting.
     * Every branch that ends the permission flow, whether by grant, denial, cancel or result,
     * resets both to -1.
     */
    private int  pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /** Text currently shown as the track title */
    private String statusText;

    /** The playlist of this page */
    private Playlist playlist;

    private CacheOperation cacheListener;

    /** Audio service connection */
    private AudioService audioService;

    /** Audio cache service */
    private AudioCacheService cacheService;

    /** Receiver for broadcasts from the audio service */
    private AudioServiceReceiver audioReceiver;

    /** Receiver for broadcasts from the set ringtone service */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for broadcasts from the playlist manager */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager for the service broadcasts */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created anew each time the cache service connects, with its activity field set before
     * execute. It is cancelled and dropped in onStop, so at most one task started from this
     * activity is referenced at a time.
     */
    private CacheStatusTask cacheStatusTask;

    /** Toast handler */
    private Toast toast = null;

    /** Colors for buttons */
    private int activeColor = -536870913;
    /**
     * Both start at the same placeholder value and are replaced by applyThemeColors. The shuffle
     * and repeat indicators switch between the two to show a mode as on (activeColor) or off
     * (inactiveColor).
     */
    private int inactiveColor = -536870913;

    /** Background color of the music controls */
    private int toolbarColor;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt reads it to
     * decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. This keeps onStart from
     * binding a second time while the first bind is pending, and lets onStop unbind it.
     */
    private boolean bindRequested = false;

    /** Whether a playlist item may be set as ringtone */
    private boolean ringtoneAllowed = true;

    /** Whether a playlist item may be set as notification sound */
    private boolean notificationAllowed = true;

    /** Whether a playlist item may be set as alarm sound */
    private boolean alarmAllowed = true;

    /** Whether a playlist item may be shared */
    private boolean shareAllowed = true;

    /** Whether the Share action is shown in the action bar */
    private boolean showShareAction = true;

    /** Whether the playlist is expanded by the playlist manager */
    private boolean playlistExpandable;

    /** Whether to start playing the first track once the service is connected */
    private boolean startFromFirst;

    private boolean retainingInstance;
    private static boolean firstLoad = true;

    /** The track to autoplay when the activity is started */
    private int pendingAutoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.beldatec.suara.hobby.R.string.Audio152792_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * URL of the last live stream whose status request failed with one of the codes checked in
     * ShoutcastInfoCallback.onError. isNewHtml compares against it so the status of that stream is
     * not requested again. It is saved and restored through the instance state bundle.
     */
    private volatile String lastBadHtml;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.beldatec.suara.hobby.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(com.beldatec.suara.hobby.R.layout.audio_main);
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** If the service is playing this playlist */
    private boolean isPlayingThisPlaylist() {
        // Null-safe. It is false while the service is unbound or this page has no playlist.
        // Otherwise it is the result of Playlist.matches against the service's current playlist.
        // Most playback UI updates in this class depend on it.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, asking for the storage permission first if needed
     */
    private void setSoundWithPermission(int soundType, int position) {
        // Stored before any check, so that the permission dialog, onRequestPermissionsResult or
        // onActivityResult can resume the same action for the same track after the user answers.
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        // Without WRITE_EXTERNAL_STORAGE, the sound type itself is used as the permission request
        // code. onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and
        // alarm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform reports that a rationale should be shown, the explanation dialog
            // comes first, and the permission is requested only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(com.beldatec.suara.hobby.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio152792.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    // Cancel, and any other button value, drops the waiting action
                                    // so a later result cannot apply it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes straight to the system. The answer
                // arrives in onRequestPermissionsResult with soundType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // The mapping is 1 ringtone, 2 notification and 3 alarm to the RingtoneManager
                // types. Any other value does nothing, but the pending state below is still
                // cleared.
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // Cleared here because, with the permission already granted, no callback will follow
            // to clear it.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing the system settings
     */
    private void requestWriteSettings(int soundType, int position) {
        // Saved so that onActivityResult can continue with the same track and type when the user
        // comes back from the settings screen.
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(com.beldatec.suara.hobby.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user lets this package modify
                                // system settings. The package is named in the data URI. The
                                // request code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.beldatec.suara.hobby"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Starts the service that sets the track at the given position as a ringtone, notification or alarm sound
     */
    private void setItemAsSound(int position, int ringtoneType) {
        // The checks run in a fixed order: external storage mounted, playlist present, valid item,
        // not a live stream, then a phone radio for ringtones only. Each failure shows its own
        // toast and returns, so at most one message appears per call.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot become a sound. The message embeds the display name
                    // from getSoundTypeName, which accepts only the three RingtoneManager types.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(com.beldatec.suara.hobby.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds still
                    // pass on devices without a phone radio.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.beldatec.suara.hobby.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copying and registering happen in SetRingtoneService. The item, the
                    // playlist folder and the ringtone type travel as extras, and the outcome
                    // comes back as a local broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.beldatec.suara.hobby.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /** Display name of a ringtone type */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Alarm is tested first. Ringtone and notification go through the switch, and any other
        // value throws IllegalArgumentException, so callers must pass one of the three
        // RingtoneManager types.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = com.beldatec.suara.hobby.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = com.beldatec.suara.hobby.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = com.beldatec.suara.hobby.R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) the write-settings grant comes with installation, so true is
        // returned without asking. From API 23 the platform's current grant is read on every call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio. Only an explicit PHONE_TYPE_NONE
        // counts as none, and that hides the ringtone menu entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Requires exactly MEDIA_MOUNTED. A read-only mount (MEDIA_MOUNTED_READ_ONLY) fails, so
        // setItemAsSound refuses in that case too.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Get the SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE. This is a separate file from the activity's
        // getPreferences file, which stores the list scroll position and playback snapshot.
        return getSharedPreferences("com.beldatec.suara.hobby.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Determines RepeatMode
     * Order of precedence:
     * (1) Readback from shared preferences
     * (2) This playlist
     * (3) The service
     * (4) Default mode (Off)
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode passes OFF as the getString default, so it returns null only when
        // getPrefs returns null. The playlist and service fallbacks below are reached only in that
        // case. Otherwise the saved value, or OFF when none was saved, decides.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Determines shuffle mode
     * Order of precedence is similar to above
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the saved value wins whenever preferences are available, and
        // SEQUENTIAL is the default when nothing was stored.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant, so only names written by setRepeatMode should be stored under this
        // key.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as for repeat mode: the stored text must be a ShuffleMode constant name, as
        // written by setShuffleMode.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode and toasts. A null or empty toastMessage shows nothing, and the menu
     * handlers rely on that.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list at once and redraws it. Switching back
            // to SEQUENTIAL changes only the flag here, and the current order stays until
            // something rebuilds the list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't re-shuffle service playlist if it has the local one's tracks
                boolean needToShuffle = true;
                if (playlist != null) {
                    // When both playlists hold the same tracks, the service copy is not shuffled
                    // again. After onServiceConnected the two can be the very same object, and a
                    // second shuffle would reorder the list the user just saw.
                    needToShuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                if (needToShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);
        // Store to shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread and reports success as a
                // boolean, which is not checked here.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint = inactiveColor;
            // SHUFFLE only changes the tint to activeColor. SEQUENTIAL and any other value set the
            // shuffle icon and keep inactiveColor.
            switch (shuffleMode) {
                case SHUFFLE:
                    tint = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.beldatec.suara.hobby.R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than through its
     * playlist object. It is then mirrored on the local playlist and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);
        // Store to shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat indicator for the given repeat mode
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.indicator_repeat);
        if (imageView != null) {
            int tint = inactiveColor;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both
            // ending in activeColor. OFF shows the plain icon in inactiveColor. The SRC_IN filter
            // after the switch sets the final tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.beldatec.suara.hobby.R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.beldatec.suara.hobby.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.beldatec.suara.hobby.R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.beldatec.suara.hobby.R.drawable.ic_repeat_black_24dp));
                    break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called after the service connects or a new playlist is installed, since the modes can be
     * read from either when preferences are unavailable.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** Checks the current shuffle and repeat modes in the menu */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(com.beldatec.suara.hobby.R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle items form a checkable pair. SEQUENTIAL checks the off item and any
                // other mode checks the on item.
                mi = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? com.beldatec.suara.hobby.R.id.shuffle_mode_off : com.beldatec.suara.hobby.R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(com.beldatec.suara.hobby.R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Each repeat mode maps to one of three submenu items, and unknown values fall
                // back to the off item, matching the indicator drawing.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = com.beldatec.suara.hobby.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.beldatec.suara.hobby.R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = com.beldatec.suara.hobby.R.id.repeat_mode_off;
                        break;
                }
                mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Show a confirmation dialog, used when asking for permissions
     * @param message
     * @param listener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener is used for both buttons and tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with back or outside touch
        // calls cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Hide or show the main play buttons, according to player state
     * @param isPlaying if true and this playlist is playing, hide the Play button and show the Pause button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause replaces Play only while playing and while the service holds this page's playlist.
        // If another page's playlist is playing, Play stays visible here.
        boolean hidePlay = isPlaying && isPlayingThisPlaylist();

        // Both buttons are looked up on first use and cached, and each lookup is null-checked
        // because the controls come from an inflated stub.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the track title
     * @param title
     */
    private void setTrackTitle(String title) {
        // statusText keeps the title even when the view cannot be found. onSaveInstanceState saves
        // it, and other methods compare it with the no-track text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.beldatec.suara.hobby.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Shows a toast popup containing the specified text */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text on screen
            // instead of queueing behind the previous toast.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Compose a "Listening to" text for sharing an AudioItem
     * @param item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)".
        // With no artist, album or year it is just "Song". When showsPath is true the uri follows
        // after a space. An empty title falls back to the uri alone, and a null item gives an
        // empty string. Every result is wrapped by the listening_to format.
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album  != null && album.length()  > 0);
                boolean hasYear   = (year   != null && year.length()   > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }
                if (item.showsPath()) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(item.uri);
                }

            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) sb.append(item.uri);
            }
        }
        return getString(com.beldatec.suara.hobby.R.string.listening_to, sb.toString());
    }

    /** Blinking of the current position text while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips currentTimeView between visible and invisible while paused, and
            // ticks do nothing until that view has been looked up. Because blinkState starts
            // false, the first tick hides the text and the next one shows it again.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /** Blink state of current position text. Hidden = true, Visible = false */
    private boolean    blinkState = false;

    /** UI elements - lazily looked up as needed */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;

    /** Seekbar displays track progress and is used to receive user's seeking actions */
    private SeekBar seekBar;

    /**
     * Both time labels are looked up lazily by setCurrentTimeText and setTotalTimeText and then
     * cached for the activity's lifetime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /** UI Handler for Runnable callback */
    private final Handler handler = new Handler();

    /**
     * Audio service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds. The controls are refreshed first, so
        // a track that is already playing shows before the playlist hand-over below.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to AudioServiceBinder. serviceReference.get() may yield null, and
            // the null checks that follow allow for that.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // On reconnecting to a paused track of this playlist, the time label starts blinking
            // again, the same way as when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A non-empty service playlist that matches this one is
                // adopted. A non-empty playlist that does not match is left alone. A null or empty
                // one receives the local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Every place in this class that hands a playlist to the service also sets
                        // startPosition to 0. Keep that pairing when adding a new hand-over.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter switches to the service's copy, so the list highlights
                        // follow the same object that the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, give it the local one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Play the requested track, or the first one if requested
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so other
            // code may still call into it.
            serviceBound = false;
        }
    };

    /** AudioCache service connection */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service hands out the same binder type as the audio service. No null check
            // follows, so serviceReference.get() must return a service here.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // setCurrentFile and mergeAndDeleteFile run before the status task starts, so the task
            // reads item records after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio152792_cache.dat");

            // The activity reference is set before execute, because doInBackground reads it as
            // soon as it starts.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio152792.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds the controls and list, restores saved state, then gets the playlist. An expandable
     * track list is requested from the playlist manager, and any other list is built directly from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.beldatec.suara.hobby.R.string.Audio152792_activity_title);

        // Inflate the music controls
        ViewStub controls = (ViewStub) findViewById(com.beldatec.suara.hobby.R.id.music_controls);
        // If inflation yields nothing, the stub is hidden. The button lookups below are
        // null-checked for the same reason.
        if (controls != null) {
            controls.setLayoutResource(com.beldatec.suara.hobby.R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking an id from the
            // stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.beldatec.suara.hobby.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(com.beldatec.suara.hobby.R.id.recycler);
        // recyclerView is not null-checked, so the layout set in setContentView must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1) themeAccent = AppNames.getDefaultIndex(this);

        // Restore the saved state, if any
        boolean wasShowingTrackInfo = false;
        // The restored keys mirror those written in onSaveInstanceState. A saved pendingItem
        // counts as showing track info, which changes the maximum age passed to loadPlaylist
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle is called only when a title was saved. It puts the title on the
                // view and keeps it in statusText.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The track to autoplay, -1 if none
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // When the manager is not busy, expandable lists are loaded from the saved file and other
        // lists are built synchronously from the four track arrays. If the manager is still
        // loading, the PLAYLIST_LOADED broadcast delivers the result to PlaylistManagerReceiver.
        if (!Audio152792_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.beldatec.suara.hobby.R.array.Audio152792_track_types, com.beldatec.suara.hobby.R.array.Audio152792_track_files);
            // Expandable playlists go through the manager service, and needRefreshAction makes
            // onCreateOptionsMenu keep the Refresh item. The maximum age passed is one day
            // normally and 0 when track info was showing.
            if (playlistExpandable) {
                // Flag that we'll need a Refresh button
                needRefreshAction = true;

                // Load the saved playlist, forcing a reload unless the track info was being shown
                loadPlaylist(!(wasShowingTrackInfo || showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and className identify this page's playlist. expandPlaylist uses the
                // same key, so both paths describe one playlist.
                expander.key             = "Audio152792/playlist_1";

                Playlist.PlaylistExpander withTracks = expander.withResources(this, com.beldatec.suara.hobby.R.array.Audio152792_track_files, com.beldatec.suara.hobby.R.array.Audio152792_track_titles, com.beldatec.suara.hobby.R.array.Audio152792_track_descriptions, com.beldatec.suara.hobby.R.array.Audio152792_track_types);
                withTracks.expandMode      = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode     = getShuffleMode();
                withTracks.repeatMode      = getRepeatMode();
                withTracks.className       = getClass().getName();

                // The playlist exists before the service binds, so onServiceConnected can hand it
                // over or compare it with the service's copy.
                playlist = withTracks.build();

                // Refresh the adapter
                refreshAdapter();
            }
        } else { // the Playlist Manager is still loading the saved playlist
            // On a fresh start the expandable flag is computed here. After recreation it has
            // already come from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.beldatec.suara.hobby.R.array.Audio152792_track_types, com.beldatec.suara.hobby.R.array.Audio152792_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is in progress. startRefreshAnimation
            // defers the request if the menu does not exist yet.
            if (Audio152792_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Adjust volume to music/audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout, and onDelayedAdLoad loads into the same container
        // again.
        LinearLayout adContainer = (LinearLayout) findViewById(com.beldatec.suara.hobby.R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize UI colors
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Binds the AudioService and registers the receivers for the service broadcasts
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a changed player preference takes effect when the activity
        // becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE 0 extra
        // travel in the bind intent itself.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.beldatec.suara.hobby.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.beldatec.suara.hobby.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start. onStop unregisters it and nulls
        // the field, so the next onStart registers a fresh one. LocalBroadcastManager delivers
        // only broadcasts sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldatec.suara.hobby.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldatec.suara.hobby.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the current state at once, in case the service connection was already present
        // before this start.
        updateSeekBar();
    }

    /** Update the seek bar, play/pause buttons and track info */
    private void updateSeekBar() {
        // Looked up on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(com.beldatec.suara.hobby.R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service plays this page's playlist. Otherwise the else
            // branch shows an idle, disabled bar with the no-track title and redraws the list.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max and progress use the same units, taken from getDuration and getPosition.
                    // A value of -1 from either is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is set yet or it still shows the
                    // no-track placeholder, so a title set from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.beldatec.suara.hobby.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain, which reschedules
                        // itself only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The updater's setProgress calls arrive with
                        // fromUser false. The time label follows the thumb even when no seek is
                        // sent because another playlist is playing.
                        if (fromUser && audioService != null) {
                            // Only seek when playing this playlist
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.beldatec.suara.hobby.R.string.no_track));
                stopBlinking();
                // The list is redrawn so that no row still shows this playlist as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /** Resets the seek bar and the current time text */
    private void resetSeekBar() {
        // Only progress and the current time are reset. Max, enabled state and total time stay as
        // they were.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.beldatec.suara.hobby.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView exists. Otherwise it stops the ticks and leaves the
        // label visible, whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the current time text, such as 0:42
     * @param posText
     */
    private void setCurrentTimeText(String posText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.beldatec.suara.hobby.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(posText);
        }
    }

    /**
     * Set the track total time, such as 2:50
     * @param posText
     */
    private void setTotalTimeText(String posText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.beldatec.suara.hobby.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(posText);
        }
    }

    /**
     * Updates the seek bar every second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends when onStop nulls seekBar or when the service is no longer playing.
            // updateSeekBar, for example on a Playing broadcast, starts it again.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Start refresh animation of the refresh action, or flag it for when the menu is ready
     */
    private void startRefreshAnimation() {
        // If the menu has not been created yet, the request is stored in refreshAnimating.
        // onCreateOptionsMenu calls back here once refreshItem exists, which clears the flag. The
        // flag is also saved across recreation.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Stop refresh animation of the refresh action
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /** Colors the music controls, -1 takes the color from the toolbar theme */
    private void applyThemeColors(int color) {
        // With -1 the active color is derived from the toolbar theme's background. If that theme
        // attribute is not set, activeColor keeps its previous value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, com.beldatec.suara.hobby.R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeBackgroundColor(this, themeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and becomes a secondary shade of it when a
        // toolbar theme exists. Without one, on and off look the same.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.beldatec.suara.hobby.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeColor);
        }
        // The transport buttons and time and title text take the active color. Shuffle and repeat
        // start in the inactive color until the mode indicators retint them.
        ImageView play = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.beldatec.suara.hobby.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(com.beldatec.suara.hobby.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.beldatec.suara.hobby.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(com.beldatec.suara.hobby.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.beldatec.suara.hobby.R.menu.audio_list_options_menu, menu);

        // Add a Share action to the action bar if showShareAction
        if (showShareAction) {
            // The Share item is pinned as an always-visible action with the share icon.
            MenuItem menuItem = menu.findItem(com.beldatec.suara.hobby.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.beldatec.suara.hobby.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.beldatec.suara.hobby.R.id.share);
        }

        // Keep the Refresh action only if this page needs it
        if (needRefreshAction) {
            // refreshItem is kept so the spinner can be started and stopped later. A request made
            // before the menu existed is replayed here.
            refreshItem = menu.findItem(com.beldatec.suara.hobby.R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            // Pages that do not need Refresh drop the item and keep no reference, which turns the
            // spinner methods into flag updates only.
            refreshItem = null;
            menu.removeItem(com.beldatec.suara.hobby.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the menu is created, and on pages without a Refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True while a spinner start waits for refreshItem.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. Its OK button or cancel clears it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.beldatec.suara.hobby.R.id.goto_current_track:
                Toast.makeText(this, com.beldatec.suara.hobby.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.beldatec.suara.hobby.R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // can return to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.beldatec.suara.hobby.R.id.repeat_mode_all:
                // Without a playlist the repeat items are not handled here and go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.beldatec.suara.hobby.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.beldatec.suara.hobby.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.beldatec.suara.hobby.R.id.share: {
                String text = "";
                // The text comes from the service when it has a track, otherwise from this
                // playlist's current item, otherwise from listening_to with the app name. Example:
                // service text "Song" and a current item that shows its path at uri U give the
                // listening_to text for "Song", a space, and U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(com.beldatec.suara.hobby.R.string.no_track))) {
                        text = getString(com.beldatec.suara.hobby.R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsPath()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.beldatec.suara.hobby.R.string.listening_to, AppNames.getName(this, themeAccent))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.beldatec.suara.hobby.R.id.shuffle_mode_off:
                // Both shuffle items apply the mode and then report false, so the superclass
                // handler also runs.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.beldatec.suara.hobby.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.beldatec.suara.hobby.R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start command carrying the service's own stop action, not
                    // as a direct method call on the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled above, including the shuffle items, goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Expand the Playlist in the background, by the playlist manager service
     */
    private void expandPlaylist() {
        // The manager gets the four resource array ids and the target file as extras, expands in
        // the background and then saves. Completion arrives as a PLAYLIST_EXPANDED broadcast, or
        // as ERROR with the ERROR_EXPANDING status.
        Intent serviceIntent = new Intent("com.beldatec.suara.hobby.Audio152792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio152792_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key             = "Audio152792/playlist_1";
        expander.expandMode      = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode     = getShuffleMode();
        expander.repeatMode      = getRepeatMode();
        expander.className       = getClass().getName();

        // Handed over through a static setter before the service starts, so the manager finds this
        // playlist when it handles EXPAND.
        Audio152792_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID", com.beldatec.suara.hobby.R.array.Audio152792_track_files);
        serviceIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID", com.beldatec.suara.hobby.R.array.Audio152792_track_titles);
        serviceIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.beldatec.suara.hobby.R.array.Audio152792_track_descriptions);
        serviceIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.beldatec.suara.hobby.R.array.Audio152792_track_types);

        serviceIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", "Audio152792_playlist.json");
        // Save the playlist once it has been expanded
        serviceIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /** Asks the playlist manager to load the saved playlist */
    private void loadPlaylist(long maxAgeMillis) {
        // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion instead.
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152792.PlaylistManager.action.LOAD", null, this,
                Audio152792_PlaylistManager.class);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", "Audio152792_playlist.json");
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Asks the playlist manager to save the playlist */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152792.PlaylistManager.action.SAVE", null, this,
                Audio152792_PlaylistManager.class);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", "Audio152792_playlist.json");
        // As in expandPlaylist, the playlist goes through the static setter and not through the
        // intent, and it is set before startService.
        Audio152792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Sets the playlist on the adapter and plays a pending track */
    private void refreshAdapter() {
        // Returns silently before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both adapter listeners, together with the
            // row layout for this page.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.beldatec.suara.hobby.R.layout.audio_list_row_audio152792));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // The condition reads as stopped, or paused on a different playlist. A track of
                // this same playlist that is playing or paused is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The pending track is consumed even when it was not played, so it cannot fire
                // later.
                pendingAutoPlayTrack = -1;
            } else {
                // With no pending track, playback starts only when startFromFirst was requested.
                if (!startFromFirst) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            // Reached only when both the playlist and the service exist. Otherwise startFromFirst
            // stays set for onServiceConnected.
            startFromFirst = false;
        }
    }

    /** Hands the loaded playlist to the service, keeping its current track */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track and playback state over to a freshly loaded or
        // expanded playlist, then makes that playlist the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers in this class assign newPlaylist to the playlist field before calling,
                // so this compares the service copy with the new list. When the two differ and do
                // not match either, the service keeps its own playlist and nothing is handed over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item being
                    // played. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri, giving -1 when it is absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, and then no index or state is copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Starts playing the track at the given index */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set locally even when nothing is played below.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has an item at that index and the service reference exists.
        // The service receives the whole playlist, with the index in TRACK_INDEX.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // If the connection was lost, the play intent also serves as the bind intent.
            // onServiceConnected refreshes the controls later, so updateSeekBar is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file, not getPrefs. The saved index defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as in an empty list, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state name and the current index are written next to the
                        // scroll position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Whether the cached file exists */
    private boolean isCachedFileAvailable(String key) {
        // False without a cache service or with an empty key. Otherwise it checks the path
        // reported by the cache service on disk, which is blocking file I/O; CacheStatusTask calls
        // it from its background thread.
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * Root of the track info dialog. It is inflated in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog is shown. It is saved across
     * recreation, and a restored value counts as showing track info in onCreate.
     */
    private AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /** Fills the track info fields for a stream */
    private void setTrackInfoFromShoutcast(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String spanned;
        // The empty marker is compared with != by reference, not with equals. Only then is this
        // treated as no stream data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String delim = System.getProperty("line.separator");
            if (shoutcastInfo.getDescription().length() > 0) {
                // With a description, the title gets a blank line and the description under it,
                // using the platform line separator.
                trackInfoTitle = item.title + delim + delim + shoutcastInfo.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online status, current and unique listeners, peak, maximum and
            // bitrate, each formatted through a string resource.
            spanned = new StringBuilder()
                    .append(getString((shoutcastInfo.online != 0) ? com.beldatec.suara.hobby.R.string.metadata_status_online : com.beldatec.suara.hobby.R.string.metadata_status_offline)).append(delim)
                    .append(getString(com.beldatec.suara.hobby.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(delim)
                    .append(getString(com.beldatec.suara.hobby.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(delim)
                    .append(getString(com.beldatec.suara.hobby.R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(delim)
                    .append(getString(com.beldatec.suara.hobby.R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            spanned = "";
        }
        trackInfoShoutcast = spanned;

        // A stream has no tags, so these are cleared to keep values from an earlier item out of
        // the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running task, then on the main thread replaces the progress dialog (id 3) with
     * the track info dialog (id 2), filled from the stream status.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so posting runs the
            // dialog calls on that thread, whichever thread called this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds and prepares a new one.
                    removeDialog(3);
                    setTrackInfoFromShoutcast(item, shoutcastInfo);
                    trackInfoScrollY = 0; // reset
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Whether the given url differs from the last bad one */
    private boolean isNewHtml(String html) {
        // True for a non-null url other than lastBadHtml. A null url counts as not new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /** Shows the stream status that a RemoteInfoTask2 read, and remembers a stream without one */
    private static final class ShoutcastInfoCallback implements RemoteInfoTask2.ResultListener {
        /**
         * A static nested class holds its activity as an explicit field instead of an implicit
         * outer reference.
         */
        private final Audio152792 activity;
        private final AudioItem item;

        ShoutcastInfoCallback(Audio152792 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int statusCode) {
            // Only a page that is no status page, or cannot be parsed, marks the stream as bad
            if (statusCode == -1 || statusCode == -3) {
                activity.lastBadHtml = url;
            }
        }
    }

    /** Shows the tags that an AssetInfoTask or RemoteInfoTask read */
    private static final class TrackInfoCallback implements TrackInfoListener {
        private final Audio152792 activity;
        private final AudioItem item;

        TrackInfoCallback(Audio152792 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Unlike showTrackInfo, this does not post to the handler. It clears the task state,
            // closes the progress dialog and shows dialog 2 directly on the thread that delivers
            // the callback.
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
            activity.trackInfoTitle = item.title;
            // Without tags these are blanked so values from an earlier item are not shown.
            activity.trackInfoArtist = (info != null) ? info.artist : "";
            activity.trackInfoAlbum = (info != null) ? info.album : "";
            activity.trackInfoYear = (info != null) ? info.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Contents of the track info dialog. The callbacks fill them, and onSaveInstanceState saves
     * them so the dialog can be redrawn after recreation. A null or empty field hides its section.
     */
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    /**
     * Scroll offset of the description. It is captured in onSaveInstanceState, reapplied after
     * layout, and reset to 0 for each new item.
     */
    private int trackInfoScrollY;

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog, whose
     * preparation in onPrepareDialog starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Show the Track Info dialog
                trackInfoView = LayoutInflater.from(this).inflate(com.beldatec.suara.hobby.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(com.beldatec.suara.hobby.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Show a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.beldatec.suara.hobby.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the item, so
                // no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the fields each
        // time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to be showing, or before its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView = (TextView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.beldatec.suara.hobby.R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.artist_heading);
                View line    = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.artist_line);
                textView     = (TextView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.artist_text);
                // Each section has a heading, a divider line and a text. All three are shown only
                // when the value is non-empty, and otherwise all three are GONE. The album, year,
                // stream and description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.album_heading);
                line    = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.album_line);
                textView     = (TextView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.year_heading);
                line    = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.year_line);
                textView     = (TextView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.shoutcast_heading);
                line    = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.description_heading);
                line    = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line    != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view so that the scroll runs after the new text
                            // is laid out. Scrolling earlier would be limited by the height of the
                            // old content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line    != null) line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Preparing the progress dialog starts the fetch for pendingItem. Live streams go
                // to RemoteInfoTask2 for their status, asset tracks to AssetInfoTask with an
                // opened file descriptor, and other items to RemoteInfoTask by uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        String url = item.uri;
                        // A stream whose status request failed earlier skips the network and opens
                        // the dialog at once with empty stream info.
                        if (isNewHtml(url)) {
                            pendingItem = item;
                            RemoteInfoTask2 shoutcastInfoTask = new RemoteInfoTask2(new ShoutcastInfoCallback(this, item));
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback taskCallback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskCallback);
                            this.trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio152792.this, com.beldatec.suara.hobby.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(taskCallback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, the progress dialog is closed with the same error
                    // toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio152792.this, com.beldatec.suara.hobby.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case com.beldatec.suara.hobby.R.id.play:
                    if (audioService != null) {
                        // Play always hands this page's playlist to the service first, so pressing
                        // Play here moves the service away from another page's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Without a playlist, the index sent is 0.
                        int position = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        playIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.beldatec.suara.hobby.R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case com.beldatec.suara.hobby.R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                case com.beldatec.suara.hobby.R.id.prev:
                    // When the service plays another playlist, Previous and Next only move this
                    // playlist's cursor and redraw the list, without playing anything.
                    if (isPlayingThisPlaylist()) {
                        // The service plays this playlist, let it move to the previous track
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case com.beldatec.suara.hobby.R.id.next:
                    if (isPlayingThisPlaylist()) {
                        // The service plays this playlist, let it move to the next track
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case com.beldatec.suara.hobby.R.id.indicator_repeat:
                    // Repeat: Off -> One -> All
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each step of the cycle also shows a toast naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.beldatec.suara.hobby.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.beldatec.suara.hobby.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.beldatec.suara.hobby.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case com.beldatec.suara.hobby.R.id.indicator_shuffle:
                    // Shuffle: On/Off
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.beldatec.suara.hobby.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.beldatec.suara.hobby.R.string.audio_shuffle_is_off));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid position. The group id names the action and the item id
        // carries the position, both read back in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. The other actions are offered
                // for any valid position.
                menu.add(6, position, 0, com.beldatec.suara.hobby.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.beldatec.suara.hobby.R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio, the same rule setItemAsSound enforces.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0, com.beldatec.suara.hobby.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.beldatec.suara.hobby.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.beldatec.suara.hobby.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.beldatec.suara.hobby.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist position and the group id the action.
        // onCreateItemContextMenu uses 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track
        // info. Every handled group returns true.
        int itemId = item.getItemId();
        // An id of -1 goes to the superclass without handling. Groups 11 to 19 are also handled
        // below, besides the groups added in onCreateItemContextMenu.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Setting a sound needs two grants in order: first writing system
                            // settings (requestWriteSettings, then onActivityResult), then storage
                            // (setSoundWithPermission).
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                            } else {
                                requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                            } else {
                                requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                            } else {
                                requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    // Uses the same text format as the action-bar share for a
                                    // local item, with the app name as fallback when the text is
                                    // empty.
                                    String text = buildNowPlayingText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(com.beldatec.suara.hobby.R.string.listening_to, AppNames.getName(this, themeAccent))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track, then play it
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            // Only downloadable, non-live items are acted on. Other rows are
                            // ignored without a message.
                            if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                // Distinct request codes keep the two PendingIntents from being
                                // matched to existing ones, since extras are ignored when
                                // PendingIntents are compared.
                                int requestCode = RequestCodes.next();
                                Playlist current = playlist;
                                String title = selected.title;
                                // The play intent names the playlist by id and carries the
                                // manager's action prefix, the title when there is one, and a
                                // PendingIntent that loads the saved playlist file.
                                Intent playIntent = new Intent("com.beldatec.suara.hobby.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_MANAGER_PREFIX", Audio152792_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.beldatec.suara.hobby.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio152792_PlaylistManager.newLoadIntent(this, "Audio152792_playlist.json");
                                playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound, the download starts directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                                    // same play PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.beldatec.suara.hobby.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the track
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                                // When unbound, the cache service is started with a DOWNLOAD
                                // intent and AUTOPLAY false. When bound, the uri is queued
                                // directly.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.enqueueDownload(selected.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel the download
                        if (playlist != null && cacheService != null) {
                            // Cancelling needs the bound cache service, and without it nothing
                            // happens.
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                cacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the row through playTrackAt, as a row click
                        // does.
                        playTrackAt(itemId);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause the current track
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Pause and stop act only on the row that is the current track of this
                            // playlist while the service holds it. For any other row they do
                            // nothing.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        // Stop the current track
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Rewind the track to its start
                        if (audioService != null && playlist != null) {
                            // For the current track the service seeks to 0. For other rows only
                            // the cache priority is set. The list redraws if either happened.
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPriority(playlist.getPath(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setPriority(playlist.getPath(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                // Deletion goes through a DELETE intent when the cache service is
                                // not bound, and through a direct call when it is.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCacheItem(selected.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups go to the superclass. All handled groups fall through to
                        // return true.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem selected = playlist.getItem(itemId);
                // Track info starts with the progress dialog: showDialog(3) leads to
                // onPrepareDialog(3), which starts the fetch for pendingItem.
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettings. The result code is not used; the grant
        // is checked again with canWriteSettings, and the action continues to the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setSoundWithPermission. A grant sets the
        // sound for pendingTrackIndex. A denial, or an empty result from a cancelled request, does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including request codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.beldatec.suara.hobby.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch, so its result cannot open a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink ticks hold this activity until the blinker stops.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list position survives even if the process is later killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart only expandable playlists are refreshed, based on the manager's last recorded
        // status: EXPANDED expands again, and SAVED reloads.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio152792_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reloads the saved playlist with the same one-day maximum age as
                // onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are read back in onCreate. Changing one side needs the same change
        // on the other.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live dialog just before saving.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.beldatec.suara.hobby.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio152792_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling makes isCancelled true, which ends the task's loop early. AsyncTask then
        // calls onCancelled instead of onPostExecute, so no redraw happens.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A bind that was issued is undone, whether or not it has connected yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the progressUpdater chain. titleView is looked up again on
        // the next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch. The background then stays as it is, while the text color still goes
        // to applyThemeColors, where -1 selects the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.beldatec.suara.hobby.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldatec.suara.hobby.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist, NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner; SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it is bound and has either no playlist or one
                // matching this page. A false value also keeps the audioService calls below from
                // running while the service is null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist field is replaced, then copied onto the
                // new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio152792_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio152792_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion ends the spinner whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            if (!"com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beldatec.suara.hobby.Audio152792.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other string.
                String status = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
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
     * Mirrors service broadcasts onto the controls, but only while the service plays this page's
     * playlist. All other broadcasts are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.beldatec.suara.hobby.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldatec.suara.hobby.extra.STATE");
                intent.getIntExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState. A null or unknown
                // value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows Pause, stops any blinking and resets the time
                        // display to 0:00 before playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(com.beldatec.suara.hobby.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the duration and position again and restarts the
                        // progress updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Without a position extra the bar moves to 0.
                    int position = intent.getIntExtra("com.beldatec.suara.hobby.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.beldatec.suara.hobby.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows the no-track placeholder. A non-empty text arriving
                // while the service is stopped clears the title instead, unless the placeholder is
                // already shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.beldatec.suara.hobby.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.beldatec.suara.hobby.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.beldatec.suara.hobby.broadcast.TRACK_CHANGED".equals(action)
                    && "com.beldatec.suara.hobby.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. Without a message the title stays
                // unchanged.
                String message = intent.getStringExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's tracks up to date */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and both
         * services through it.
         */
        Audio152792 activity;

        /**
         * Runs on a background thread and walks every track of the playlist. It reconciles the
         * cache records with the files on disk and with what the audio service is playing, and
         * returns true when it changed any record.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // CacheSettings answers whether caching is on and whether downloads may start.
                // Both are read once per run.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, each track is compared with
                    // AudioItem.empty() instead, so no track counts as playing.
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String path = track.uri;
                            boolean isPlayingTrack = track.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A complete record is marked incomplete when caching is off or
                                // its file is gone. Example: complete, caching on, file deleted
                                // gives setItemComplete(false) and changed true.
                                if (cacheItem.complete) {
                                    if (!(storageReady && activity.isCachedFileAvailable(path))) {
                                        activity.cacheService.setItemComplete(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(path)) {
                                        activity.cacheService.setItemComplete(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when CacheSettings allows
                                // downloading and the track is downloadable and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingTrack)) {
                                    // Rows left in PLAYING or STREAMING while the service plays
                                    // something else are set to STOPPED.
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left alone in any other state. So changed is
                            // true on every run while a track is playing or paused.
                            if (playingThis && isPlayingTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.complete) {
                                    // A complete record whose file is present needs no change.
                                    if (storageReady && activity.isCachedFileAvailable(path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(path)) {
                                        activity.cacheService.setItemComplete(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
}
