/*
 * Drives each of five pages as a user would: it taps rows and buttons, chooses options and context
 * menu entries, and checks views, AudioService state, toasts, dialogs and started intents. Every
 * test runs once per page, with that page's asset folder. setUp registers the folder's wav assets
 * with ShadowMediaPlayer and starts a local HTTP server, and start launches the page through
 * StartPage. After each action the helpers call Host.settle, so services, loopers and AsyncTasks
 * have finished before anything is asserted.
 */
package com.beldatec.suara.hobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** What a user does on each page, from its launcher entry with its shipped data */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PageTest {

    /**
     * Each pair is a page and its playlist folder under the page's assets; the page name labels
     * each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][]{{"Audio152792", "playlist_1"}, {"Audio152805", "playlist_3"}, {"Audio152809", "playlist_4"}, {"Audio152811", "playlist_0"}, {"Audio152819", "playlist_5"}});
    }

    private final String page;
    private final String folder;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run per test instance, so Host.get here returns the Host of this test's
     * Application.
     */
    private final Host host = Host.get();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private TestHttpServer server;

    public PageTest(String page, String folder) {
        this.page = page;
        // Asset folders are page/folder, for example Audio152792/playlist_1.
        this.folder = page + "/" + folder;
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Asset file descriptors become keys of the form asset:<offset>. Each wav is registered
        // under the same key with a 5000 ms duration and no preparation delay, so every track
        // reads 0:05 long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        for (String name : app.getAssets().list(folder)) {
            if (!name.endsWith(".wav")) continue;
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset:" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        // Answers /7.html with the comma-separated body that the stream lookup reads. The stream
        // test expects 3, 2, 64 and Evening news from it as listeners, unique listeners, bitrate
        // and title.
        server = new TestHttpServer().serve("/7.html", "text/html", "<html><body>3,1,8,50,2,64,Evening news</body></html>");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(Bundle extras) throws Exception {
        // Without extras the page gets a null intent.
        controller = StartPage.start(page, extras == null ? null : new Intent().putExtras(extras));
        activity = controller.get();
    }

    /** A saved list that the PlaylistManager hands over: an asset, a remote file and a live stream */
    private void saveListWithRemoteTracks(String asset) throws IOException {
        // Writes page_playlist.json, so the page starts from this list instead of its shipped
        // tracks. Only the second track gets artist, album and year, which the row share text
        // shows.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = folder;
        expander.className = "com.beldatec.suara.hobby." + page;
        String[] files = {asset, server.url("/song.mp3"), server.url("/live")};
        Playlist list = expander.addTracks(files, new String[]{"First", "Song", "Live radio"},
                new String[]{"An asset", "A remote file", "A stream"}, new String[]{"asset", "url", "stream"}).build();
        list.getItem(1).artist = "Band";
        list.getItem(1).album = "Album";
        list.getItem(1).year = "1999";
        new Playlist.PlaylistLoader(list).save(app, page + "_playlist.json");
    }

    private int arrayId(String what) {
        // Looks up arrays named page_track_<what>; getIdentifier gives 0 when there is none.
        return app.getResources().getIdentifier(page + "_track_" + what, "array", app.getPackageName());
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Pending main-thread updates run first. The list is then measured and laid out by hand at
        // 1080 by 1920, because findViewHolderForAdapterPosition only finds rows that were laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = rows();
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** The options menu, as the action bar builds it from the page */
    private Menu optionsMenu() {
        // Builds a fresh menu on every call, so it shows the page's state at that moment, such as
        // which repeat mode is checked.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.settle();
    }

    /** The row's context menu, as its long press builds it, and the entry of the given group chosen */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // If several entries share the group, the last one is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertNotNull("no entry of group " + group, chosen);
        activity.onContextItemSelected(chosen);
        host.settle();
    }

    private void elapse(int ms) {
        // Moves the main looper's clock forward, running what falls due, then lets the app settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensFromItsLauncherEntryWithTheExpandedRowsAndRefresh() throws Exception {
        start(null);
        // Four rows come from the shipped list, and the playlist file is written on first open.
        assertEquals(4, rows().getAdapter().getItemCount());
        String[] titles = app.getResources().getStringArray(arrayId("titles"));
        assertEquals(titles[0], rowText(0));
        assertEquals(titles[1], rowText(1));
        assertTrue(app.getFileStreamPath(page + "_playlist.json").exists());
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        assertEquals("No track", text(R.id.track_title));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aRowTapPlaysThatTrackAndTheControlsFollow() throws Exception {
        start(null);
        row(1).performClick();
        host.settle();
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(rowText(1), text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        // Tracks registered in setUp last 5000 ms. After 2000 ms the time reads 0:02, and the
        // bar's progress, in ms, divides to 2.
        assertEquals("0:05", text(R.id.time_total));
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    /** The current time's visibility sampled every half second: V shown, _ hidden */
    private String timeVisibility() {
        StringBuilder samples = new StringBuilder();
        // Four samples 500 ms apart take 2 s of clock time.
        for (int i = 0; i < 4; i++) {
            elapse(500);
            samples.append(shown(R.id.time_current) ? 'V' : '_');
        }
        return samples.toString();
    }

    @Test
    public void pauseThenPlayResumes() throws Exception {
        start(null);
        row(0).performClick();
        host.settle();
        elapse(500);
        assertEquals("VVVV", timeVisibility());   // steady while playing
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        String paused = timeVisibility();
        // While paused the current time blinks, so the samples hold both states.
        assertTrue(paused, paused.contains("V") && paused.contains("_"));
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Playback ran 500 ms plus four 500 ms samples, 2500 ms in all, before the pause. The
        // paused samples do not advance it, so the position divides to 2 s.
        assertEquals(2, service().getPosition() / 1000);
        assertTrue(shown(R.id.pause));
        assertEquals("VVVV", timeVisibility());
    }

    @Test
    public void aPageDestroyedWhilePausedStopsBlinkingItsTime() throws Exception {
        start(null);
        row(0).performClick();
        host.settle();
        click(R.id.pause);
        controller.pause().stop().destroy();
        String destroyed = timeVisibility();
        // Either steady state passes, as long as the blinking ended with the page.
        assertTrue(destroyed, destroyed.equals("VVVV") || destroyed.equals("____"));
    }

    @Test
    public void nextAndPreviousWhilePlayingAndWhileIdle() throws Exception {
        start(null);
        click(R.id.next);                                   // idle: only the selection moves
        click(R.id.next);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isStopped());
        // Tapping row 1 plays it, so next then moves to index 2 while playing, and the title
        // follows.
        row(1).performClick();
        host.settle();
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(rowText(2), text(R.id.track_title));
        click(R.id.prev);
        // Two presses of previous from index 2 land on index 0, and playback continues.
        click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        start(null);
        row(0).performClick();
        host.settle();
        menu(R.id.stop);
        // Stopping can end the service entirely once Host reaps it, so a missing service also
        // counts as stopped.
        assertTrue(service() == null || service().isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        start(null);
        row(0).performClick();
        host.settle();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called as if a user dragged to 3000 ms. The service position follows
        // exactly and the time reads 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        start(null);
        // The page keeps its modes in preferences named after AudioActivity.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.beldatec.suara.hobby.AudioActivity", Context.MODE_PRIVATE);
        String first = rowText(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // A shuffle can leave the first track in place, so the menu entry is chosen again until it
        // moves. The shown first row must then be the track that plays.
        while (service().getPlaylist().getItem(0).title.equals(first)) {
            menu(R.id.shuffle_mode_on);   // until the first track has moved
        }
        String shownFirst = rowText(0);
        row(0).performClick();
        host.settle();
        assertEquals(shownFirst, text(R.id.track_title));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // The first tap on the repeat indicator sets ONE_TRACK with its repeat-one icon, and a
        // second tap sets ALL_TRACKS. The menu then sets OFF and ONE_TRACK directly.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareFromTheMenuWithATrackAndWithNone() throws Exception {
        start(null);
        menu(R.id.share);
        // With no current track, the share text names only the app.
        assertEquals("Listening to Suara Hobby", nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        host.settle();
        menu(R.id.share);
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + rowText(1), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        start(null);
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        start(null);
        // Deleting the saved list first shows that refresh writes it again.
        app.deleteFile(page + "_playlist.json");
        menu(R.id.refresh);
        assertEquals(4, rows().getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath(page + "_playlist.json").exists());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        start(null);
        String asset = folder + "/" + app.getResources().getStringArray(arrayId("files"))[0];
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource("asset:" + afd.getStartOffset());
            // Metadata is keyed by the same asset:<offset> source that setUp's transform produces,
            // so the first row's asset reports this artist and year. No album is set, so that
            // field is hidden.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        // Group 6 is the track info entry, here and in the later tests.
        contextMenu(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(rowText(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    /** Waits for the track info dialog that follows the progress dialog of a lookup */
    private void awaitInfoDialog() {
        // Host.await polls without idling worker loopers and fails after 20 s. The instanceof
        // check skips the progress dialog, which is the latest dialog while the lookup runs.
        host.await(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void trackInfoOfAStreamAndOfARemoteFileInAHandedOverList() throws Exception {
        saveListWithRemoteTracks(app.getResources().getStringArray(arrayId("files"))[0]);
        // Remote metadata is keyed by the URL, so only the second row's lookup finds this album.
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        start(null);
        // The handed-over list replaced the shipped one, so row 2 is the stream.
        assertEquals("Live radio", rowText(2));

        contextMenu(2, 6);
        awaitInfoDialog();
        Dialog info = ShadowDialog.getLatestDialog();
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // These figures come from the test server's /7.html body.
        assertTrue(stream, stream.contains("Listeners: 3 (2 unique)") && stream.contains("Bitrate: 64 kbps"));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Evening news"));
        info.dismiss();

        contextMenu(1, 6);
        awaitInfoDialog();
        assertEquals("Remote album", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneNotificationSoundAndAlarmAfterThePermissionSteps() throws Exception {
        start(null);
        // MODE_ERRORED makes the write-settings check fail, so the page asks for that leave first.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, 1);
        // Writing the settings needs the user's leave first
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The dialog's positive button opens the system write-settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result is delivered, so the page finds the leave granted
        // and moves on.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // then the storage permission
        host.settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded in the shadow application and then delivered through the callback
        // with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertRingtoneService(0, RingtoneManager.TYPE_RINGTONE);

        // With both permissions in place, later choices start the service at once: group 2 for the
        // notification sound, and group 3 on row 1 for the alarm.
        contextMenu(0, 2);
        assertRingtoneService(0, RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(1, 3);
        assertRingtoneService(1, RingtoneManager.TYPE_ALARM);
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void assertRingtoneService(int position, int type) {
        // Checks the latest start, since each choice starts the service again.
        Intent started = host.lastStarted(SetRingtoneService.class);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM");
        assertEquals(rowText(position), item.title);
        assertEquals(folder, started.getStringExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(type, started.getIntExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void aLiveStreamIsNotASoundAndARingtoneNeedsAPhone() throws Exception {
        saveListWithRemoteTracks(app.getResources().getStringArray(arrayId("files"))[0]);
        start(null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 of the handed-over list is the live stream, which is refused as a notification
        // sound.
        contextMenu(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Without a phone, the ringtone group is left out of the row menu. The test then adds its
        // own group 1 entry to show the handler refuses it too, and the final settle confirms no
        // service was started.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        assertEquals(-1, menu.findGroupIndex(1));
        activity.onContextItemSelected(menu.add(1, 0, 0, "ringtone"));
        assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertNull(host.lastStarted(SetRingtoneService.class));
    }

    @Test
    public void shareFromARowOfAHandedOverList() throws Exception {
        saveListWithRemoteTracks(app.getResources().getStringArray(arrayId("files"))[0]);
        start(null);
        contextMenu(1, 4);
        // The share text gives the title, then artist, album and year from
        // saveListWithRemoteTracks, then the track's URL.
        assertEquals("Listening to Song (Band, Album, 1999) " + server.url("/song.mp3"), nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Bundle extras = new Bundle();
        // AutoPlayTrack 1 makes the page play the second track as soon as it opens, without a tap.
        extras.putInt("AutoPlayTrack", 1);
        start(extras);
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() throws Exception {
        start(null);
        contextMenu(0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
        // recreate builds a new activity; the dialog comes back through the managed-dialog
        // handling that HostActivity lets run.
        controller.recreate();
        activity = controller.get();
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetThatIsNotThereGivesTheErrorToast() throws Exception {
        // The first track names an asset that does not exist in the folder.
        saveListWithRemoteTracks("missing.wav");
        start(null);
        contextMenu(0, 6);
        if (!page.equals("Audio152792") && !page.equals("Audio152805")) {
            // These pages show what the playlist knows of the track instead
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("First", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            return;
        }
        // Audio152805 words this failure on its own
        assertEquals(page.equals("Audio152805") ? "Error getting the track info" : "Could not get the selected track",
                ShadowToast.getTextOfLatestToast());
        // On the pages that show the toast, nothing is played and no dialog stays open.
        assertEquals("No track", text(R.id.track_title));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
