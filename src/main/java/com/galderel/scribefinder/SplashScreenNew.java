/*
 * Runs the splash screen and decides where the user goes next. A logged-in user with a known saved
 * account type is forwarded by a background timer, and a logged-out user is shown login and
 * register buttons instead. Alongside this, three remote reads run: a Remote Config version fetch
 * that feeds checkForUpdate, a one-time read of a status flag that can block the app with a
 * closing dialog, and, for logged-in users only, a copy of the States list into StatesViewModel.
 * The loginStatus field is shared between them: either blocking dialog clears it, and the timer
 * thread then stays on this screen.
 */
package com.galderel.scribefinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galderel.scribefinder.needy.NeedyMainPageNew;
import com.galderel.scribefinder.room.entity.StatesEntity;
import com.galderel.scribefinder.room.viewModel.StatesViewModel;
import com.galderel.scribefinder.volunteer.VolunteerMainPage;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class SplashScreenNew extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous status listener can build its dialog with it.
     */
    private Context mContext;
    private LinearLayout madeInIndiaLayout;
    /**
     * Starts as the saved logStatus preference; either blocking dialog sets it to false, which
     * cancels the timer's forward.
     */
    private boolean loginStatus;
    private static final String TAG = SplashScreenNew.class.getSimpleName();
    /**
     * Set only when loginStatus is true and the saved accType is "Needy" or "Volunteer"; the timer
     * thread starts it.
     */
    private Intent destPage;
    /**
     * Armed by a first back press and cleared again by a Handler task 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Kept so the timer thread can block on it with Tasks.await before forwarding.
     */
    private Task<Void> versionFetch;
    /**
     * Kept so that checkForUpdate, which runs on every onPostResume, does not open a second dialog
     * while one is showing.
     */
    private AlertDialog updateDialog;
    private FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    private static final String VERSION_CODE_KEY = "latest_app_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_new);
        mContext = this;

        madeInIndiaLayout = findViewById(R.id.made_in_india_layout);


        // Becomes the installed versionCode, or -1 if looking up this app's own package fails.
        int version;

        HashMap<String, Object> defaults = new HashMap<>();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = -1;
        }
        // The installed version is the default, so a device whose fetch was never activated reads
        // the same number in checkForUpdate and sees no mismatch.
        defaults.put(VERSION_CODE_KEY, version);
        firebaseRemoteConfig.setDefaults(defaults);


        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);


        // Uses the default cache expiration. On success the values are activated before
        // checkForUpdate reads them. A failure only shows a toast and the app continues. The
        // listener is dropped once this screen stops, and the splash timer waits for this fetch.
        versionFetch = firebaseRemoteConfig.fetch()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        firebaseRemoteConfig.activateFetched();
                        Log.d(TAG, "Fetched value: " + firebaseRemoteConfig.getString(VERSION_CODE_KEY));
                        checkForUpdate();
                    } else {
                        Toast.makeText(SplashScreenNew.this, "Something went wrong please try again", Toast.LENGTH_SHORT).show();
                    }
                });

        // Reads the status node once. Only the exact value "no" blocks the app; any other value, a
        // missing node or a cancelled read lets it go on.
        DatabaseReference dbStatus = FirebaseDatabase.getInstance().getReference().child(getString(R.string.database_scribefinder_status_reference));
        dbStatus.child("status").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.getValue().toString().equals("no")) {
                        FirebaseDatabase.getInstance().getReference().child(getString(R.string.database_scribefinder_status_reference)).child("message").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The dialog text is the "message" child. The dialog cannot be
                                // dismissed; its only button closes the app. On API 21+,
                                // finishAndRemoveTask also drops the task from recents. The splash
                                // timer no longer forwards a logged-in user past it.
                                loginStatus = false;
                                new AlertDialog.Builder(mContext)
                                        .setMessage(dataSnapshot.exists() ? dataSnapshot.getValue().toString() : null)
                                        .setIcon(R.drawable.ic_action_warning)
                                        .setNegativeButton("Close The App", (dialog, which) -> {
                                            dialog.cancel();
                                            finish();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                finishAndRemoveTask();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        ImageView logo = findViewById(R.id.logo);
        TextView appName = findViewById(R.id.appName);
        appName.setText(R.string.app_name);
        Button btnLogin = findViewById(R.id.btn_login);
        Button btnRegister = findViewById(R.id.btn_register);
        // Both buttons start hidden and become visible only in the logged-out branch.
        btnLogin.setVisibility(View.INVISIBLE);
        btnRegister.setVisibility(View.INVISIBLE);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        SharedPreferences loginSP = getSharedPreferences("Login", MODE_PRIVATE);
        // logStatus defaults to false, so a first launch with no saved login takes the logged-out
        // branch.
        loginStatus = loginSP.getBoolean("logStatus", false);

        if (loginStatus) {
            // Only logged-in users get the States list copied through the view model.
            loadRequiredData();
            logo.startAnimation(myFadeInAnimation);
            appName.startAnimation(myFadeInAnimation);
            madeInIndiaLayout.startAnimation(myFadeInAnimation);
            String accType = loginSP.getString("accType", null);
            if (accType != null) {
                // A known type picks the home page. Any other value is only logged, and destPage
                // stays unset.
                switch (accType) {
                    case "Needy":
                        destPage = new Intent(this, NeedyMainPageNew.class);
                        break;
                    case "Volunteer":
                        destPage = new Intent(this, VolunteerMainPage.class);
                        break;
                    default:
                        Log.e(TAG, "Account type is null");
                }
            }
        } else {
            // The buttons are shown only here, because the timer thread never forwards a
            // logged-out user.
            btnLogin.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);

            logo.startAnimation(myFadeInAnimation);
            appName.startAnimation(myFadeInAnimation);
            btnLogin.startAnimation(myFadeInAnimation);
            btnRegister.startAnimation(myFadeInAnimation);
            madeInIndiaLayout.startAnimation(myFadeInAnimation);
        }


        // After 2000 ms, and once the version fetch has had its check, a logged-in user is sent to
        // destPage and this screen finishes, unless it was closed or re-created meanwhile. A
        // logged-out user stays here until a button is tapped.
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    // Sleeping first and then awaiting makes the forward happen at the later of
                    // 2000 ms and the end of the fetch. For example, a fetch ending at 3500 ms
                    // moves the forward to 3500 ms.
                    sleep(2000);
                    try {
                        // A failed fetch surfaces as an ExecutionException, which is only logged,
                        // so the forward still goes ahead.
                        Tasks.await(versionFetch);
                    } catch (ExecutionException e) {
                        Log.e(TAG, "Fetch Failed");
                    }
                    // startActivity and finish run on the UI thread, and loginStatus is read at
                    // that moment, so a blocking dialog already shown cancels the forward.
                    runOnUiThread(() -> {
                        if (loginStatus && !isFinishing() && !isDestroyed()) {
                            startActivity(destPage);
                            finish();
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupt during the sleep or the await skips the forward entirely.
                    e.printStackTrace();
                }
            }
        };
        timerThread.start();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs the version check again each time the screen returns to the foreground, and also
        // once just after onCreate.
        checkForUpdate();
    }

    /**
     * Opens Login and closes this screen; on API 21+ the task is also removed from recents.
     */
    public void onLoginButtonCLicked(View v) {
        startActivity(new Intent(this, Login.class));
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }


    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first closes the screen and, on API 21+, its task.
        if (doubleBackToExitPressedOnce) {
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }

            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit.", Toast.LENGTH_SHORT).show();

        // The Handler is bound to the calling main thread. After 2000 ms, the next press counts as
        // a first press again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    public void onRegisterButtonClicked(View v) {
        // Starts Intro with the extra flow set to "register" and closes this screen. Unlike the
        // login path, the task is kept.
        startActivity(new Intent(this, Intro.class).putExtra("flow", "register"));
        finish();
    }

    private void loadRequiredData() {
        // Builds an activity-scoped StatesViewModel through the AndroidViewModelFactory, so it
        // receives the Application.
        StatesViewModel statesViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication()))
                .get(StatesViewModel.class);
        // Reads the whole States node once and hands each child, mapped to StatesEntity, to the
        // view model's insert. A cancelled read inserts nothing.
        FirebaseDatabase.getInstance().getReference().child("States").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    statesViewModel.insert(postSnapshot.getValue(StatesEntity.class));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Compares the active remote latest_app_version with the installed versionCode. On a mismatch,
     * it blocks the app with a dialog that cannot be dismissed. The fetch started here activates
     * its result only when it completes, so it affects a later call, not this comparison. The
     * method is called from the first fetch's success handler and from onPostResume.
     */
    private void checkForUpdate() {

        // Fetch with a cache expiration of 0 so cached values are not reused
        firebaseRemoteConfig.fetch(0)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.e(TAG, "Fetch Succeeded");
                            firebaseRemoteConfig.activateFetched();
                        } else {
                            Log.e(TAG, "Fetch Failed");
                        }
                    }
                });

        // getDouble followed by the int cast truncates: a remote 12 and a remote 12.9 both give
        // 12. The value comes from the config that is active now.
        int remoteAppVersion = (int) this.firebaseRemoteConfig.getDouble("latest_app_version");

        firebaseRemoteConfig.fetch(0);

        // Same lookup as in onCreate, giving -1 if the package is not found.
        int currentAppVersion;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentAppVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            currentAppVersion = -1;
        }
        // Any mismatch shows the dialog, including a remote number lower than the installed one,
        // unless it is up already. While it is up, the splash timer does not forward a logged-in user.
        if (remoteAppVersion != currentAppVersion && (updateDialog == null || !updateDialog.isShowing())) {
        loginStatus = false;

        updateDialog = new AlertDialog.Builder(this)
                .setTitle("New version of app available !!")
                .setMessage("A new version of Scribe Finder is available to update, please click on UPDATE NOW button to update\n\nNOTE: You are not allowed to use app until you update to the latest version." )
                .setIcon(R.drawable.ic_action_warning)
                .setPositiveButton("Update Now", (dialog, which) -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.galderel.scribefinder"));
                        // For a logged-in user, the saved uid, email, password and accType are
                        // removed and logStatus is set to false. This screen is then finished,
                        // Login is started, and only after that is the store page opened, so the
                        // next launch goes through login.
                        SharedPreferences loginSP = getSharedPreferences("Login", MODE_PRIVATE);
                        if (loginSP.getBoolean("logStatus", false)) {
                            SharedPreferences.Editor editor = loginSP.edit();
                            editor.remove("uid");
                            editor.remove("email");
                            editor.remove("password");
                            editor.remove("accType");
                            editor.putBoolean("logStatus", false);
                            editor.apply();
                            finish();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask();
                            }
                            startActivity(new Intent(this, Login.class));
                        }
                        startActivity(i);
                    } catch (Exception e) {
                        // Any exception here, such as no app being able to handle the view intent,
                        // ends in this toast.
                        Toast.makeText(getApplicationContext(), "Unable to connect, try again..", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                })
                .setNegativeButton("Close The App", (dialog, which) -> {
                    // Closes the screen, and on API 21+ removes its task, without changing the
                    // saved login.
                    dialog.cancel();
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                })
                .setCancelable(false)
                .show();
        }
    }
}
