/*
 * Records price-tag barcode scans for a selected checkout and lets the user export or delete the
 * resulting CSV files. A scan starts from the scan button through the ZXing IntentIntegrator;
 * onActivityResult checks the scanned text, appends a timestamped line to the private file of the
 * current checkout via writeCSV, and shows the number and price. The spinner sets checkoutNumber,
 * which picks the file name in writeCSV, chooseExportFile and exportFile. Export runs in two
 * steps: chooseExportFile opens a document picker, and the launcher registered in onCreate passes
 * the chosen URI to exportFile, which copies the file there.
 */
package de.galtavik.basar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Accepted scan format: optional spaces, one to three digits, an optional single a, b or c in
     * either case, optional spaces, a semicolon, then a price with an optional dot or comma
     * decimal separator, e.g. "12a ;3.50" or "7;5".
     */
    private static final String REGEX = "\\s*\\d{1,3}[aAbBcC]{0,1}\\s*;[0-9]*[,\\.]?[0-9]+";
    private static final String REGEX_FLOATING = "[0-9]*[,\\.]?[0-9]+";
    private static final String CHECKOUT = "Kasse";
    private static final String CSV = ".csv";
    private static final Boolean VERSION_FOR_BOOKS = false;
    private static final String MESSAGE_TEXT_KEY = "MESSAGE_TEXT";
    /**
     * Starts at 1 and is changed only by onItemSelected; it forms file names such as "Kasse1.csv".
     */
    private Integer checkoutNumber = 1;
    private BeepHelper beepHelper;

    Button scanBtn, buttonExport, buttonDelete;
    Spinner checkouts;
    ActivityResultLauncher<Intent> exportActivityLauncher;
    /**
     * Preference key that makes the welcome dialog appear only on the first start.
     */
    final String welcomeScreenShownPref = "welcomeScreenShown";
    SharedPreferences mPrefs;
    TextView messageText;
    String message ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        scanBtn = findViewById(R.id.scanBtn);
        buttonExport = findViewById(R.id.buttonExport);
        buttonDelete = findViewById(R.id.buttonDelete);
        messageText = findViewById(R.id.textContent);
        messageText.setTextSize(30);
        // Only the message text comes back after recreation; its red or black color is not saved.
        if(savedInstanceState != null){
            message = savedInstanceState.getString(MESSAGE_TEXT_KEY);
            messageText.setText(message);
        }


        scanBtn.setOnClickListener(this);
        buttonExport.setOnClickListener(view -> chooseExportFile());
        buttonDelete.setOnClickListener(view -> deleteFiles());

        checkouts = findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.checkout_values, android.R.layout.simple_spinner_dropdown_item);
        checkouts.setAdapter(adapter);
        checkouts.setOnItemSelectedListener(this);

        // The launcher has to be registered here in onCreate; chooseExportFile only launches it
        // later.
        exportActivityLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {

                            // Every link of the result chain is checked, so a cancelled picker
                            // leads to the toast and not to exportFile.
                            if (result != null && result.getData() != null && result.getData().getData() !=null && result.getData().getData().getPath() != null) {
                                Uri uri = result.getData().getData();
                                exportFile(uri);
                            } else
                            {
                                Toast.makeText(getApplicationContext(), "no result given", Toast.LENGTH_LONG).show();
                            }
                        });

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET},
                0);

        beepHelper = new BeepHelper();
        showWelcomeScreen();
    }

    private void showWelcomeScreen(){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean welcomeScreenShown = mPrefs.getBoolean(welcomeScreenShownPref, false);

        if (!welcomeScreenShown) {

            String welcomeTitle = "Herzlich Willkommen";
            String welcomeText = "Dies ist die Scan-App des Beispielvereins Musterstadt.";

            // Display dialog
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(welcomeTitle)
                    .setMessage(welcomeText)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    })
                    .show();
            // The flag is stored as soon as the dialog is shown, not when it is dismissed, so
            // closing it any other way still counts as shown; commit writes synchronously.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(welcomeScreenShownPref, true);
            editor.commit();
        }
    }

    @Override
    public void onClick(View v) {
        //respond to clicks
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.initiateScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A null result means the request code is not the scanner's, so the call goes to the
            // superclass instead.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(intentResult != null) {
                if(intentResult.getContents() == null) {
                    Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                } else {
                    // Trimming first lets surrounding whitespace from the scanner pass the regex
                    // check.
                    message = intentResult.getContents().trim();

                    if (VERSION_FOR_BOOKS || message.matches(REGEX))
                    {
                        // Dots become commas, so "12;3.50" is stored as "12;3,50" and every line
                        // uses a comma as decimal separator.
                        message = message.replace('.',',');
                        // Each stored line is the getToday timestamp, a semicolon and the scan,
                        // e.g. "<timestamp>;12;3,50".
                        writeCSV(getToday() + ";" + message);
                        beepHelper.beep(1);
                        if (VERSION_FOR_BOOKS) {
                            messageText.setText(message);
                        } else {
                            // The regex ensures a semicolon exists here. For "12a ;3,50" the
                            // number is "12a" and the price "3,50", shown as "Nummer: 12a, Preis:
                            // 3,50 €".
                            int c = message.indexOf(";");
                            String buchnummer = message.substring(0, c).trim();
                            String preis = message.substring(c + 1).trim();
                            message = String.format("Nummer: %s, Preis: %s €", buchnummer, preis);
                            messageText.setTextColor(Color.BLACK);
                            messageText.setText(message);
                        }
                    }
                    else
                    {
                        // Rejected scans are not written; they are shown in red with a warning
                        // beep while the scan button blinks.
                        beepHelper.beepWarning();
                        messageText.setTextColor(Color.RED);
                        messageText.setText(message);
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(50); //You can manage the blinking time with this parameter
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        // With REVERSE mode and ten repeats the fade runs eleven times of 50 ms
                        // each, so the button blinks for about half a second.
                        anim.setRepeatCount(10);
                        scanBtn.startAnimation(anim);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
    }


    /**
     * Appends one line to the current checkout's file in app-private storage; MODE_APPEND keeps
     * earlier scans and creates the file on first use. Failures only show a toast.
     */
    private void writeCSV(String text)
    {
        FileOutputStream fos = null;
        String filename = CHECKOUT + checkoutNumber + CSV;

        try {
            fos = openFileOutput(filename, MODE_APPEND);
            // Lines end with CR LF, and getBytes uses the platform default charset.
            text = text + "\r\n";
            fos.write(text.getBytes());
        }
        catch (IOException e) {
            showExceptionToast(e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    showExceptionToast(e);
                }
            }
        }
    }

    /**
     * Copies the current checkout's private CSV to the picked URI. checkoutNumber is read again
     * here, so the file exported is the one for the checkout selected when the picker returns.
     */
    private void exportFile(Uri uri)
    {
        String filename = CHECKOUT + checkoutNumber + CSV;
        File sourceFile = new File(getFilesDir() + "/" + filename);
        InputStream is = null;
        OutputStream os = null;
        try {
            // If taking the persistable permission fails, only a toast is shown and the copy is
            // still tried.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Toast.makeText(getApplicationContext(), "FAILED TO TAKE PERMISSION", Toast.LENGTH_LONG).show();
        }
        // Without any scans for this checkout the source file is absent; FileInputStream then
        // throws, and the exception message is shown as a toast.
        try {
            is = new FileInputStream(sourceFile);
            os = getContentResolver().openOutputStream(uri);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
        catch (IOException e) {
            showExceptionToast(e);
        }
        finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                showExceptionToast(e);
            }
        }
    }

    /**
     * Opens the system picker for a new text document with a suggested name like
     * "Kasse2_<timestamp>.csv"; the chosen URI comes back through exportActivityLauncher.
     */
    private void chooseExportFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");

        String filename = CHECKOUT + checkoutNumber + CSV;
        new Uri.Builder()
                .path(Environment.DIRECTORY_DOWNLOADS + "/" + filename)
                .build();
        String exportFilename = String.format("%s%s_%s%s", CHECKOUT, checkoutNumber, getToday(), CSV);
        if (VERSION_FOR_BOOKS) {
            exportFilename = "Bücher.csv";
        }
        intent.putExtra(Intent.EXTRA_TITLE, exportFilename);
        exportActivityLauncher.launch(intent);
    }

    /**
     * Used both for CSV lines and export names; the pattern gives date, a space, then time to the
     * second, in the device locale.
     */
    private String getToday() {
        String dateFormat = "yyyyMMdd HH:mm:ss";
         SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf.format(new Date());
    }

    private void showExceptionToast(Exception ex)
    {
        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for confirmation first; only the positive button reaches delete, the negative one just
     * closes the dialog.
     */
    private void deleteFiles() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        delete();
                        break;
                }
            }
        };

        new AlertDialog.Builder(this).setMessage("Wirklich alle Dateien dieser App löschen?")
                .setPositiveButton("Ja", dialogClickListener)
                .setNegativeButton("Nein", dialogClickListener)
                .show();
    }

    /**
     * Removes every plain file in the app's files directory, which includes all checkout CSVs,
     * with a toast before and after each file. The closing dialog appears even if an exception
     * stopped the loop.
     */
    private void delete()
    {
        try {
            File dir = getFilesDir();
            for (File f: dir.listFiles())
            {
                if (!f.isDirectory())
                {
                    Toast.makeText(getApplicationContext(), "Lösche nun " + f.getName(), Toast.LENGTH_LONG).show();
                    f.delete();
                    Toast.makeText(getApplicationContext(), f.getName() + " gelöscht", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        new AlertDialog.Builder(this).setMessage("Alle Dateien gelöscht").show();
    }


    /**
     * Maps the spinner label to a checkout number and a color shared by spinner and scan button:
     * "Kasse 1" red, "Kasse 2" light blue, "Kasse 3" yellow. Any other label leaves checkoutNumber
     * unchanged and uses red.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int color = Color.RED;
        switch(checkouts.getItemAtPosition(i).toString()){
            case "Kasse 1" :
                checkoutNumber = 1;
                break;
            case "Kasse 2" :
                checkoutNumber = 2;
                color = Color.rgb(120, 242, 255);
                break;
            case "Kasse 3" :
                checkoutNumber = 3;
                color = Color.rgb(255, 228, 7);
                break;
        }
        checkouts.setBackgroundColor(color);
        scanBtn.setBackgroundColor(color);

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Saves the last shown message so onCreate can put it back after the activity is recreated.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(MESSAGE_TEXT_KEY,message);
        super.onSaveInstanceState(savedInstanceState);
    }
}
