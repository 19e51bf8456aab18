/*
 * onCreate reads the needy user's own pincode from Needy/<uid>; when one exists, it fills the
 * field and searches at once. The Search button runs the same query for whatever was typed.
 * searchVolunteers asks the database for every Volunteer record whose pincode equals the text and
 * turns each one that passes the filter into a single display string in the adapter. A message is
 * shown when none pass.
 */
package com.galderel.scribefinder.needy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.volunteer.VolunteerData;

import java.util.ArrayList;

/**
 * Lists the volunteers of a pincode (the needy's own by default), leaving out disabled accounts
 * and showing mobile number and email only where the volunteer lets them be shown.
 */
public class ScribeSearchPage extends AppCompatActivity {

    private Context mContext;
    private ProgressDialog progressDialog;
    private DatabaseReference mDatabaseRef;
    private EditText pincodeEditText;
    private TextView noVolunteersTextView;
    /**
     * The adapter holds one formatted string per listed volunteer and is emptied at the start of
     * each result.
     */
    private ArrayAdapter<String> volunteersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scribe_search_page);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);
        mDatabaseRef = FirebaseDatabase.getInstance().getReference();

        pincodeEditText = findViewById(R.id.scribeSearch_pincode_editText);
        noVolunteersTextView = findViewById(R.id.scribeSearch_noVolunteers_textView);
        ListView volunteersListView = findViewById(R.id.scribeSearch_volunteers_listView);
        Button searchButton = findViewById(R.id.scribeSearch_search_button);

        volunteersAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>());
        volunteersListView.setAdapter(volunteersAdapter);
        searchButton.setOnClickListener(view -> searchVolunteers());

        // The needy's own pincode fills the field and is searched right away.
        String currentUserId = getSharedPreferences("Login", MODE_PRIVATE).getString("uid", "");
        mDatabaseRef.child(getString(R.string.database_needy_parent_reference)).child(currentUserId).child("pincode")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Without a stored pincode, nothing is searched until the button is
                        // pressed.
                        if (dataSnapshot.exists()) {
                            // String.valueOf handles a pincode stored as a number as well as one
                            // stored as text; 560001 in either form becomes the text 560001.
                            pincodeEditText.setText(String.valueOf(dataSnapshot.getValue()));
                            searchVolunteers();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(mContext, "Read Failed from Database..", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void searchVolunteers() {
        String pincode = pincodeEditText.getText().toString().trim();
        progressDialog.setMessage("Searching for volunteers...");
        progressDialog.show();
        // The filter runs on the database side and matches the trimmed text exactly, so 560 001
        // does not find 560001.
        mDatabaseRef.child(getString(R.string.database_volunteer_parent_reference))
                .orderByChild("pincode").equalTo(pincode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        progressDialog.dismiss();
                        // Clearing first keeps results of an earlier search from piling up.
                        volunteersAdapter.clear();
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            VolunteerData volunteer = ds.getValue(VolunteerData.class);
                            // Absent privacy values count as VolunteerSettingsActivity's defaults:
                            // show, show, enable.
                            if (volunteer == null || "disable".equals(volunteer.getAccountPrivacy())) {
                                continue;
                            }
                            String details = volunteer.getName() + "\nQualification: " + volunteer.getQualification();
                            // Only an exact hide leaves out a line. The account, mobile and email
                            // settings are checked independently of one another.
                            if (!"hide".equals(volunteer.getMobileNumberPrivacy())) {
                                details += "\nMobile: " + volunteer.getMobileNumber();
                            }
                            if (!"hide".equals(volunteer.getEmailIdPrivacy())) {
                                details += "\nEmail: " + volunteer.getEmail();
                            }
                            volunteersAdapter.add(details);
                        }
                        // The message depends on how many volunteers passed the filter, not on how
                        // many records the query returned.
                        noVolunteersTextView.setVisibility(volunteersAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(mContext, "Read Failed from Database..", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
