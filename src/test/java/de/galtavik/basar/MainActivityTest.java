/*
 * Drives MainActivity under Robolectric and checks what the user sees and what ends up in the
 * per-checkout CSV files. Most tests scan through the scanner helper, which clicks the scan button
 * and answers the activity's recorded start-for-result. They then inspect the files, tones, toasts
 * and dialogs that Robolectric records. setUp pins the default time zone so every written stamp
 * falls in hour 15 or 16, which STAMP matches, and tearDown restores the zone.
 */
package de.galtavik.basar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A row as scanned at 15:xx (or 16:00 when the hour turns during the test). */
    private static final String STAMP = "\\d{8} 1[56]:\\d\\d:\\d\\d";

    /**
     * Saved before setUp changes the JVM-wide default, so tearDown can restore it and the shifted
     * zone does not leak into later tests.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A zone in which it is now 15:xx, so a 12-hour stamp would show 03.
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset is 15 minus the UTC hour: at 09 UTC this formats as GMT+06:00, at 20 UTC as
        // GMT-05:00, because %+03d always prints a sign and pads to two digits. It is set before
        // the activity is built.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utcHour)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Robolectric keeps the most recently shown dialog; the cast holds only while the activity
     * builds its dialogs with the appcompat AlertDialog.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idleMainLooper();
    }

    /**
     * Each call consumes the next recorded start-for-result and answers it with RESULT_OK and the
     * text in the SCAN_RESULT extra. The request is returned so a test can check which component
     * was targeted.
     */
    private IntentForResult scanner(String text) {
        click(R.id.scanBtn);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return started;
    }

    private File csv(int checkout) {
        return new File(activity.getFilesDir(), "Kasse" + checkout + ".csv");
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private TextView message() {
        return activity.findViewById(R.id.textContent);
    }

    @Test
    public void startShowsMainScreenPermissionsAndWelcomeOnce() {
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("Kasse 1", spinner.getSelectedItem());
        assertEquals(3, spinner.getCount());
        assertNotNull(activity.findViewById(R.id.buttonExport));
        assertNotNull(activity.findViewById(R.id.buttonDelete));
        // Both storage permissions must be in the last request, in any order and possibly
        // alongside others.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));

        AlertDialog welcome = latestDialog();
        assertTrue(welcome.isShowing());
        assertEquals("Herzlich Willkommen", dialogText(welcome, androidx.appcompat.R.id.alertTitle));
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertFalse(welcome.isShowing());

        // A second activity started in the same test must not show the welcome again, so the count
        // of shown dialogs stays at the one from the first start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void validScanAppendsRowBeepsAndShowsNumberAndPrice() throws Exception {
        IntentForResult started = scanner("12b;3.50");
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.getComponent().getClassName());
        // Surrounding spaces are dropped and the dot in the price is written as a comma, giving
        // the row 7;,5 in the file and ,5 in the message.
        scanner(" 7;.5 ");

        // The file content is passed as the failure message, so a failed match prints what was
        // actually written.
        assertTrue(read(csv(1)), read(csv(1)).matches(STAMP + ";12b;3,50\r\n" + STAMP + ";7;,5\r\n"));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(android.media.ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("Nummer: 7, Preis: ,5 €", message().getText().toString());
        assertEquals(Color.BLACK, message().getCurrentTextColor());
    }

    @Test
    public void invalidScanWarnsShowsRedAndWritesNothing() {
        scanner("1234;2");

        // A refused scan plays a tone type other than the beep that an accepted scan plays.
        assertEquals(93, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("1234;2", message().getText().toString());
        assertEquals(Color.RED, message().getCurrentTextColor());
        // The scan button gets an animation, and no file is created at all, not even an empty one.
        assertNotNull(activity.findViewById(R.id.scanBtn).getAnimation());
        assertFalse(csv(1).exists());
    }

    @Test
    public void labelRule() throws Exception {
        // Refused forms: four digits, an empty price, a letter other than the accepted one, and a
        // price ending in a comma.
        for (String refused : new String[] {"1234;2", "12;", "12d;3", "12;3,"}) {
            scanner(refused);
            assertEquals(refused, Color.RED, message().getCurrentTextColor());
        }
        // Each accepted label follows a refused one, so its black also shows the colour reset.
        for (String accepted : new String[] {"12b;3,50", "7;.5", "12B ;3"}) {
            scanner("1234;2");
            scanner(accepted);
            assertEquals(accepted, Color.BLACK, message().getCurrentTextColor());
        }
        // Only the three accepted labels are written. split drops the empty string after the last
        // CRLF, so three rows give a length of 3.
        assertEquals(3, read(csv(1)).split("\r\n").length);
    }

    @Test
    public void cancelledScanToastsCancelled() {
        click(R.id.scanBtn);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result carries no intent data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerChoosesCheckoutAndColours() throws Exception {
        Spinner spinner = activity.findViewById(R.id.spinner);
        int[] colours = {Color.RED, Color.rgb(120, 242, 255), Color.rgb(255, 228, 7)};
        // Position n writes to Kasse(n+1).csv and colours both the scan button and the spinner
        // with colours[n]. The order 1, 2, 0 ends back on the default checkout.
        for (int position : new int[] {1, 2, 0}) {
            spinner.setSelection(position);
            idleMainLooper();
            scanner("5;1");
            assertTrue(csv(position + 1).exists());
            assertEquals(colours[position], ((ColorDrawable) activity.findViewById(R.id.scanBtn).getBackground()).getColor());
            assertEquals(colours[position], ((ColorDrawable) spinner.getBackground()).getColor());
        }
        // Kasse2.csv holds only the scan made while position 1 was selected, so later selections
        // did not write into it.
        assertEquals(1, read(csv(2)).split("\r\n").length);
    }

    @Test
    public void exportCopiesCheckoutCsvToPickedDocument() throws Exception {
        scanner("12b;3.50");
        click(R.id.buttonExport);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/*", picker.getType());
        // The suggested name joins the checkout file name and a stamp in the same format as the
        // rows.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE), picker.getStringExtra(Intent.EXTRA_TITLE).matches("Kasse1_" + STAMP + "\\.csv"));

        File document = new File(activity.getCacheDir(), "export.csv");
        // Returning a file Uri lets the test read back what the activity copied into the picked
        // document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        idleMainLooper();
        assertEquals(read(csv(1)), read(document));
    }

    @Test
    public void exportCancelledOrWithoutCsvToasts() {
        click(R.id.buttonExport);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idleMainLooper();
        // Cancelling the picker yields exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("no result given", ShadowToast.getTextOfLatestToast());

        click(R.id.buttonExport);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File document = new File(activity.getCacheDir(), "export.csv");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        idleMainLooper();
        // No scan happened in this test, so Kasse1.csv is absent and the toast names that file.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Kasse1.csv"));
    }

    @Test
    public void deleteAsksAndDeletesOnlyOnJa() throws Exception {
        scanner("1;1");
        // An unrelated file shows whether deletion covers every file in the files dir, not only
        // the checkout CSVs.
        assertTrue(new File(activity.getFilesDir(), "other.txt").createNewFile());

        click(R.id.buttonDelete);
        AlertDialog question = latestDialog();
        assertEquals("Wirklich alle Dateien dieser App löschen?", dialogText(question, android.R.id.message));
        // Declining must leave the files untouched.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertTrue(csv(1).exists());

        click(R.id.buttonDelete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertFalse(csv(1).exists());
        // After confirming, nothing is left in the files dir, including other.txt.
        assertEquals(0, activity.getFilesDir().listFiles().length);
        assertTrue(ShadowToast.showedToast("Kasse1.csv gelöscht"));
        assertEquals("Alle Dateien gelöscht", dialogText(latestDialog(), android.R.id.message));
    }

    @Test
    public void rotationRestoresMessageEachTime() {
        scanner("12b;3.50");
        // A second recreation checks that the message also survives a restore that itself came
        // from restored state, not only the first one.
        controller.recreate();
        controller.recreate();

        assertEquals("Nummer: 12b, Preis: 3,50 €", ((TextView) controller.get().findViewById(R.id.textContent)).getText().toString());
    }
}
