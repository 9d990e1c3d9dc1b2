/*
 * Runs every test once for each audio screen named in screens(). AudioScreenTest supplies the
 * application, the bound AudioService, the list of ringtone requests, and the open and run steps.
 * A test opens the screen, picks an entry from a track row's long-press menu and calls run before
 * checking. Results are read back from Settings.System and the media store, and the stored file is
 * compared with the screen's own asset. setUp starts every test with storage mounted, the storage
 * permission granted and writing system settings allowed. Each test withdraws one of these to
 * reach a permission step or a refusal.
 */
package com.velrovan.nikitalagurohani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from each audio screen's track menu:
 * the permission steps, the refusals the screen makes, and SetRingtoneService's result read back
 * from the system setting and the media store.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The parameter is the screen's name, which also names its asset folder, read in
        // assertDefaultSound as name plus /track_01.wav.
        return Arrays.asList(new Object[][] {{"Audio333706"}, {"Audio333709"}});
    }

    /**
     * Prefix of SetRingtoneService's actions and extras; its broadcasts seen here end in
     * RINGTONE_SET or ERROR.
     */
    static final String SERVICE = "com.velrovan.nikitalagurohani.SetRingtoneService.";
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final String name;
    private final AudioScreenTest screens;
    Application app;
    ContentResolver resolver;
    AudioService service;
    List<Intent> ringtoneRequests;

    public RingtoneTest(String name) {
        this.name = name;
        screens = new AudioScreenTest(name, 0);
    }

    @Before
    public void setUp() {
        // Delegates to the helper first, then copies its fields so the tests below can use them
        // directly.
        screens.setUp();
        app = screens.app;
        service = screens.service;
        ringtoneRequests = screens.ringtoneRequests;
        resolver = app.getContentResolver();
        // Begins where nothing is missing: storage mounted, storage permission granted and
        // settings writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        allowWriteSettings(true);
    }

    Activity open() throws Exception {
        return screens.open();
    }

    void run() throws Exception {
        screens.run();
    }

    void allowWriteSettings(boolean allowed) {
        // The app-op mode decides whether the app may write system settings; MODE_ERRORED stands
        // for refusal.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The long-press menu of a track row. */
    ContextMenuBuilder menuOf(int row) {
        // The row view fills the menu itself, so its entries are the ones the screen registers for
        // that row. The recycler's first child holds the rows.
        ContextMenuBuilder menu = new ContextMenuBuilder(screens.controller.get());
        ((ViewGroup) ((ViewGroup) screens.controller.get().findViewById(R.id.recycler)).getChildAt(0))
                .getChildAt(row).createContextMenu(menu);
        return menu;
    }

    MenuItem entry(ContextMenuBuilder menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches by displayed title and returns null when the screen left the entry out,
            // which the phone-radio check relies on.
            if (app.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void choose(MenuItem item) throws Exception {
        // Calls the screen's handler directly, as a menu selection would.
        screens.controller.get().onContextItemSelected(item);
        run();
    }

    void choose(int row, int titleId) throws Exception {
        choose(entry(menuOf(row), titleId));
    }

    void confirm() throws Exception {
        // Presses the positive button of the most recent dialog, the one a permission step shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
    }

    String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails with an index error if nothing was broadcast.
        return sent.get(sent.size() - 1).getAction();
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Checks that the setting names a media store sound of the column's kind holding the first track. */
    void assertDefaultSound(String setting, String directory, String column) throws Exception {
        // The setting holds a content URI as text; parsing it gets back the media store row.
        Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
        try (Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH ends with a slash, so the directory Ringtones appears as Ringtones/.
            assertEquals(directory + "/", row.getString(0));
            assertEquals("track_01.wav", row.getString(1));
            // The flag for this sound type must be set to 1.
            assertEquals(1, row.getInt(2));
        }
        // The stored copy must equal the screen's asset byte for byte.
        assertArrayEquals(read(app.getAssets().open(name + "/track_01.wav")), read(resolver.openInputStream(uri)));
    }

    @Test
    public void eachSoundTypeMakesTheTrackTheDefault() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals(SERVICE + "RINGTONE_SET", lastBroadcast());
        assertDefaultSound(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertDefaultSound(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertDefaultSound(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);

        // setting the same track again reuses its media store entry
        String alarm = Settings.System.getString(resolver, Settings.System.ALARM_ALERT);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(alarm, Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        // One media store row per sound type: the repeated alarm choice added none, so three rows
        // remain.
        try (Cursor all = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(3, all.getCount());
        }
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsErrorAndChangesNothing() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Reuses the screen's real request so its other extras stay in place, then swaps in the
        // ringtone type and an item with no file behind it.
        Intent request = ringtoneRequests.get(0);
        String alarm = Settings.System.getString(resolver, Settings.System.ALARM_ALERT);
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE);
        request.putExtra(SERVICE + "AUDIO_ITEM", missing);
        request.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The service runs directly, not through the screen.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        assertEquals(SERVICE + "ERROR", lastBroadcast());
        // The ringtone was never set in this test, so it stays null, and the alarm from the
        // earlier choice is untouched.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals(alarm, Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        try (Cursor all = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only the row from the earlier alarm choice exists; the failed request added none.
            assertEquals(1, all.getCount());
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageComesFirst() throws Exception {
        allowWriteSettings(false);
        Activity screen = open();
        choose(0, R.string.audio_context_menu_notification_sound);
        // Without the grant, the screen first explains in a dialog instead of sending a request.
        assertEquals(app.getString(R.string.write_settings_permission_request), latestDialogMessage());
        confirm();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The settings page opens for this package only, through a package: data URI.
        assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
        // Nothing reaches the service while the grant is missing.
        assertTrue(ringtoneRequests.isEmpty());

        // granted on the settings page: the choice is carried out on return
        allowWriteSettings(true);
        // RESULT_OK after the grant lets the screen carry out the choice it kept.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        run();
        assertEquals(1, ringtoneRequests.size());
        assertDefaultSound(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // refused: the choice is dropped, and a later grant does not bring it back
        allowWriteSettings(false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        confirm();
        page = shadowOf(screen).getNextStartedActivityForResult();
        // RESULT_CANCELED drops the pending choice.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        run();
        allowWriteSettings(true);
        // A second result for the same page after a grant finds no pending choice, so the count
        // stays at 1.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        run();
        assertEquals(1, ringtoneRequests.size());
    }

    @Test
    public void withoutStoragePermissionTheRequestComesFirst() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        Activity screen = open();
        choose(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Only the storage permission is requested.
        assertArrayEquals(new String[] {STORAGE}, asked.requestedPermissions);
        assertTrue(ringtoneRequests.isEmpty());
        shadowOf(app).grantPermissions(STORAGE);
        // Granting and answering the request carries out the alarm choice.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertDefaultSound(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);

        // where Android asks for a rationale, the dialog comes before the request; a refusal drops the choice
        shadowOf(app).denyPermissions(STORAGE);
        // When a rationale is wanted, the explanation dialog comes before the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.file_save_permission_request), latestDialogMessage());
        confirm();
        asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        run();
        // The denial dropped the choice: still only the earlier alarm request, and no notification
        // sound.
        assertEquals(1, ringtoneRequests.size());
        assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneRadioAreRefused() throws Exception {
        open();
        int stream = 0;
        // Finds the first live-stream row; the list must contain one, or getItem runs past the
        // end.
        while (!service.getPlaylist().getItem(stream).type.isLiveStream()) {
            stream++;
        }
        choose(stream, R.string.audio_context_menu_notification_sound);
        // The toast names the refused sound type through a format argument.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, the choice is refused with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // without a phone radio the menu drops the ringtone entry, and a ringtone chosen anyway is refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Captured while the phone type is still the default, so the entry exists to be chosen
        // later.
        MenuItem ringtone = entry(menuOf(0), R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) screens.controller.get().getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Once the phone type is none, a rebuilt menu has no ringtone entry.
        assertNull(entry(menuOf(0), R.string.audio_context_menu_ringtone));
        choose(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneRequests.isEmpty());
        // No SetRingtoneService broadcast at all: every refusal in this test stopped before the
        // service.
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getAction().startsWith(SERVICE)));
    }
}
