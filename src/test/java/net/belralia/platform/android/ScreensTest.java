/*
 * Runs each native screen as the app would. A temporary page file is served by a ContentServer,
 * the app started by StartApp opens a screen, Robolectric builds that screen's activity from the
 * started intent, and the messages the server received are checked. boot must come before started
 * or sent, because both read the shared server and home fields. Waiting goes through await, which
 * advances the app's clock in 50 ms steps. After each case, stop disconnects the session and
 * closes the server.
 */
package net.belralia.platform.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.belralia.client.ClientStateMachine;
import net.belralia.client.SpriteAnimation;
import net.belralia.platform.android.ui.HomeActivity;
import net.belralia.platform.android.waptrick.R;
import net.belralia.stub.ContentServer;
import net.belralia.stub.StartApp;
import net.belralia.stub.device.ContactsStandIn;
import net.belralia.stub.device.ManagedDialogs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The native screens, each opened as the app opens it: a stand-in server page makes the platform
 * start the screen, and what the screen reports goes back through the session to that server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ScreensTest {

    /**
     * Set by boot and closed by stop after every case, so each case must boot; otherwise stop
     * would close a null server.
     */
    private ContentServer server;
    private HomeActivity home;

    @After
    public void stop() throws Exception {
        ClientStateMachine.getInstance().disconnect();
        server.close();
    }

    /** Starts the app on a stand-in whose start page holds the given lines. */
    private void boot(String... lines) throws Exception {
        // The file has a start line naming page 1, page 1 wrapping the given lines in Screen
        // header and footer lines, and an empty page 2.
        File pages = File.createTempFile("pages", ".txt");
        Files.write(pages.toPath(), ("start 1\npage 1\nheader Screen\n" + String.join("\n", lines)
                + "\nfooter Screen\npage 2\nheader Next\nfooter Next\n").getBytes(StandardCharsets.UTF_8));
        server = new ContentServer(pages, 0);
        home = StartApp.launch(server);
    }

    /** Boots on a page that opens a screen; returns the intent the app starts it with. */
    private Intent open(String... lines) throws Exception {
        boot(lines);
        // A null name accepts the first started activity, whatever its kind.
        return started((String) null);
    }

    /** Runs the app until get gives a value (400 steps of 50 ms at most). */
    private <T> T await(String what, Supplier<T> get) throws Exception {
        // 400 steps of 50 ms allow 20 seconds of app time. The failure message lists everything
        // the server received, to show how far the session got.
        for (int i = 0; i < 400; i++) {
            T value = get.get();
            if (value != null) {
                return value;
            }
            StartApp.run(50);
        }
        throw new AssertionError(what + "; the server got " + server.received());
    }

    /** The next activity the app starts for this class or action (null: any), skipping others. */
    private Intent started(String name) throws Exception {
        return await("not started: " + name, () -> {
            // Draining the started-activity queue drops every intent that does not match, so a
            // later call cannot find it. A match is either the intent's action or its component's
            // class name.
            for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                if (name == null || name.equals(i.getAction())
                        || i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            return null;
        });
    }

    /** The first message the session (or the upload) sent to the server that matches. */
    private ContentServer.Received sent(Predicate<ContentServer.Received> match) throws Exception {
        // Each poll scans the whole received list again, so a message that arrived earlier is
        // still found. The first match wins.
        return await("not sent", () -> server.received().stream().filter(match).findFirst().orElse(null));
    }

    /** Gives the upload screen its picker's answer and confirms; the server's reply reaches the session. */
    private void upload(UploadActivity upload, Intent request, Intent answer, String reply) throws Exception {
        // Delivers the picker's answer, confirms on the latest dialog, then waits for a tag 15
        // message with code 0 in values[0] and the expected reply in strings[1].
        shadowOf(upload).receiveResult(request, Activity.RESULT_OK, answer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_upload_yes).performClick();
        sent(r -> r.tag == 15 && r.values[0] == 0 && r.strings[1].equals(reply));
    }

    @Test
    @Config(qualifiers = "h640dp") // the form does not scroll: at 470dp its fifth editor has no room
    public void formRefusesEmptyMandatoryFieldFillsContactAndSendsConvertedValues() throws Exception {
        // Empties the contacts provider and registers it under the contacts authority, so the
        // form's contact lookups reach these rows.
        ContactsStandIn.clear();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        android.net.Uri contact = ContactsStandIn.add("7", "Ann", "5550123", Phone.TYPE_MOBILE, "ann@example.org");
        // Name is the only field with 1 in its first flag place, and the only field refused when
        // empty below. Age carries a preset value of 30, which appears in the sent record.
        Intent intent = open("form Details|Back|Send|", "field text 20 1 0 Name|", "field number 3 0 0 Age|30",
                "field phone 15 0 0 Phone|", "field date 10 0 0 Day|", "field time 8 0 0 At|",
                "field email 30 0 0 Mail|", "next 2");
        // In the built form, view 3 is Send, view 4 is the contact button, and editors are
        // numbered from 200 in field order: 200 Name, 201 Age, 202 Phone, 203 Day, 204 At, 205
        // Mail.
        TextEntryActivity form = Robolectric.buildActivity(TextEntryActivity.class, intent).setup().get();

        // Sending with Name empty keeps the form open and shows a toast naming the field.
        form.findViewById(3).performClick();
        assertFalse(form.isFinishing());
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());

        // The contact button fills the focused phone field from the picked contact.
        EditText phone = form.findViewById(202);
        phone.requestFocus();
        shadowOf(form).setCurrentFocus(phone); // Robolectric's getCurrentFocus reports only this
        form.findViewById(4).performClick();
        Intent pick = started(Intent.ACTION_PICK);
        // Returning the contact's Uri from the picker fills the focused phone editor with that
        // contact's number.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("5550123", phone.getText().toString());
        // A focused time field takes no contact; the e-mail field takes the contact's address.
        EditText at = form.findViewById(204);
        at.requestFocus();
        shadowOf(form).setCurrentFocus(at);
        // With the time editor focused the contact button is disabled, and a click on it starts no
        // picker.
        assertFalse(form.findViewById(4).isEnabled());
        form.findViewById(4).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        EditText mail = form.findViewById(205);
        mail.requestFocus();
        shadowOf(form).setCurrentFocus(mail);
        form.findViewById(4).performClick();
        shadowOf(form).receiveResult(started(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("ann@example.org", mail.getText().toString());

        ((EditText) form.findViewById(200)).setText("Ann");
        ((EditText) form.findViewById(203)).setText("25/12/2024");
        ((EditText) form.findViewById(204)).setText("9:05:00");
        // With every field now valid, Send finishes the form and the session sends a tag 9 record.
        form.findViewById(3).performClick();
        assertTrue(form.isFinishing());
        ContentServer.Received record = sent(r -> r.tag == 9);
        // Values are converted to fixed formats: the date 25/12/2024 becomes 2024-12-25 and the
        // time 9:05:00 becomes 09:05:00.
        assertArrayEquals(new String[] {"Ann", "30", "5550123", "2024-12-25", "09:05:00", "ann@example.org"},
                record.strings);
        // Record values at indexes 2 to 7 hold one number per field, in the form's field order.
        assertArrayEquals(new int[] {0, 1, 3, 6, 7, 4}, Arrays.copyOfRange(record.values, 2, 8));
    }

    @Test
    public void pickedFileUploadRunsToServerReplyAndCancelReportsCode6() throws Exception {
        Intent intent = open("upload 3 1024 0 tok-file Send a file");
        File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
        // The second, 1-byte file makes the browser list more than one file, so the note's row is
        // looked up by indexOf.
        Files.write(note.toPath(), new byte[5000]);
        Files.write(new File(note.getParentFile(), "a.txt").toPath(), new byte[1]);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();

        Intent pick = started(FileBrowserActivity.class.getName());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        // The file list is the second child of the view group holding the select button.
        ListView list = (ListView) ((ViewGroup) browser.selectButton.getParent()).getChildAt(1);
        int row = browser.files.indexOf(note);
        list.performItemClick(null, row, row);
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged(); // the rows are bound again
        StartApp.run(50);
        browser.selectButton.performClick();
        // The browser's result goes to the upload screen as the system would deliver it for the
        // pick request.
        shadowOf(upload).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Upload note.txt?",
                ((TextView) confirm.findViewById(R.id.confirmUploadMessage)).getText().toString());
        confirm.findViewById(R.id.btn_confirm_upload_yes).performClick();
        // The UPLOAD message carries the file's size in values[0]: 5000 bytes.
        assertEquals(5000, sent(r -> r.tag == ContentServer.UPLOAD).values[0]);
        // The server's reply goes to the session as a named request with code 0: type, message.
        assertArrayEquals(new String[] {"text/plain", "Received note.txt (5000 bytes)"},
                sent(r -> r.tag == 15 && r.values[0] == 0).strings);
        assertTrue(upload.isFinishing());

        // Leaving the picker with Back cancels: code 6.
        UploadActivity cancelled = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // This started() call finds the picker launched by the second screen, because the first
        // screen's picker was already taken from the queue.
        shadowOf(cancelled).receiveResult(started(FileBrowserActivity.class.getName()), Activity.RESULT_CANCELED, null);
        sent(r -> r.tag == 15 && r.values[0] == 6);
        assertTrue(cancelled.isFinishing());

        // A file over the screen's maximum size is refused as the server would, and not sent: code 3.
        UploadActivity big = Robolectric.buildActivity(UploadActivity.class,
                intent.putExtra("net.belralia.android.maxSizeKb", 4)).setup().get();
        shadowOf(big).receiveResult(started(FileBrowserActivity.class.getName()), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(note)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_upload_yes).performClick();
        sent(r -> r.tag == 15 && r.values[0] == 3);
        // Only the first screen's upload reached the server.
        assertEquals(1, server.received().stream().filter(r -> r.tag == ContentServer.UPLOAD).count());
    }

    @Test
    public void cameraPhotoAndGalleryPictureReachServer() throws Exception {
        // External storage is marked as mounted before the camera screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The logo's path is resolved against the working directory.
        File logo = new File("stubs/logo.png").getAbsoluteFile();
        Intent intent = open("upload 1 512 0 tok-camera Send a photo");
        ActivityController<UploadActivity> screen = Robolectric.buildActivity(UploadActivity.class, intent).setup();
        Intent capture = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // Killed and recreated while the camera runs: no second camera, and the photo's place is kept.
        UploadActivity camera = screen.recreate().get();
        // After recreation the queue holds no second capture intent.
        assertNull(shadowOf(home).getNextStartedActivity());
        // The camera writes its photo where EXTRA_OUTPUT points.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The copied photo has the logo's size, which appears in the server's reply.
        Files.copy(logo.toPath(), photo.toPath());
        upload(camera, capture, null, "Received " + photo.getName() + " (" + logo.length() + " bytes)");

        // The gallery answers with the picture's Uri in the media store, which names its file.
        UploadActivity gallery = Robolectric.buildActivity(UploadActivity.class,
                intent.putExtra("net.belralia.android.uploadType", 2)).setup().get();
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.MediaColumns.DISPLAY_NAME, "logo.png");
        // Inserting into the media store gives a Uri whose DATA column names a file path. The
        // picture file is then created there, so the screen can read it through that Uri.
        Uri media = gallery.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        Cursor row = gallery.getContentResolver().query(media, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File stored = new File(row.getString(0));
        stored.getParentFile().mkdirs();
        Files.copy(logo.toPath(), stored.toPath());
        upload(gallery, started(Intent.ACTION_PICK), new Intent().setData(media),
                "Received " + stored.getName() + " (" + logo.length() + " bytes)");
    }

    @Test
    public void addressBookExportWritesVCardOfProviderContactsAndUploadsIt() throws Exception {
        ContactsStandIn.clear();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        ContactsStandIn.add("1", "Ann", "5550123", Phone.TYPE_MOBILE, null);
        ContactsStandIn.add("2", "Bob", "5550456", Phone.TYPE_HOME, null);
        // Cid has an address but no number; the expected vCard text includes Cid's entry too.
        ContactsStandIn.add("3", "Cid", null, 0, "cid@example.org"); // no phone number: exported too
        Intent intent = open("upload 5 256 0 tok-contacts Send your contacts");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();

        // Upload type 5 makes the screen start the address-book export activity.
        Intent export = started(ExportDeviceAddressBookActivity.class.getName());
        ExportDeviceAddressBookActivity dab =
                Robolectric.buildActivity(ExportDeviceAddressBookActivity.class, export).setup().get();
        dab.findViewById(R.id.btnStartDABExport).performClick();
        // The activity itself serves as the non-null value, ending the wait once it is finishing.
        await("export not done", () -> dab.isFinishing() ? dab : null);
        assertEquals(Activity.RESULT_OK, shadowOf(dab).getResultCode());
        File vcf = new File(shadowOf(dab).getResultIntent().getStringExtra("dab.export.file.path"));
        // The expected file is the three contacts' vCards joined in provider order.
        String expected = ContactsStandIn.vCard(ContactsStandIn.all().get(0))
                + ContactsStandIn.vCard(ContactsStandIn.all().get(1)) + ContactsStandIn.vCard(ContactsStandIn.all().get(2));
        assertEquals(expected, new String(Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8));
        // The export intent serves as the request, and the export's result intent, carrying the
        // file path, serves as the answer.
        upload(upload, export, shadowOf(dab).getResultIntent(), "Received contacts.vcf (" + vcf.length() + " bytes)");
    }

    /** The device's recorder: failing, its prepare throws, as with no microphone or no permission. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so the flag set by the case reaches whichever recorder shadow Robolectric
         * creates.
         */
        static boolean failing;

        @Implementation
        protected void prepare() {
            if (failing) {
                throw new IllegalStateException("no microphone");
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceRecorderReturnsItsFileForUpload() throws Exception {
        Intent intent = open("upload 4 256 30 tok-voice Send a voice clip");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();

        Intent record = started(AudioCaptureActivity.class.getName());
        AudioCaptureActivity recorder = Robolectric.buildActivity(AudioCaptureActivity.class, record).setup().get();
        Microphone.failing = true; // a recorder that cannot start leaves record ready for another try
        recorder.findViewById(R.id.btnAudioPlayerRecord).performClick();
        Microphone.failing = false;
        // The second tap succeeds, and the Stop button shows that recording is running.
        recorder.findViewById(R.id.btnAudioPlayerRecord).performClick();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btnAudioPlayerStop).getVisibility());
        recorder.findViewById(R.id.btnAudioPlayerStop).performClick();
        recorder.findViewById(R.id.btnAudioPlayerSend).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The expected clip is audio.amr in the cache directory, and its full path comes back
        // under audio.capture.file.path.
        File clip = new File(SpriteAnimation.getCacheDirectory(recorder), "audio.amr");
        assertEquals(clip.getAbsolutePath(), shadowOf(recorder).getResultIntent().getStringExtra("audio.capture.file.path"));
        Files.write(clip.toPath(), new byte[300]); // Robolectric's MediaRecorder writes no file
        upload(upload, record, shadowOf(recorder).getResultIntent(), "Received audio.amr (300 bytes)");
    }

    @Test
    public void audioPlaybackPlaysItsUrlAgainAfterTheEndAndRetriesAfterAFailure() throws Exception {
        String url = "http://127.0.0.1/tune.mp3";
        // The track is registered with a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-element array lets the create listener record each new player, so player[0] always
        // holds the latest one.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            player[0] = shadow;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        });
        Intent intent = open("audio " + url + " Tune");
        AudioPlaybackActivity playback = Robolectric.buildActivity(AudioPlaybackActivity.class, intent).setup().get();

        // A second tap and a brief loss of focus while the player prepares: it starts once prepared.
        playback.findViewById(R.id.btnAudioPlayerPlay).performClick();
        playback.findViewById(R.id.btnAudioPlayerPlay).performClick();
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After 100 ms one player for the URL is started, despite the double tap and the focus
        // changes.
        StartApp.run(100);
        assertEquals(DataSource.toDataSource(url), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Focus back after ducking gives full volume again.
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        playback.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After the ducking loss, regaining focus restores the left volume to exactly 1.
        assertEquals(1f, player[0].getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, playback.findViewById(R.id.btnAudioPlayerStop).getVisibility());

        // At the end of the track Play shows again and plays the track anew.
        StartApp.run(1000);
        assertEquals(View.GONE, playback.findViewById(R.id.btnAudioPlayerStop).getVisibility());
        playback.findViewById(R.id.btnAudioPlayerPlay).performClick();
        StartApp.run(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // A URL that fails to prepare leaves Play ready to prepare a fresh player.
        String gone = "http://127.0.0.1/gone.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gone), new ShadowMediaPlayer.MediaInfo(1000, -1));
        // Replaces the URL on the shared intent so the second screen plays the failing source.
        AudioPlaybackActivity failing = Robolectric.buildActivity(AudioPlaybackActivity.class,
                intent.putExtra("audio.playback.url", gone)).setup().get();
        failing.findViewById(R.id.btnAudioPlayerPlay).performClick();
        // Keeps the current player so it can be compared after the retry. The error is raised by
        // hand, as an I/O error.
        ShadowMediaPlayer failed = player[0];
        failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        failing.findViewById(R.id.btnAudioPlayerPlay).performClick();
        // After the failure the next tap creates a new player, which is preparing again.
        assertNotSame(failed, player[0]);
        assertEquals(ShadowMediaPlayer.State.PREPARING, player[0].getState());
    }

    @Test
    public void errorScreenShowsTextForItsCodeAndTouchOpensReportUrl() throws Exception {
        // Booting with no lines gives a running app and home activity, which the error intent
        // needs.
        boot();
        Intent intent = new Intent(home, ErrorActivity.class).putExtra("ERROR_CODE", 601);
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("Cannot connect to the server. Touch the screen to close.",
                ((TextView) error.findViewById(R.id.txtAppErrorMessage)).getText().toString());

        long now = SystemClock.uptimeMillis();
        // A single touch down closes the screen and opens the report URL.
        error.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(error.isFinishing());
        Intent view = started(Intent.ACTION_VIEW);
        // The report URL is the configured base with cd=601 and a did parameter. It must end with
        // an lc parameter holding the default locale.
        String report = ((biNuApp) home.getApplication()).getConfig().reportUrl + "?cd=601&did=";
        assertTrue(view.getDataString(), view.getDataString().startsWith(report));
        assertTrue(view.getDataString(), view.getDataString().endsWith("&lc=" + Locale.getDefault()));
    }
}
