/*
 * Lists scribe requests from Firebase Realtime Database in a RecyclerView, choosing the query by
 * how the screen was opened and who is logged in. With the isNearBy extra set, it asks for fine
 * location, reverse-geocodes the device position to a postal code and loads requests with that
 * pinCode. Otherwise a volunteer gets requests matching the pincode in their volunteer record, and
 * any other account gets requests whose needyId is their own user ID. Every path ends in
 * setValuesToRequests, which appends results to needyRequestList, sorts them by updatedAt with the
 * newest first and refreshes the adapter. Once permission is granted, onRequestPermissionsResult
 * loops back into showNearByRequests.
 */
package com.galderel.scribefinder.volunteer;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.GPSTrackerNew;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.adapters.NeedyRequestsAdapter;
import com.galderel.scribefinder.models.NeedyRequestModal;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NeedyRequestActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = NeedyRequestActivity.class.getSimpleName();
    DatabaseReference databaseReference;
    FirebaseDatabase firebaseDatabase;
    private TextView tvNoRequests;
    private Button nearByRequests;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private NeedyRequestsAdapter needyRequestsAdapter;
    /**
     * This list is given to the adapter at creation and later filled in place, followed by
     * notifyDataSetChanged. The field is never assigned a new list.
     */
    private List<NeedyRequestModal> needyRequestList = new ArrayList<NeedyRequestModal>();
    /**
     * Read from the launching intent's extras. Bundle.getBoolean returns false when the key is
     * absent, which selects the account-based path.
     */
    private Boolean isNearBy;
    private String currentUserId, accountType, currentUserName;
    /**
     * Today's midnight in milliseconds, recomputed inside the result loop. Volunteers never see
     * requests dated before it.
     */
    private long currentDateTimeStamp;
    private Context mContext;
    private TextView toolbarScribeName;
    private Boolean locationPermissionGranted = false;
    VolunteerData volunteerData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_needy_request);
        mContext = this;

        // Missing keys read as empty strings, so a user with no stored accType takes the
        // non-volunteer path.
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        currentUserName = sharedPreferences.getString("name", "");
        currentUserId = sharedPreferences.getString("uid", "");
        accountType = sharedPreferences.getString("accType", "");


        databaseReference = FirebaseDatabase.getInstance().getReference();

        tvNoRequests = findViewById(R.id.tvNoRequests);
        recyclerView = findViewById(R.id.recycler_view);
        nearByRequests = findViewById(R.id.nearByRequests);
        nearByRequests.setOnClickListener(this);
        toolbarScribeName=findViewById(R.id.toolbarScribeName);
        progressBar = findViewById(R.id.needyRequestProgressBar);



        Bundle bundle = getIntent().getExtras();
        isNearBy = bundle.getBoolean("isNearBy");


        needyRequestsAdapter = new NeedyRequestsAdapter(needyRequestList, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(needyRequestsAdapter);

        nearByRequests.setVisibility(View.GONE);

        if (isNearBy) {
             // When access is not yet granted, checkLocationPermission starts the system prompt
             // and returns false, so this call does nothing. The grant then arrives in
             // onRequestPermissionsResult, which calls showNearByRequests(true).
             locationPermissionGranted = checkLocationPermission();
            showNearByRequests(locationPermissionGranted);
        } else {
            prepareNeedyRequestData();
        }


    }

    /**
     * Volunteers first read their own record under the volunteer node to get its pincode, then
     * query requests by pinCode. Other accounts query by needyId with their user ID directly. If
     * the volunteer record is absent or has no value, no request query is made.
     */
    private void prepareNeedyRequestData() {
        if (accountType.equals("Volunteer")) {
            databaseReference.child(getString(R.string.database_volunteer_parent_reference)).child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        volunteerData = dataSnapshot.getValue(VolunteerData.class);
                        if (volunteerData != null) {
                            String pinCode = volunteerData.getPincode();
                            setValuesToRequests("pinCode", pinCode);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // The error is only logged; the list and the progress bar are left as they
                    // are.
                    Log.e(TAG, "The read failed: " + databaseError.getCode());
                }
            });
        } else {
            toolbarScribeName.setText("My Scribe Requests");
            nearByRequests.setVisibility(View.GONE);
            setValuesToRequests("needyId", currentUserId);
        }
    }

    /**
     * Returns true only if ACCESS_FINE_LOCATION is already granted. Otherwise it starts the system
     * prompt with request code 99 and returns false, and the user's answer comes back through
     * onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // 99 is the code passed to every requestPermissions call in this class; results with any
        // other code are ignored.
        if (requestCode == 99) {
            // Request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    showNearByRequests(true);
                }
            } else {
                // Permission request was denied.
                boolean neverAskAgain = PermissionUtils.neverAskAgainSelected(this, Manifest.permission.ACCESS_FINE_LOCATION);
                // If the system will not prompt again, the dialog opens this app's details page in
                // system settings. Otherwise its button reissues the same request, whose answer
                // returns to this method. Both dialogs are non-cancelable, so the user must press
                // their single button.
                if (neverAskAgain) {
                    new AlertDialog.Builder(this)
                            .setTitle("Location permission required")
                            .setMessage("To enable, go to Settings and turn on Location permission.")
                            .setPositiveButton("open settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null)));
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } else {
                    // Explain the need for the permission and let the user request it again.
                    new AlertDialog.Builder(this)
                            .setTitle("Location permission required")
                            .setMessage("Location permission is needed to show the list of requests near you.")
                            .setPositiveButton("Request again", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(NeedyRequestActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            99);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Runs one read of the needy-requests node for the children whose key_reference field equals
     * value. Matches are appended to needyRequestList without clearing it first, so a caller that
     * wants only fresh rows clears the list beforehand.
     */
    private void setValuesToRequests(final String key_reference, String value) {
        databaseReference.child(getString(R.string.database_needy_requests_parent_reference)).orderByChild(key_reference).equalTo(value).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.e("datasnapShot::", String.valueOf(snapshot));
                if (snapshot.exists()) {
                    // The progress bar is hidden once per child, so it is hidden whenever at least
                    // one child came back.
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        progressBar.setVisibility(View.GONE);
                        NeedyRequestModal request = ds.getValue(NeedyRequestModal.class);
                        if (request != null) {

                            // Formatting today as dd/MM/yyyy and parsing it back drops the time of
                            // day. For example, 14:30 becomes 00:00 of the same day in the device
                            // time zone, so a request dated exactly at today's midnight still
                            // passes the >= check below.
                            String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date mDate = null;
                            try {
                                mDate = sdf.parse(currentDate);
                                currentDateTimeStamp = mDate.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }



                            if (accountType.equals("Volunteer")) {
                                // getDate() must hold epoch milliseconds as digits; Long.parseLong
                                // throws NumberFormatException on anything else.
                                long date = Long.parseLong(request.getDate());

                                if (date >= currentDateTimeStamp) {
                                    needyRequestList.add(request);
                                }
                            } else {
                                // Non-volunteers see all their own requests, whatever the date.
                                needyRequestList.add(request);
                            }
                        }
                    }
                    // This is also reached when children existed but none passed the filter, for
                    // example when every matching request is dated before today for a volunteer.
                    if (needyRequestList.size() == 0) {
                        tvNoRequests.setVisibility(View.VISIBLE);
                    }

                    // o2 is compared with o1, which reverses the natural order, so the most
                    // recently updated request is listed first.
                    Collections.sort(needyRequestList, new Comparator<NeedyRequestModal>() {
                        @Override
                        public int compare(NeedyRequestModal o1, NeedyRequestModal o2) {
                            return o2.getUpdatedAt().compareTo(o1.getUpdatedAt());
                        }
                    });


                    needyRequestsAdapter.notifyDataSetChanged();
                } else {
                    // No child matched the query at all.
                    progressBar.setVisibility(View.GONE);
                    tvNoRequests.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Could not load requests", Toast.LENGTH_SHORT).show();
            }
        });
    }



    @Override
    public void onClick(View v) {
        if (v == nearByRequests) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You want see the requests in your current location ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passes true directly, without going through checkLocationPermission.
                    showNearByRequests(true);
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    private void showNearByRequests(boolean locationPermissionGranted) {
        // Without the permission nothing is looked up; a grant calls this again with true.
        if (!locationPermissionGranted) return;
        // If canGetLocation() is false, nothing further happens here: no query is made and no
        // message is shown.
        GPSTrackerNew gpsTrackerNew = new GPSTrackerNew(this);

        // Check if GPS enabled
        if (gpsTrackerNew.canGetLocation()) {

            double latitude = gpsTrackerNew.getLatitude();
            double longitude = gpsTrackerNew.getLongitude();

            Log.e("latitude::", String.valueOf(latitude));
            Log.e("longitude::", String.valueOf(longitude));

            // Uses the device's default locale. The first address's postal code becomes the
            // pinCode value that requests are matched against.
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

            try {
                // At most one address is requested. The list is cleared only after an address
                // comes back, so an IOException or an empty result keeps the previous entries; an
                // IOException is told.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    String postalCode = addresses.get(0).getPostalCode();
                    // Clearing just before the query makes the nearby results replace earlier rows
                    // rather than be appended after them.
                    needyRequestList.clear();

                    setValuesToRequests("pinCode", postalCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mContext, "Could not find your location's pincode", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Public and taking a View, which is the form an XML android:onClick handler needs. It only
     * finishes this activity.
     */
    public void goBackToPreviousActivity(View view) {
        finish();
    }
}
