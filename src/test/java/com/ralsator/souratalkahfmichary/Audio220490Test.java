/*
 * Robolectric tests of the Audio220490 screen, with the AudioService that setUp gets from
 * Start.startHost. The main looper is advanced by hand with idle, and each action that starts a
 * service is followed by runStartedServices before views or the service are checked. Helpers reach
 * rows through the recycler's first child, pick context-menu entries from the latest AlertDialog
 * by text and read tints and icons from image views. Tests cover the opening screen, the playback
 * controls, shuffle and repeat, track info and sharing, setting a sound, the options menu and
 * another screen's playlist.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Audio220490Test {
    /**
     * Prefix of the app's class names and of the service's answer actions and extras.
     */
    private static final String PACKAGE = "com.ralsator.souratalkahfmichary.";

    private Application app;
    private AudioService service;
    /**
     * Start ids for calls to onStartCommand made directly by a test; pre-incremented, so the first
     * is 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Start.startHost();
    }

    private static void idle(int milliseconds) {
        // Advances the main looper's clock by the given time and runs the tasks due by then;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static Audio220490 open() {
        // setup takes the activity through create, start and resume; idle(0) then runs the work it
        // posted.
        Audio220490 activity = Robolectric.buildActivity(Audio220490.class).setup().get();
        idle(0);
        return activity;
    }

    private static void runStartedServices() {
        Start.runStartedServices();
        idle(0);
    }

    private static View row(Audio220490 activity, int index) {
        // Rows are children of the recycler's first child, not of the recycler itself, counted
        // from the first laid-out row.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio220490 activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void click(Audio220490 activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Long-presses the track's row and picks the entry of its context menu. */
    private static void contextMenu(Audio220490 activity, int index, String entry) {
        row(activity, index).performLongClick();
        // The entries are matched by their text, so a renamed entry makes the test fail here.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (shadowOf(menu).getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                idle(0);
                return;
            }
        }
        // No entry had that text.
        throw new AssertionError("no entry " + entry);
    }

    /** The options menu as it is shown. */
    private static Menu optionsMenu(Audio220490 activity) {
        // Invalidating first rebuilds the menu, so its checked items follow the current shuffle
        // and repeat modes.
        activity.invalidateOptionsMenu();
        idle(0);
        return shadowOf(activity).getOptionsMenu();
    }

    private static void select(Audio220490 activity, int id) {
        // Runs the item as if the user picked it.
        optionsMenu(activity).performIdentifierAction(id, 0);
        idle(0);
    }

    private static int color(Audio220490 activity, int id) {
        // The tint is read as a PorterDuffColorFilter, so colours compare as plain ints.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private static int drawable(Audio220490 activity, int id) {
        // The resource id the drawable was made from, so icons compare by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensFromTheDashboardWithATitledRowPerTrackAndNoTrackInTheControls() throws Exception {
        // The dashboard's first image item is clicked through its parent, which carries the click
        // listener.
        Dashboard_000 dashboard = (Dashboard_000) Start.launch();
        ((View) DashboardTest.views(dashboard.findViewById(R.id.recycler), TintableImageView.class,
                new ArrayList<>()).get(0).getParent()).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        // Opened with the intent the dashboard started, so the screen gets the extras the
        // dashboard sets.
        Audio220490 activity = Robolectric.buildActivity(Audio220490.class, open).setup().get();
        idle(0);

        assertEquals("Audio", activity.toolbar.getTitle().toString());
        // Three tracks, titled Track 1 to 3; none is current, so no row shows a state.
        for (int i = 0; i < 3; i++) {
            assertEquals("Track " + (i + 1), text(row(activity, i), R.id.track_item_title));
            assertEquals("", text(row(activity, i), R.id.track_item_state));
        }
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // Up returns to the parent that the manifest declares
        DashboardTest.views(activity.toolbar, ImageButton.class, new ArrayList<>()).get(0).performClick();
        // Up must start the parent with CLEAR_TOP and finish this screen.
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, PACKAGE + "Dashboard_000"), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() {
        Audio220490 activity = open();
        // Tapping the second row plays index 1.
        row(activity, 1).performClick();
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Track 2", text(activity, R.id.track_title));
        assertEquals("Playing", text(row(activity, 1), R.id.track_item_state));
        // Two seconds of looper time move the position to 0:02; the total is the one-minute track.
        idle(2000);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals("1:00", text(activity, R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's progress is in milliseconds.
        assertEquals(2000, seekBar.getProgress());

        click(activity, R.id.pause);
        runStartedServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(row(activity, 1), R.id.track_item_state));
        // the time blinks while paused
        View time = activity.findViewById(R.id.time_current);
        // Half a second in, the time is hidden; another half second shows it again.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(activity, R.id.play);
        runStartedServices();
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        // 2000 ms before the pause plus 1000 ms after resuming gives 3000, within 100 ms; the
        // paused second does not count.
        assertEquals(3000, service.getCurrentPosition(), 100);

        // Next and previous move the current index 1 to 2 and back to 1.
        click(activity, R.id.next);
        runStartedServices();
        assertEquals(2, service.currentTrackIndex);
        assertEquals("Track 3", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        runStartedServices();
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Track 2", text(activity, R.id.track_title));

        // drags the seek bar's thumb to the middle
        long now = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        // Down at the left padding, a move to the middle and up there drag the thumb to about half
        // of the 60000 ms range, hence the loose range check.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getPaddingLeft(), y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        idle(0);
        assertTrue(seekBar.getProgress() > 20000 && seekBar.getProgress() < 40000);
        // Releasing the thumb seeks the service to the bar's exact progress, and the time label
        // shows it as m:ss.
        assertEquals(seekBar.getProgress(), service.getCurrentPosition());
        assertEquals(TimeFormat.formatTime(seekBar.getProgress()), text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndShuffleIsKept() {
        Audio220490 activity = open();
        // The play button's tint serves as the "on" colour that active indicators take.
        int on = color(activity, R.id.play);
        assertNotEquals(on, color(activity, R.id.indicator_shuffle));
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, color(activity, R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        // A second screen reads the mode back from the service, so shuffle is kept across screens.
        Audio220490 again = open();
        assertEquals(on, color(again, R.id.indicator_shuffle));
        assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
        select(again, R.id.shuffle_mode_off);
        assertNotEquals(on, color(again, R.id.indicator_shuffle));
        assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_off).isChecked());
        click(again, R.id.indicator_shuffle);
        // Two clicks turn shuffle on and off again, so the latest toast is the off one.
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // off, one, all, off
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        assertNotEquals(on, color(again, R.id.indicator_repeat));
        for (int i = 0; i < 3; i++) {
            click(again, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], drawable(again, R.id.indicator_repeat));
            // The repeat indicator takes the on colour for one and all, and loses it when repeat
            // is off again (i == 2).
            assertEquals(i < 2, on == color(again, R.id.indicator_repeat));
            assertEquals(modes[i], service.getRepeatMode());
            assertTrue(optionsMenu(again).findItem(items[i]).isChecked());
        }
        // The menu sets a mode directly, without stepping through the cycle.
        select(again, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(on, color(again, R.id.indicator_repeat));
    }

    @Test
    public void aLongPressShowsTrackInfoAndSharesTheTrack() {
        // Each asset is opened as a new file descriptor: they all stand for one medium.
        DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset");
        // Since every asset maps to this one source, the tags added below apply to every track.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio220490 activity = open();

        contextMenu(activity, 1, "Track info");
        // The info dialog is a support AlertDialog that appears once the tags are read, so the
        // test waits for it.
        Broadcasts.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.support.v7.app.AlertDialog);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Track info", shadowOf(info).getTitle().toString());
        assertEquals("Track 2", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Track 2 description", text(info.findViewById(R.id.scrollview), R.id.description_text));
        assertEquals("Tone Maker", text(info.findViewById(R.id.scrollview), R.id.artist_text));
        assertEquals("2024", text(info.findViewById(R.id.scrollview), R.id.year_text));
        // A heading shows only for a tag that is present: the artist is set, the album is not, and
        // the stream status text stays hidden for a file track.
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Share sends the third row's title.
        contextMenu(activity, 2, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsASoundAsksForThePermissionsThenSetsTheTrackAsThatDefault() throws Exception {
        // Mounted storage and a denied write-settings mode make the screen ask for that permission
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio220490 activity = open();
        Broadcasts answers = new Broadcasts(app, PACKAGE + "SetRingtoneService.RINGTONE_SET",
                PACKAGE + "SetRingtoneService.ERROR");

        contextMenu(activity, 0, "Set as ringtone");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("change system settings"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The screen opens the write-settings page for this package and waits for its result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The mode is allowed before the result comes back, so the flow goes on to ask for storage
        // access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        // The first pass uses the entry already picked; each later pass picks the next kind from
        // the context menu.
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        String[] defaults = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] track;
        try (InputStream asset = app.getAssets().open("Audio220490/track1.wav")) {
            track = asset.readAllBytes();
        }
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                contextMenu(activity, 0, entries[i]);
            }
            // Cleared first, so the await matches only this pass's answer.
            answers.received.clear();
            runStartedServices();
            answers.await("RINGTONE_SET");
            // the default sound is a copy of the track, in the media store with the flag of its kind
            Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), defaults[i]));
            // The default's media-store row has the flag of its kind and the ringtones folder, and
            // its content equals the asset byte for byte.
            try (Cursor entry = app.getContentResolver().query(sound, new String[] {flags[i],
                    MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
                 InputStream copy = app.getContentResolver().openInputStream(sound)) {
                assertTrue(entry.moveToFirst());
                assertEquals(1, entry.getInt(0));
                assertEquals(Environment.DIRECTORY_RINGTONES, entry.getString(1));
                assertArrayEquals(track, copy.readAllBytes());
            }
        }
    }

    @Test
    public void theOptionsMenuSharesGoesToTheCurrentTrackAndStops() {
        Audio220490 activity = open();
        // With nothing playing, share names the player and going to the current track only shows a
        // toast.
        select(activity, R.id.share);
        assertEquals("Listening to Audio Player", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(activity, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Play with no track chosen plays the first one
        click(activity, R.id.play);
        runStartedServices();
        assertTrue(service.isPlaying());
        select(activity, R.id.share);
        assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.id.next);
        runStartedServices();
        // With a track current, going to it shows no toast and selects its row: index 1 after next
        // from the first track.
        int toasts = ShadowToast.shownToastCount();
        select(activity, R.id.goto_current_track);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, ((GridView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getSelectedItemPosition());
        idle(1000);
        // Stopping clears the title and time and shows play again.
        select(activity, R.id.stop);
        runStartedServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void whileAnotherScreensPlaylistPlaysTheControlsStayIdle() {
        Audio220490 activity = open();
        Playlist.Builder builder = new Playlist.Builder(app);
        // Built from this screen's resources but under another name, so it counts as another
        // screen's playlist.
        builder.name = "Other/playlist_0";
        Playlist other = builder.fromResources(app, R.array.Audio220490_track_files, R.array.Audio220490_track_titles,
                R.array.Audio220490_track_descriptions, R.array.Audio220490_track_types).build();
        other.folder = "Audio220490";
        service.setPlaylist(other);
        // The service is started directly with a play intent for index 0, without this screen.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", 0), 0, ++startId);
        idle(2000);
        assertTrue(service.isPlaying());
        // This screen's controls ignore playback of the other playlist.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // A screen opened afterwards also shows no current track and no row state.
        Audio220490 another = open();
        assertEquals("No track", text(another, R.id.track_title));
        assertEquals(View.GONE, another.findViewById(R.id.pause).getVisibility());
        assertEquals("", text(row(another, 0), R.id.track_item_state));
    }
}
