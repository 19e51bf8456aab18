/*
 * Screen where a user creates or edits a scribe request, stored as one record under NeedyRequests
 * in Firebase Realtime Database. onCreate binds the views, reads the signed-in user's profile from
 * the "Login" preferences and builds the day, month and year spinners. In edit mode it then loads
 * the stored record once and fills the form. The spinner listeners are chained: a year pick
 * rebuilds the month list, which makes the month listener rebuild the day list, and the date,
 * month and year fields always hold the current picks. On submit the checks run in turn, the pin
 * code is geocoded on a worker thread into state and district, and a confirmation dialog writes
 * the whole record.
 */
package com.galderel.scribefinder.needy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.NetworkUtil;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.models.NeedyRequestModal;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener; onClick tells the buttons apart by object identity.
 */
public class ScribeRequirementActivity extends AppCompatActivity implements View.OnClickListener {


    private FirebaseAuth firebaseAuth;
    /**
     * Root of the database; every read and write here goes under NeedyRequests/<requestId>.
     */
    private DatabaseReference databaseReference;

    private static final int DIALOG_ID = 0;

    /**
     * etTOE holds the 12-hour time text written by showTimeDialog and sent as the request time.
     */
    private EditText etSubject, etTOE,  etAddress, etPinCode, etDOE, etLanguage, etCourse, etExamCentre;
    private TextInputLayout etSubjectLayout, etTimeLayout, etLanguageLayout,  etAddressLayout, etPincodeLayout, etDOELayout, etEmailLayout, etCourseLayout, etExamCentreLayout;
    private Spinner dateSpinner,monthSpinner,yearSpinner;
    private Button btnDatePicker, btnTimePicker, btnSubmitRequest;

    private TextInputLayout tDateSpinnerLayout,tMonthSpinnerLayout,tYearSpinnerLayout;

    /**
     * Seeds for the pickers, overwritten with the current time each time a dialog opens.
     */
    private int mHour, mMinute;
    private int mYear, mMonth, mDay;

    /**
     * Profile of the signed-in user; each is the empty string when its key is missing, and all
     * four are written into every saved request.
     */
    private String currentUserId,currentUserName,currentUserEmail,currentUserPhone;

    private String[] dateSpinnerItems=null;

    private String[] monthSpinnerItems=null;

    private String[] yearSpinnerItems=null;

    /**
     * Day picked in the day spinner, as text; submitNeedyRequest joins it with month and year.
     */
    private String date;

    /**
     * English full month name, as listed in the month spinner, not a number.
     */
    private String month;

    private String year;

    private String fullDate;

    private Locale locale;

    /**
     * state and district are set by getLocationByPincode, to "NA" when nothing matches; if the
     * lookup throws they keep their earlier value, null at first.
     */
    private String state;

    private String district;

    private String country;

    /**
     * Read from the intent, false when the extra is absent. It decides whether submit reuses the
     * loaded id, status and creation time or pushes a new key.
     */
    private Boolean isEdit = false;

    /**
     * Record key passed in edit mode; may be null for a new request.
     */
    private String requestId;
    /**
     * Keys are boxed Integers, so a lookup with an int such as Integer.parseInt("3") boxes to an
     * equal Integer and finds "March".
     */
    private HashMap<Number, String> monthNames = new HashMap<Number, String>();

    /**
     * Backing list of the day adapter; the month listener clears and refills it in place.
     */
    ArrayList<String> finalDate;

    /**
     * Record loaded in edit mode; null until onDataChange runs, and submit reads its id, status
     * and createdAt when isEdit is true.
     */
    NeedyRequestModal needyRequestModal;

    /**
     * monthListAdapter wraps monthList itself, so the year listener edits that list and then sets
     * the adapter again to show it.
     */
    ArrayAdapter<String> monthListAdapter;
    ArrayAdapter<String> yearListAdapter;
    ArrayAdapter<String> dateListAdapter;

    /**
     * Exam date as a string of epoch milliseconds; a failed parse leaves the previous value in
     * place.
     */
    String newDate;

    /**
     * Views must be bound before setupSpinners, because its listeners use them, and setupSpinners
     * must run before setDefaultvalue, whose callback uses the adapters.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scribe_requirement);

        firebaseAuth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        isEdit  = getIntent().getBooleanExtra("isEdit",isEdit);
        requestId = getIntent().getStringExtra("requestId");

        // Logs the edit flag and the id joined into one string, e.g. "true" followed by the key.
        Log.e("request object::",isEdit+requestId);

        /*Register the views*/
        etSubject = findViewById(R.id.etSubject);
        etCourse = findViewById(R.id.etCourse);
        etLanguage = findViewById(R.id.etLanguage);

        tDateSpinnerLayout = findViewById(R.id.tDateSpinnerLayout);
        tMonthSpinnerLayout = findViewById(R.id.tMonthSpinnerLayout);
        tYearSpinnerLayout = findViewById(R.id.tYearSpinnerLayout);
        dateSpinner = findViewById(R.id.DateSpinner);
        monthSpinner = findViewById(R.id.MonthSpinner);
        yearSpinner = findViewById(R.id.YearSpinner);

        etTOE = findViewById(R.id.etTOE);
        etExamCentre = findViewById(R.id.etExamCentre);
        etAddress = findViewById(R.id.etAddress);
        etPinCode = findViewById(R.id.etPincode);
        // Caps typing at 6 characters, the same length checkPincode demands.
        etPinCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        /*Register the TextInputLayout views*/
        etSubjectLayout = findViewById(R.id.etSubjectLayout);
        etCourseLayout = findViewById(R.id.etCourseLayout);
        etLanguageLayout = findViewById(R.id.etLanguageLayout);
        etTimeLayout = findViewById(R.id.etTimeLayout);
        etExamCentreLayout = findViewById(R.id.etExamCentreLayout);
        etAddressLayout = findViewById(R.id.etAddressLayout);
        etPincodeLayout = findViewById(R.id.etPincodeLayout);

        /*Register the Buttons*/
        btnSubmitRequest = findViewById(R.id.btnSubmitRequest);
        btnDatePicker = findViewById(R.id.btnDatePicker);
        btnTimePicker = findViewById(R.id.btnTimePicker);

        /*Add Click Listeners*/
        btnSubmitRequest.setOnClickListener(this);
        btnTimePicker.setOnClickListener(this);

        // Profile saved in the "Login" preferences; each read falls back to the empty string.
        SharedPreferences sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        currentUserName = sharedPreferences.getString("name","");
        currentUserId = sharedPreferences.getString("uid","");
        currentUserEmail = sharedPreferences.getString("email","");
        currentUserPhone = sharedPreferences.getString("mobileNumber","");

        setupSpinners();

        // Loads the stored record only when editing; a new request starts from the spinners' first
        // entries.
        if(isEdit){
            setDefaultvalue(requestId);
        }

    }

    /**
     * Fills the month and year spinners from resource arrays, keeping only values not earlier than
     * today. For example, in March of the current year the months start at March (a later year
     * lists them all) and the years start at the current year. Every resource entry must parse as
     * an int, or parseInt throws NumberFormatException.
     */
    private void setupSpinners() {


        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the form of month_list values;
        // in March MONTH is 2 and the value is 3.
        int current_year_value = Calendar.getInstance().get(Calendar.YEAR);
        int current_date_value = Calendar.getInstance().get(Calendar.DATE);
        int current_month_value = (Calendar.getInstance().get(Calendar.MONTH) + 1);
        finalDate = new ArrayList<>();
        ArrayList<String> monthList = new ArrayList<>();
        ArrayList<String> yearList = new ArrayList<>();

        String[] date_list = getResources().getStringArray(R.array.date_list);
        // Month numbers map to the names the spinner shows. submitNeedyRequest parses these names
        // back with the pattern dd/MMM/yyyy in English, so they must stay parseable by that pattern.
        monthNames.put(1,"January");
        monthNames.put(2,"February");
        monthNames.put(3,"March");
        monthNames.put(4,"April");
        monthNames.put(5,"May");
        monthNames.put(6,"June");
        monthNames.put(7,"July");
        monthNames.put(8,"August");
        monthNames.put(9,"September");
        monthNames.put(10,"October");
        monthNames.put(11,"November");
        monthNames.put(12,"December");
        String[] month_list = getResources().getStringArray(R.array.month_list);
        String[] year_list = getResources().getStringArray(R.array.year_list);

        /*Date Logic data*/
        for(String dateValue:date_list){
            if(Integer.parseInt(dateValue) >= current_date_value){
                finalDate.add(dateValue);
            }
        }

        /*Month Logic data*/
        for(String monthValue:month_list){
            if(Integer.parseInt(monthValue) >= current_month_value){
                monthList.add(monthNames.get(Integer.parseInt(monthValue)));
            }
        }

        /*Year Logic data*/
        for(String yearValue:year_list){
            if(Integer.parseInt(yearValue) >= current_year_value){
                yearList.add(yearValue);
            }
        }

        monthListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, monthList);
        monthListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthListAdapter);
        // A Spinner reports its first item once it is laid out, so this listener runs without a
        // tap; that first run builds the day list.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tMonthSpinnerLayout.setErrorEnabled(false);
                month = monthSpinner.getSelectedItem().toString();
                monthListAdapter.getPosition(month);
                // Only for the current month of the current year are days before today dropped.
                Log.e("spinner month position"," "+monthListAdapter.getPosition(month)+ " "+(current_month_value));



                /*If this is current month then add current date if not add all select date*/
                if(month.equals(monthNames.get(current_month_value)) && yearSpinner.getSelectedItem().toString().equals(String.valueOf(current_year_value))){
                    /*Clear previous date list when call this spinner listener*/
                    finalDate.clear();
                    /*Date Logic data*/
                    for(String dateValue:date_list){
                        if(Integer.parseInt(dateValue) >= current_date_value){
                            finalDate.add(dateValue);
                        }
                    }
                }else{
                    /*Clear previous date list when call this spinner listener*/
                    finalDate.clear();
                    // Any other month or year starts from every entry of date_list.
                    finalDate.addAll(Arrays.asList(date_list));
                }

                /*Remove the dates after the last day of this month in the chosen year*/
                Calendar chosenMonth = Calendar.getInstance();
                // The month index comes from English month names, 0 for January, as Calendar
                // expects; day 1 keeps set from rolling into the next month. For February of a
                // leap year the maximum is 29, so 30 and 31 are removed.
                chosenMonth.set(Integer.parseInt(yearSpinner.getSelectedItem().toString()), Arrays.asList(new DateFormatSymbols(Locale.ENGLISH).getMonths()).indexOf(month), 1);
                // Trims from the end, so only days past the month end go when date_list is in
                // ascending order.
                while(Integer.parseInt(finalDate.get(finalDate.size() - 1)) > chosenMonth.getActualMaximum(Calendar.DAY_OF_MONTH)){
                    finalDate.remove(finalDate.size() - 1);
                }

                // A fresh adapter and a fresh day listener are made on every month pick.
                dateListAdapter = new ArrayAdapter<String>(ScribeRequirementActivity.this,
                        android.R.layout.simple_list_item_1, android.R.id.text1, finalDate);
                dateListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dateSpinner.setAdapter(dateListAdapter);
                // The rebuilt list keeps the chosen day (when editing, the request's own) if it has it.
                if(dateListAdapter.getPosition(date) >= 0){
                    dateSpinner.setSelection(dateListAdapter.getPosition(date));
                }
                dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Clears any error shown under the day spinner, then keeps date in step
                        // with the pick.
                        tDateSpinnerLayout.setErrorEnabled(false);
                        date = dateSpinner.getSelectedItem().toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });




        yearListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, yearList);
        yearListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearListAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears any error under the year spinner before the month list is rebuilt.
                tYearSpinnerLayout.setErrorEnabled(false);
                year = yearSpinner.getSelectedItem().toString();
                // A later year offers every month, the current year this month and later. Setting
                // the list again makes the month listener rebuild the days for this year.
                String shownMonth = month;
                monthList.clear();
                for(String monthValue:month_list){
                    // In the current year, with a current month of 3, picking a later year lists
                    // all twelve months and picking the current year lists March to December.
                    if(Integer.parseInt(year) > current_year_value || Integer.parseInt(monthValue) >= current_month_value){
                        monthList.add(monthNames.get(Integer.parseInt(monthValue)));
                    }
                }
                monthSpinner.setAdapter(monthListAdapter);
                // When the earlier month is not in the new list the spinner stays on the first
                // listed month.
                if(monthListAdapter.getPosition(shownMonth) >= 0){
                    monthSpinner.setSelection(monthListAdapter.getPosition(shownMonth));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Reads NeedyRequests/<requestID> once; the callback runs later on the main thread and fills
     * the form and the date fields.
     */
    private void setDefaultvalue(String requestID) {

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                needyRequestModal = dataSnapshot.getValue(NeedyRequestModal.class);
                // The date is stored as a string of epoch milliseconds, as submitNeedyRequest
                // writes it.
                String actualdate = needyRequestModal.getDate();

                // Dividing by 1000 and multiplying back drops the milliseconds: a value ending in
                // 123 loses those 123 ms.
                long unixTime = Long.parseLong(actualdate)/1000;

                Date date= new java.util.Date(unixTime*1000L);

                // English, as the spinners list English month names and plain digits.
                SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
                // Formats in the device's default time zone; "dd" gives two digits, e.g. "05".
                String requestDay = dayFormat.format(date);

                SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
                String requestMonth = monthFormat.format(date);

                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
                String requestYear = yearFormat.format(date);

                etSubject.setText(needyRequestModal.getSubject());
                // Setting the fields first lets the listeners fired by the selections below pick
                // the request's day and month.
                ScribeRequirementActivity.this.date = requestDay;
                ScribeRequirementActivity.this.month = requestMonth;
                // The day list exists only after the month listener first runs; that run selects this day.
                if(dateListAdapter != null) dateSpinner.setSelection(dateListAdapter.getPosition(requestDay));
                // A month of a later year is listed only once the year listener has run; that run selects it.
                if(monthListAdapter.getPosition(requestMonth) >= 0) monthSpinner.setSelection(monthListAdapter.getPosition(requestMonth));
                // Because month already holds the request's month, the year listener this fires
                // picks it in the rebuilt list, and the month listener then picks this.date.
                yearSpinner.setSelection(yearListAdapter.getPosition(requestYear));
                etTOE.setText(needyRequestModal.getTime());
                etLanguage.setText(needyRequestModal.getRequireLanguage());
                etExamCentre.setText(needyRequestModal.getExamCentre());
                etAddress.setText(needyRequestModal.getLocation());
                etPinCode.setText(needyRequestModal.getPinCode());
                etCourse.setText(needyRequestModal.getCourse());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a failed read the form stays as it was and only a short message shows.
                Toast.makeText(ScribeRequirementActivity.this, "Could not load request data", Toast.LENGTH_SHORT).show();
            }
        };
        // A single-value listener, so later changes to the record are not pushed back to the form.
        databaseReference.child("NeedyRequests").child(requestID).addListenerForSingleValueEvent(eventListener);

    }

    @Override
    public void onResume() {

        NetworkUtil.getNetworkStatus(this);
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        if(v == btnSubmitRequest) {

            submitNeedyRequest();

        }else if(v == btnDatePicker) {

            showDateDialog();

        }else if(v == btnTimePicker) {

            showTimeDialog();
        }

    }

    /*Show Date dialogue box for selecting date of exam*/
    public void showDateDialog() {

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {

                etDOE.setText(Integer.toString(dayOfMonth) + "/"
                        + (monthOfYear + 1) + "/" + year);
            }
        }, mYear, mMonth, mDay);

        // One second before now keeps today selectable while earlier days are blocked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();

    }

    /*Show time dialogue box for selecting time of exam*/
    public void showTimeDialog() {

        // The dialog opens at the current time; the false argument below asks for 12-hour display.
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {


                        // Converts the 24-hour pick into 12-hour text. Calendar.HOUR is 0 at
                        // midnight and at noon, and 0 is shown as 12. For example, 0:15 gives
                        // "12:15 AM" and 14:05 gives "2:05 PM".
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        String amPm = "";
                        if(c.get(Calendar.AM_PM) == Calendar.AM) {
                            amPm = "AM";
                        } else if(c.get(Calendar.AM_PM) == Calendar.PM){
                            amPm = "PM";
                        }
                        // Only the hour is worked out here; the minute comes from the same
                        // Calendar.
                        String strHrsToShow = (c.get(Calendar.HOUR) == 0) ? "12":c.get(Calendar.HOUR) +"";

                        // Minutes below 10 get a leading zero, e.g. 7 becomes "07".
                        etTOE.setText(strHrsToShow + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "")
                                + c.get(Calendar.MINUTE) + " "+amPm);

                    }
                }, mHour, mMinute, false);
        timePickerDialog.show();

    }

    /*Checking validation and submit on firbase database*/
    private void submitNeedyRequest() {

        if(!checkSubject()) {
            return ;
        }

        if(!checkCourse()) {
            return;
        }

        if(!checkLanguage()) {
            return;
        }
        if(!checkDate()) {
            return;
        }

        if(!checkExamCentre()) {
            return;
        }

        if(!checkAddress()) {
            return;
        }

        if(!checkPincode()) {
            return;
        }

        if(!checkDate()) {
            return;
        }

        if(!checkYear()) {
            return;
        }

        if(!checkMonth()) {
            return;
        }


        // Once every check has passed, any error still shown on the layouts is cleared.
        etLanguageLayout.setErrorEnabled(false);
        etPincodeLayout.setErrorEnabled(false);
        etAddressLayout.setErrorEnabled(false);
        etExamCentreLayout.setErrorEnabled(false);
        etTimeLayout.setErrorEnabled(false);
        tDateSpinnerLayout.setErrorEnabled(false);
        tMonthSpinnerLayout.setErrorEnabled(false);
        tYearSpinnerLayout.setErrorEnabled(false);


        etCourseLayout.setErrorEnabled(false);

        etSubjectLayout.setErrorEnabled(false);

        // Every value is trimmed, so whitespace around it is not saved.
        String subject = etSubject.getText().toString().trim();
        String pincode = etPinCode.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String examCentre = etExamCentre.getText().toString().trim();
        String time = etTOE.getText().toString().trim();
        String course = etCourse.getText().toString().trim();
        String requiredLanguage = etLanguage.getText().toString().trim();

        // Day "15" and month "March" give "15/March/" plus the year.
        String stringdate =  date + "/"+month+"/"+year;


        // The current time goes in the last constructor slot, and in the one before it for a new request.
        long currentTimeMillis = new Date().getTime();

        // When parsing, an MMM pattern accepts full month names as well as short ones, so "March"
        // parses; the result is midnight of that day in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.ENGLISH);

        try {
            // On a ParseException the stack trace is printed and submission carries on.
            newDate = Long.toString(simpleDateFormat.parse(stringdate.trim()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Built now but shown only after the pin code lookup below has finished.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please ensure your Pincode is correct Before you submit , Are you sure your pincode is correct ?");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm", (dialog, which) -> {

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            String requestId;
            if(isEdit){
                // Edit mode reuses the loaded record's key, so the write replaces that record.
                requestId = needyRequestModal.getRequestId();
            }else{
                // push() makes a new unique key without a round trip to the server.
                requestId = database.getReference("NeedyRequests").push().getKey();
            }
            // setValue replaces the entire node, so every field is rewritten; an edit keeps the
            // loaded status and creation time, a new request is "open".
            NeedyRequestModal needyRequest = new NeedyRequestModal(newDate,time, currentUserEmail, currentUserPhone, currentUserName, currentUserId, pincode, requiredLanguage,  examCentre,  subject, isEdit ? needyRequestModal.getStatus() : "open", address,requestId, course,district,state, isEdit ? needyRequestModal.getCreatedAt() : currentTimeMillis, currentTimeMillis);
            databaseReference.child("NeedyRequests").child(requestId).setValue(needyRequest);

            // A new request opens NeedyRequestActivity with isNearBy false and closes this screen;
            // an edit simply returns to the screen before.
            if(!isEdit){
                Intent intent = new Intent(this, NeedyRequestActivity.class);
                intent.putExtra("isNearBy", false);
                startActivity(intent);
                finish();
            }else {
                finish();
            }

        });
        // Cancel only closes the dialog; nothing is written and the form keeps its input.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        // The geocoder asks the network, so it runs on its own thread and the dialog appears once
        // it is done. state and district are read when Confirm is tapped, so they hold whatever
        // this lookup left in them.
        new Thread(() -> {
            getLocationByPincode(pincode);
            runOnUiThread(() -> {
                if (!isFinishing()) builder.show();
            });
        }).start();

    }

    /*Fetch Address by using Pincode*/
    private void getLocationByPincode(String pincode) {

        // The default locale means place names come back in the device language.
        Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            // A blocking network call, one of the reasons this method must stay off the main
            // thread.
            addresses = gcd.getFromLocationName(pincode, 1);
            Log.e("pincode address",""+addresses);

            if (addresses.size() > 0) {
                List<Address> pincodeAddress = gcd.getFromLocation(addresses.get(0).getLatitude(), addresses.get(0).getLongitude(), 1);

                Log.e("lat long address",""+pincodeAddress);

                // When reverse geocoding returns no address both become "NA"; a found address can
                // still give null areas.
                state = pincodeAddress.isEmpty() ? "NA" : pincodeAddress.get(0).getAdminArea();
                district = pincodeAddress.isEmpty() ? "NA" : pincodeAddress.get(0).getSubAdminArea();
            }else{
                state = "NA";
                district = "NA";
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /*Validatation for pincode*/
    private boolean checkPincode() {
        String pincode = etPinCode.getText().toString().trim();
        if(pincode.isEmpty()) {
            etPincodeLayout.setErrorEnabled(true);
            etPincodeLayout.setError("Please enter Pincode");
            requestFocus(etPinCode);
            return false;
        }
        if(pincode.length() != 6){
            etPincodeLayout.setErrorEnabled(true);
            etPincodeLayout.setError("Please enter Valid Pincode");
            requestFocus(etPinCode);
            return false;
        }
        else {
            etPincodeLayout.setErrorEnabled(false);
        }

        return true;
    }

    /*Validatation for Exam centre*/
    private boolean checkExamCentre() {

        // Trimmed first, so a centre of only spaces counts as empty.
        String examCentre = etExamCentre.getText().toString().trim();

        if(examCentre.isEmpty()) {
            // Shows a toast and an inline error under the field at the same time.
            Toast.makeText(this, "Please enter exam centre", Toast.LENGTH_SHORT).show();

            etExamCentreLayout.setErrorEnabled(true);
            etExamCentreLayout.setError("Please enter exam centre");
            requestFocus(etExamCentre);

            return false;
        }
        else {
            etExamCentreLayout.setErrorEnabled(false);
        }

        return true;
    }

    /*Validatation for Address*/
    private boolean checkAddress() {

        // Same pattern as the exam centre check: trim, then toast, inline error and focus when
        // empty.
        String address = etAddress.getText().toString().trim();

        if(address.isEmpty()) {
            Toast.makeText(this, "Please enter Address", Toast.LENGTH_SHORT).show();
            etAddressLayout.setErrorEnabled(true);
            etAddressLayout.setError("Please enter address");
            requestFocus(etAddress);

            return false;
        }
        else {
            etAddressLayout.setErrorEnabled(false);

        }

        return true;
    }

    /*Validatation for Date*/
    private boolean checkDate() {
        // Fails only when the selected day text equals this placeholder string, and puts the error
        // under the day spinner.
        if(dateSpinner.getSelectedItem().toString().trim().equals("Select State")) {
            tDateSpinnerLayout.setErrorEnabled(true);
            tDateSpinnerLayout.setError("Select particular state");
            requestFocus(tDateSpinnerLayout);
            return false;
        }

        return true;
    }

    /*Validatation for Month*/
    private boolean checkMonth() {
        // Same placeholder test as checkDate, applied to the month spinner's selected text.
        if(monthSpinner.getSelectedItem().toString().trim().equals("Select State")) {
            tMonthSpinnerLayout.setErrorEnabled(true);
            tMonthSpinnerLayout.setError("Select particular state");
            requestFocus(tMonthSpinnerLayout);
            return false;
        }

        return true;
    }

    /*Validatation for Year*/
    private boolean checkYear() {
        // Same placeholder test again, for the year spinner.
        if(yearSpinner.getSelectedItem().toString().trim().equals("Select State")) {
            tYearSpinnerLayout.setErrorEnabled(true);
            tYearSpinnerLayout.setError("Select particular state");
            requestFocus(tYearSpinnerLayout);
            return false;
        }

        return true;
    }


    /*Validatation for Language*/
    private boolean checkLanguage() {

        // A language of only spaces is treated as missing.
        String language = etLanguage.getText().toString().trim();

        if(language.isEmpty()) {
            Toast.makeText(this, "Please specify language", Toast.LENGTH_SHORT).show();

            etLanguageLayout.setErrorEnabled(true);
            etLanguageLayout.setError("Please enter language");
            requestFocus(etLanguage);

            return false;
        }
        else {
            etLanguageLayout.setErrorEnabled(false);
        }

        return true;
    }

    /*Validatation for Course*/
    private boolean checkCourse() {
        // Trimmed and tested for emptiness like the other text checks.
        String course = etCourse.getText().toString().trim();

        if(course.isEmpty()) {
            Toast.makeText(this, "Please specify course", Toast.LENGTH_SHORT).show();

            etCourseLayout.setErrorEnabled(true);
            etCourseLayout.setError("Please enter course");
            requestFocus(etCourse);

            return false;
        }
        else {
            etCourseLayout.setErrorEnabled(false);
        }

        return true;
    }


    /*Validatation for Subject*/
    private boolean checkSubject() {
        // Checked first of all, so an empty subject stops submission before any other field is
        // looked at.
        String subject = etSubject.getText().toString().trim();

        if(subject.isEmpty()) {
            Toast.makeText(this, "Please enter Subject Name", Toast.LENGTH_SHORT).show();

            etSubjectLayout.setErrorEnabled(true);
            etSubjectLayout.setError("Please enter Subject Name");
            requestFocus(etSubject);

            return false;
        }
        else {
            etSubjectLayout.setErrorEnabled(false);
        }

        return true;
    }


    /**
     * Only when the view takes focus is the window told to keep the soft keyboard visible.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Looks up a fixed place name, taking up to 5 matches, and logs the first match with its
     * postal code and first address line.
     */
    private void getResolvedAddress() {
        Geocoder g = new Geocoder(this);

        try {
            // A blocking Geocoder call like the one in getLocationByPincode.
            List<Address> addresses = g.getFromLocationName("Oxford", 5);
            Log.e("addresses",""+addresses);

            Address location = addresses.get(0);
            Log.e("location",""+location);
            String pin = location.getPostalCode();
            Log.e("Location Pincode",""+location.getPostalCode());
            Log.e("Location address",""+location.getAddressLine(0));

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Public with a single View parameter, the form an XML android:onClick handler needs; it
     * closes the screen.
     */
    public void goBackToPreviousActivity(View v) {
        finish();
    }

    /**
     * Tests the lowest bit, which also holds for negatives: -3 & 1 is 1, so -3 counts as odd.
     */
    private boolean isOdd(int val) {
        return (val & 0x01) != 0;
    }

}
