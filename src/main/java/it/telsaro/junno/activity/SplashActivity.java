/*
 * Shows a full-screen splash for at least two seconds and, on Android 6+, makes sure fine location
 * is granted before routing on. It goes to SelectLocationActivity on a first run ("firstRun" true
 * or missing) and to FirstLevelActivity otherwise. Control runs from onCreate, after one second,
 * to askForLocationPermission. From there it goes either through an explaining dialog to the
 * system request, answered in onRequestPermissionsResult, or straight to SplashTask, whose result
 * reaches nextActivity. mWaitingHandler carries both delayed steps, which onDestroy clears.
 * onCreate also logs a Base64 SHA digest of each signing signature.
 */
package it.telsaro.junno.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import it.telsaro.junno.R;
import it.telsaro.junno.core.Utility;

import java.security.MessageDigest;

public class SplashActivity extends Activity {

    Handler mWaitingHandler = new Handler();
    /**
     * Minimum time in milliseconds between mSplashtime and leaving the splash.
     */
    long mMinSplashTime = 2000;
    /**
     * Set in onCreate; nextActivity measures elapsed time from it.
     */
    long mSplashtime;
    Context mContext;

    private static int ACCOUNT_REQUEST_CODE = 100;
    private static int POSITION_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        mContext = this;
        mSplashtime = System.currentTimeMillis();

        try {
            // The package is looked up by a fixed name. Any failure here, including a name that is
            // not installed, is only logged and the splash goes on.
            PackageInfo info = getPackageManager().getPackageInfo("it.telsaro.junno", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest for each signature, so each logged hash covers exactly one
                // signature.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Utility.log("KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.log("KeyHash: " + e.getMessage());
        }

        // The permission step starts one second after creation.
        mWaitingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                askForLocationPermission();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // A splash closed early (back) neither asks for the position nor opens the next screen.
        mWaitingHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void askForLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The explaining dialog comes first, and the system request is made on dismiss. The
            // empty OK handler still closes the dialog, so the request fires however the dialog
            // closes.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_missing_title)
                        .setMessage(R.string.permission_missing_position_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, POSITION_REQUEST_CODE);
                            }
                        })
                        .setIcon(R.drawable.ic_launcher)
                        .show();
            } else {
                new SplashTask().execute();
            }
        }
        else {
            // Below Android 6 the permission is granted at install time, so routing starts at
            // once.
            new SplashTask().execute();
        }

    }

    private void nextActivity(final boolean firstRun) {
        long waitingTime = 0;
        // Pads the remaining time: if routing is ready 1300 ms after onCreate, waitingTime is 2000
        // - 1300 = 700; at 2500 ms it stays 0 and the next screen opens immediately.
        if ((System.currentTimeMillis() - mSplashtime) < mMinSplashTime) {
            waitingTime = mMinSplashTime - (System.currentTimeMillis() - mSplashtime);
        }

        mWaitingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // SelectLocationActivity clears firstRun when the user picks an entry, so this
                // choice flips after that.
                Class classToStart = firstRun ? SelectLocationActivity.class : FirstLevelActivity.class;

                Intent transIntent = new Intent(SplashActivity.this, classToStart);
                startActivity(transIntent);
                finish();
            }
        },waitingTime);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the position request is handled; other request codes are ignored.
        if (requestCode == POSITION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int permIdx = 0; permIdx < permissions.length; permIdx++) {
                // A denied permission shows a dialog whose dismissal finishes the splash, so the
                // app closes without routing on.
                if (grantResults[permIdx] == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.permission_missing_title)
                                .setMessage(R.string.push_disabled_position)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .setIcon(R.drawable.ic_launcher)
                                .show();
                        }
                    }
            }

            // With empty arrays the loop never runs and allGranted stays true, so routing goes
            // ahead.
            if (allGranted) {
                new SplashTask().execute();
            }
        }
    }

    private class LinkMeToMerchantTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set on the worker thread and read in onPostExecute on the main thread; it chooses which
         * toast is shown.
         */
        boolean linked = true;

        public LinkMeToMerchantTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = true;

            linked = Utility.linkMeToMerchantForMerchantWithId("l9ELU2W2Hv");

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                if (linked)
                    Toast.makeText(mContext, "Sei stato associato", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mContext, "NON sei stato associato", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(mContext, "Errori durante link", Toast.LENGTH_LONG).show();
            }

            // Routing continues whatever the linking outcome was.
            new SplashTask().execute();
        }
    }

    private class SplashTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Defaults to true and is replaced by the stored value in doInBackground before
         * onPostExecute reads it.
         */
        boolean firstRun = true;

        public SplashTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = true;

            SharedPreferences myPrefs = mContext.getSharedPreferences("userPreferences", MODE_MULTI_PROCESS);
            // A missing key counts as a first run, so a fresh install goes to
            // SelectLocationActivity.
            firstRun = myPrefs.getBoolean("firstRun", true);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                nextActivity(firstRun);
            }
            else {
                // The false branch ends the splash with a toast instead of routing.
                Toast.makeText(mContext, "Impossible to start the application", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
