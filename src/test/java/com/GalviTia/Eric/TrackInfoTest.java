/*
 * Tests the track info dialog that the list screen opens from a row's context menu, and the
 * ringtone features. trackInfo selects the item the way the screen expects, then host.idle runs
 * the fetch task and shows the dialog, whose fields dialogText reads. Server pages such as /stats
 * decide what the fetch finds. Some tests idle only the main looper so the fetch stays queued, to
 * test cancelling it and recreating the screen while it waits.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TrackInfoTest extends AppTest {

    /**
     * A status page in XML whose numbers all differ, so the place of each one in the dialog text
     * can be checked.
     */
    private static final String STATS = "<?xml version=\"1.0\"?><SHOUTCASTSERVER><CURRENTLISTENERS>3</CURRENTLISTENERS>"
            + "<PEAKLISTENERS>9</PEAKLISTENERS><MAXLISTENERS>50</MAXLISTENERS><UNIQUELISTENERS>2</UNIQUELISTENERS>"
            + "<BITRATE>128</BITRATE><SERVERTITLE>Eric Live</SERVERTITLE><STREAMSTATUS>1</STREAMSTATUS></SHOUTCASTSERVER>";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Selects the track info item (group 6) of a row, the way the context handler expects it. */
    private void trackInfo(Podcast26353 screen, int position) {
        // Group 6 marks the track info item, and the item id carries the row position.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, position, 0, "Track info"));
        host.idle();
    }

    private static String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Null means the view is hidden, which tells a hidden field apart from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Podcast26353 listWithStream() {
        Podcast26353 screen = openList();
        // The third item is changed in place into a live stream at the server's live path, so
        // track info asks the server for its status.
        AudioItem stream = playlistOf(screen).getItem(2);
        stream.source = AudioItem.Source.LIVE;
        stream.uri = EpisodeServer.BASE + "live";
        return screen;
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() {
        server.pages.put("/stats", new String[] { "text/xml", STATS });
        Podcast26353 screen = listWithStream();
        trackInfo(screen, 2);
        // The server title is added to the episode title after a blank line, and the whole artist
        // row is hidden.
        assertEquals("Episode 3: Questions\n\nEric Live", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 50\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("Answers to the listeners' questions.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_heading).getVisibility());

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button closes the dialog and clears showingTrackInfo.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void unreadableOrKnownBadStatusPagesStillEndInTheDialog() {
        Podcast26353 screen = listWithStream();
        trackInfo(screen, 2);
        // With no /stats page, the dialog still opens and shows the title alone.
        assertEquals("Episode 3: Questions", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));

        int requests = server.requests.get();
        // Marking the stream's address as a known bad page must skip the request, as the unchanged
        // count shows, and still show the dialog.
        screen.lastBadHtml = EpisodeServer.BASE + "live";
        trackInfo(screen, 2);
        assertEquals(requests, server.requests.get());
        assertTrue(screen.showingTrackInfo);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void remoteFilesAndMissingAssetsShowTitleAndDescription() {
        Podcast26353 screen = openList();
        trackInfo(screen, 0);
        assertEquals("Episode 1: Hello", dialogText(R.id.title_text));
        assertEquals("Eric says hello and tells what the podcast is about.", dialogText(R.id.description_text));

        // An ASSET item with no matching asset still gets a dialog, with an empty status text.
        playlistOf(screen).getItem(1).source = AudioItem.Source.ASSET;
        trackInfo(screen, 1);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Episode 2: The garden", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        Podcast26353 screen = listWithStream();
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 2, 0, "Track info"));
        // Only the main looper is idled, so the task stays in the host's queue and has not run
        // when the progress dialog is cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfoTask task = screen.trackInfoTask;
        assertNotNull(task);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void theDialogAndAnInterruptedFetchSurviveRecreation() {
        server.pages.put("/stats", new String[] { "text/xml", STATS });
        Podcast26353 screen = listWithStream();
        trackInfo(screen, 2);
        // The shown dialog and its title must be restored on the new screen.
        list.recreate();
        host.idle();
        assertTrue(list.get().showingTrackInfo);
        assertEquals("Episode 3: Questions\n\nEric Live", list.get().trackInfoTitle);

        list.get().onContextItemSelected(new ContextMenuBuilder(list.get()).add(6, 1, 0, "Track info"));
        shadowOf(Looper.getMainLooper()).idle();
        // The expression is null only while the task has not finished, since host.idle was not
        // called.
        assertNull(list.get().trackInfoTask.getStatus() == android.os.AsyncTask.Status.FINISHED ? "finished" : null);
        list.recreate();
        // Robolectric keeps no managed dialogs across recreation: show the restored progress dialog
        // as Android does, whose preparation restarts the fetch of the saved item
        list.get().showDialog(3);
        host.idle();
        assertEquals("Episode 2: The garden", list.get().trackInfoTitle);
    }

    @Test
    public void ringtoneItemsAreSwitchedOffInThisApp() {
        Podcast26353 screen = openList();
        for (int group = 1; group <= 3; group++)
            screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, 0, 0, "Sound"));
        assertNull(shadowOf(app).peekNextStartedService());
        // Request code 2 with the permission granted still finds no selected item, so only the
        // error toast appears.
        screen.onRequestPermissionsResult(2, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // onActivityResult is protected, hence the reflective call; request 50 with result 0 and
        // no data must start nothing and show no toast.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 50), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void setRingtoneServiceSetsEachKindOfSound() throws Exception {
        Podcast26353 screen = openList();
        listen("com.GalviTia.Eric.SetRingtoneService.RINGTONE_SET", "com.GalviTia.Eric.SetRingtoneService.ERROR");
        // Each sound type gets episode 1, whose served file holds the text checked below; reading
        // back the type's default sound proves the file was copied and set.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra("com.GalviTia.Eric.SetRingtoneService.AUDIO_ITEM", playlistOf(screen).getItem(0))
                    .putExtra("com.GalviTia.Eric.SetRingtoneService.RINGTONE_TYPE", type));
            host.idle();
            try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertEquals("ID3 sample episode 1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // With episode 2's file gone from the server, the alarm case must end in one ERROR
        // broadcast.
        server.pages.remove("/episode2.mp3");
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.GalviTia.Eric.SetRingtoneService.AUDIO_ITEM", playlistOf(screen).getItem(1))
                .putExtra("com.GalviTia.Eric.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.idle();
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), heard);
    }
}
