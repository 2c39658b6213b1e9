/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a named file,
 * expanding the current playlist with tracks taken from string-array resources, and saving it back
 * to a file. Each step records its progress as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoading can report it to other
 * components without a service instance. Results go out as local broadcasts carrying the filename,
 * status or playlist id. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the expand and save actions then read. A CANCEL intent is intercepted in onStartCommand on
 * the main thread, so it can flag the loader or expander while another intent is still being
 * handled.
 */
package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio152809_PlaylistManager
extends IntentService
{
  /**
   * Static, so it outlives the service instance. A successful LOAD or EXPAND and
   * setCurrentPlaylist set it; EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread writes it. The
   * error and not-loaded broadcasts send its name, so it must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load or save, and volatile so that onStartCommand and onDestroy on the main
   * thread see the instance the worker is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only onStartCommand sets this, and nothing here resets it. After a CANCEL, LOAD and EXPAND
   * requests handled by this instance report a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast below depends on that having run.
   */
  private LocalBroadcastManager broadcaster;

  public Audio152809_PlaylistManager()
  {
    super("Audio152809_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent. A max age of 0 fails the maxAge > 0 guard in loadPlaylist, so
   * a saved file is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.LOAD", null, context, Audio152809_PlaylistManager.class);
    intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the read playlist, or null when loading is cancelled, fails, finds a stale or missing
   * file, or hits an IOException. For a cancelled or failed loader the status stays as the caller
   * set it.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {

    loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;
    if (loader != null) {

      try {

        // The time is taken before open, so the age is measured from when loading began.
        long currentTime = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled())
        {
          if (!loader.hasFailed()) 
          {
            long savedTime = this.loader.timestamp;
            long age = currentTime - savedTime;
            // A saved playlist older than the maximum age counts as stale
            if (maxAge > 0L) 
            {
              // With a one-day maxAge of 86,400,000, a file saved at 1,000,000 and checked at
              // 90,000,000 has age 89,000,000, which is greater, so it is stale. A timestamp after
              // the current time gives a negative age and is stale too.
              if ((age < 0L) || (age > maxAge)) 
              {
                playlist = null;
                setStatus(PlaylistStatus.STALE);
                return null;
              }
            }
            // The body is read only after the age check passes. AudioService is told before the
            // caller broadcasts PLAYLIST_LOADED.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else playlist = null;
        }
        else
        {
          playlist = null;
        }
      }
      catch (FileNotFoundException e) {

        // The caller then sends PLAYLIST_NOT_LOADED carrying this NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {

        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    else playlist = null;

    return playlist;
  }

  /**
   * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus constant
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.beldatec.suara.hobby.Audio152809.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
      if (prefs.contains("STATUS"))
        playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.beldatec.suara.hobby.Audio152809.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
   * playlist is wrapped in a new loader and written, ending in SAVED plus PLAYLIST_SAVED, or in
   * ERROR_SAVING plus an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only when save threw an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so once this returns, readStatus in another component sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences prefs = getSharedPreferences("com.beldatec.suara.hobby.Audio152809.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Filename and playlist id extras are added only when non-null, so receivers must handle their
   * absence.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS", status.name());

    if (filename != null)
      intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

  /**
   * EXPANDING also counts as loading here, so this returns true while an expansion runs.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {

    PlaylistStatus playlistStatus;

    playlistStatus = readStatus(contextWrapper);
    if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) 
      return true;
    
    return false;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {

    PlaylistStatus playlistStatus;
    playlistStatus = readStatus(contextWrapper);
    // EXPANDING also counts as saving here.
    if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) 
      return true;
    
    return false;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy() {

    // An in-progress save (status SAVING) is left to finish. A loader that is reading or writing
    // is marked cancelled, and a pending or running expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if ((loader.isReading() || loader.isWriting())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time. It handles LOAD, EXPAND and SAVE and
   * ignores any other action.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null)
      return;

    String action = intent.getAction();

    if ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.LOAD".equals(action)) {

      // LOADING is recorded before the filename is validated, so even a rejected request leaves a
      // status trail.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME");

      // Defaults to one day when the extra is missing. createLoadIntent
      // always sets it to 0.
      long maxAge = intent.getLongExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

      if ((filename == null) || ("".equals(filename))) {

        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);

      } else {

        Playlist playlist = loadPlaylist(filename, maxAge);

        // Cancellation is checked before the null result, so a cancelled load reports
        // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist == null) {

          // the playlist could not be loaded

          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
          // when the loader failed or was cancelled.
          notLoadedIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(notLoadedIntent);
          return;

        } 

        if (playlist != null) {

          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast, so receivers calling getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(loadedIntent);
        }

      } 
    }
    else if ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.EXPAND".equals(action))
    {
      // Expands currentPlaylist; without one, the request ends as ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String playlistId = playlist.id;

      // These ids default to 0 when the extras are missing. getStringArray throws
      // Resources.NotFoundException for an id it cannot resolve.
      int filesResId = intent.getIntExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME");
      boolean autosave = false;
      // A null filename passes this test; if autosave is then set, savePlaylist reports
      // ERROR_SAVING.
      if (!"".equals(filename))
      {
        if (intent.getBooleanExtra("com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) 
          autosave = true;
      }
      Playlist expandPlaylist;

      // Expand the loaded Playlist here.
      if (cancelled) {
        expandPlaylist = null;
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null) {

        Resources resources = getResources();
        if (resources != null) {

          // The new expander takes the id and name, and the metadata copied below, so the expanded
          // playlist keeps them.
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (expander != null) {

            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
                
            expander.description = playlist.description;
            expander.author = playlist.author;
            expander.info = playlist.info;
            expander.imageUrl = playlist.imageUrl;
            expandPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();

          } else expandPlaylist = null;

        } else expandPlaylist = null;

      } else expandPlaylist = null;

      // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even when
      // expand returned a playlist.
      if ((expander != null) && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } 

      if (expandPlaylist != null) {

        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the pre-expansion playlist; currentPlaylist is replaced with the
        // expanded one only afterwards.
        AudioService.onPlaylistExpanded(playlist);

        if (expandPlaylist == null) return;

        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandPlaylist;
        expandedIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.PLAYLIST_ID", expandPlaylist.id);
        broadcaster.sendBroadcast(expandedIntent);

        // The save runs on the same worker thread after the broadcast, so the next queued intent
        // waits. Its own status calls overwrite EXPANDED.
        if (autosave) 
          savePlaylist(expandPlaylist, filename);

      } else {

        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves currentPlaylist; a null playlist or a missing filename ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlistToSave = currentPlaylist;
      String saveFilename = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME");
      savePlaylist(playlistToSave, saveFilename);

      return;

    }
    // Cancelling is handled in onStartCommand
    else if (!("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.CANCEL".equals(action))) return;
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once. The
   * CANCEL intent still goes to super, is queued, and onHandleIntent later ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if ((intent != null) && ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
