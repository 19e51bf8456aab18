/*
 * onCreate resolves Needy/<uid> from the uid in the Login preferences, reads the record once and
 * fills the two fields. saveProfile validates the fields and writes name, then mobileNumber, as
 * two separate database writes; the second starts only if the first succeeded. After both succeed,
 * the same values go into the Login preferences, so screens that read name or mobileNumber there
 * see the change.
 */
package com.galderel.scribefinder.needy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.R;

/**
 * Edits the needy's name and mobile number, in Needy/<uid> and in the Login preferences.
 */
public class NeedyProfileEdit extends AppCompatActivity {

    private Context mContext;
    private ProgressDialog progressDialog;
    /**
     * This reference is built once in onCreate and shared by the initial read and by saveProfile.
     */
    private DatabaseReference needyReference;
    private EditText nameEditText, mobileNumberEditText;
    private TextInputLayout nameLayout, mobileNumberLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_needy_profile_edit);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);

        nameEditText = findViewById(R.id.needyProfileEdit_name_editText);
        nameLayout = findViewById(R.id.needyProfileEdit_name_textInputLayout);
        mobileNumberEditText = findViewById(R.id.needyProfileEdit_mobileNumber_editText);
        mobileNumberLayout = findViewById(R.id.needyProfileEdit_mobileNumber_textInputLayout);
        Button saveButton = findViewById(R.id.needyProfileEdit_save_button);
        saveButton.setOnClickListener(view -> saveProfile());

        String currentUserId = getSharedPreferences("Login", MODE_PRIVATE).getString("uid", "");
        needyReference = FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.database_needy_parent_reference)).child(currentUserId);

        progressDialog.setMessage("Loading your profile...");
        progressDialog.show();
        // This is a single read, not a live listener, so later changes made elsewhere do not
        // refresh the form.
        needyReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                NeedyData needyData = dataSnapshot.getValue(NeedyData.class);
                // The mapped record is null when none exists, and the fields then stay empty.
                if (needyData != null) {
                    nameEditText.setText(needyData.getName());
                    mobileNumberEditText.setText(needyData.getMobileNumber());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Read Failed from Database..", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveProfile() {
        String name = nameEditText.getText().toString().trim();
        String mobileNumber = mobileNumberEditText.getText().toString().trim();
        // Errors from a previous attempt are cleared before checking again.
        nameLayout.setError(null);
        mobileNumberLayout.setError(null);
        if (name.isEmpty()) {
            nameLayout.setError("Name cannot be empty");
            return;
        }
        // Only the ends are trimmed, so inner spaces fail: 98765 43210 is rejected and 9876543210
        // passes. By default, \d in Java matches only the ASCII digits 0 to 9.
        if (!mobileNumber.matches("\\d{10}")) {
            mobileNumberLayout.setError("Enter a valid 10 digit mobile number");
            return;
        }

        progressDialog.setMessage("Saving your profile...");
        progressDialog.show();
        // If the name write succeeds and the mobileNumber write fails, the new name stays in the
        // database. The preferences keep the old values, and the error message is shown.
        needyReference.child("name").setValue(name)
                .onSuccessTask(aVoid -> needyReference.child("mobileNumber").setValue(mobileNumber))
                .addOnCompleteListener(task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        getSharedPreferences("Login", MODE_PRIVATE).edit()
                                .putString("name", name)
                                .putString("mobileNumber", mobileNumber)
                                .apply();
                        Toast.makeText(mContext, "Profile updated", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(mContext, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
