/*
 * Shows one scribe request passed in the launching intent's extras, with actions that depend on
 * the account type stored in the "Login" preferences. onCreate reads the preferences, binds the
 * views, assigns the button roles and hands the extras to setView. setView fills the text fields
 * and hides editing for past exams. onClick sends the location to Google Maps, opens
 * ScribeRequirementActivity for editing, or calls buttonFunctionality. That method dials the
 * requester for a volunteer and otherwise asks to close the request in Firebase.
 */
package com.galderel.scribefinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.galderel.scribefinder.needy.ScribeRequirementActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NeedyRequestDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView needyName;
    public TextView subject;
    public TextView examDate;
    public TextView examTime;
    public TextView language;
    public TextView examCentre;
    public TextView location;
    public Button navigate;
    public Button needyButton;
    public Button btnEditRequest;
    public TextView requestId;
    private String currentUserName;
    private String currentUserId;
    private String accountType;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference databaseReference;
    /**
     * Holds the extras of the launching intent, kept so onClick can read examLocation, phoneNumber
     * and requestId after setView has run.
     */
    Bundle requestObject;
    /**
     * Start of today in local time, in milliseconds; it stays 0 if parsing today's date fails, and
     * then no edit button is hidden.
     */
    private long currentDateTimeStamp;

    /***
     * Initializing the variables
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_needy_request_details);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        currentUserName = prefs.getString("name", "");
        currentUserId = prefs.getString("uid", "");
        accountType = prefs.getString("accType","");
        needyName = findViewById(R.id.needyRequestName);
        subject = findViewById(R.id.tvSubjectName);
        examDate = findViewById(R.id.tvExamDate);
        examTime = findViewById(R.id.tvExamTime);
        language = findViewById(R.id.tvExamLanguage);
        examCentre = findViewById(R.id.tvExamCenter);
        location = findViewById(R.id.tvExamLocation);
        navigate = findViewById(R.id.BtnNavigate);
        btnEditRequest = findViewById(R.id.BtnEditRequest);
        needyButton = findViewById(R.id.requestButton);
        // Only a "Needy" account can edit, and its main button closes the request. Any other
        // value, including the empty default, hides editing and keeps the layout's button text.
        if(accountType.equals("Needy")){
            needyButton.setText("Close Request");
            btnEditRequest.setOnClickListener(this);
        }
        else{
            btnEditRequest.setVisibility(View.GONE);
        }
        navigate.setOnClickListener(this);
        needyButton.setOnClickListener(this);
        // setView and onClick read these keys: date, needyName, subject, time, language,
        // examCentre, examLocation, requestId and phoneNumber.
        requestObject = getIntent().getExtras();
        setView(requestObject);
    }

    /***
     * After we get the requestObject from Previous Activity, It shows the
     * Request Details
     */
    private void setView(Bundle extra) {

        // Formatting today to day precision and parsing it back drops the time of day, leaving
        // midnight at the start of today in the device's time zone.
        String currentDate = new SimpleDateFormat("dd/MMM/yyyy").format(Calendar.getInstance().getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
        try {
            currentDateTimeStamp = (sdf.parse(currentDate)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.e("currentDateTimeStamp", "" + currentDateTimeStamp);
        // The "date" extra is a millisecond timestamp stored as a string and must be present, or
        // parseLong throws. An exam stamped before today's midnight, such as any hour yesterday,
        // loses its edit button; any time today keeps it.
        if (Long.parseLong(extra.getString("date")) < currentDateTimeStamp) {
            btnEditRequest.setVisibility(View.GONE);
        }
        // Dividing by 1000 and multiplying back drops the millisecond part before display, e.g.
        // 1234567 ms becomes 1234000 ms.
        long unixSeconds = Long.parseLong(extra.getString("date")) / 1000;
        Date date = new Date(unixSeconds * 1000L);
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = displayFormat.format(date);
        needyName.setText(extra.getString("needyName"));
        subject.setText(extra.getString("subject"));
        examDate.setText(formattedDate);
        examTime.setText(extra.getString("time"));
        language.setText(extra.getString("language"));
        examCentre.setText(extra.getString("examCentre"));
        location.setText(extra.getString("examLocation"));
    }

    /***
     * When a view is clicked, the corresponding action gets triggered.
     */
    @Override
    public void onClick(View v) {
        if (v == navigate) {
            // The geo:0,0 query searches the map by the location text (encoded) instead of by coordinates.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(requestObject.getString("examLocation")));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricting the intent to the Maps app package makes the geo query open there rather
            // than in a chooser.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } else if (v == needyButton) {
            buttonFunctionality();
        } else if (v == btnEditRequest) {
            Intent intent = new Intent(NeedyRequestDetailsActivity.this,ScribeRequirementActivity.class);
            intent.putExtra("isEdit",true);
            intent.putExtra("requestId",requestObject.getString("requestId"));
            startActivity(intent);
            // This screen is finished, so pressing back on the edit screen skips it.
            finish();
        }
    }

    /***
     * A volunteer calls the Needy; a Needy is asked to confirm closing the request.
     */

    private void buttonFunctionality() {
        // Only the exact "Volunteer" value dials. ACTION_DIAL opens the dialer with the number
        // filled in but does not place the call.
        if(accountType.equals("Volunteer")){
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + requestObject.getString("phoneNumber")));
            startActivity(dialIntent);
        }
        else{

            openConfirmationAlert();

        }

    }

    private void openConfirmationAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Are you sure you want to close the Scribe Request?");
        alertDialogBuilder.setPositiveButton("Yes",
                (dialog, which) -> {
                    // Writes "closed" to NeedyRequests/<requestId>/status. The write is not
                    // awaited, so the screen closes right away.
                    databaseReference.child("NeedyRequests").child(requestObject.getString("requestId")).child("status").setValue("closed");
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and later, this also finishes every activity in the task and
                        // removes the task from recents.
                        finishAndRemoveTask();
                    }
                });

        alertDialogBuilder.setNegativeButton("No", (dialog, which) -> {
            dialog.cancel();
        });

        // show alert
        alertDialogBuilder.show();
    }


    /**
     * Closes this screen; it takes a View so it can serve as a click handler.
     */
    public void goBackToPreviousActivity(View v) {
        finish();
    }
}
