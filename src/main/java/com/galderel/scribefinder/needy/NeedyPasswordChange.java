/*
 * changePassword checks the three fields locally and stops at the first failure. It then chains
 * two Firebase tasks, the second started only when the first succeeds, and one completion listener
 * handles whichever task ended the chain. Only a success writes the new password into the Login
 * preferences and closes the screen; any failure leaves the screen open with the error message
 * shown.
 */
package com.galderel.scribefinder.needy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.galderel.scribefinder.R;

/**
 * Changes the password: the current one is checked by signing in again, then the new one is set
 * and stored in the Login preferences.
 */
public class NeedyPasswordChange extends AppCompatActivity {

    private Context mContext;
    private ProgressDialog progressDialog;
    private EditText currentPasswordEditText, newPasswordEditText, repeatPasswordEditText;
    private TextInputLayout currentPasswordLayout, newPasswordLayout, repeatPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_needy_password_change);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);

        currentPasswordEditText = findViewById(R.id.needyPasswordChange_currentPassword_editText);
        currentPasswordLayout = findViewById(R.id.needyPasswordChange_currentPassword_textInputLayout);
        newPasswordEditText = findViewById(R.id.needyPasswordChange_newPassword_editText);
        newPasswordLayout = findViewById(R.id.needyPasswordChange_newPassword_textInputLayout);
        repeatPasswordEditText = findViewById(R.id.needyPasswordChange_repeatPassword_editText);
        repeatPasswordLayout = findViewById(R.id.needyPasswordChange_repeatPassword_textInputLayout);
        Button changeButton = findViewById(R.id.needyPasswordChange_change_button);
        changeButton.setOnClickListener(view -> changePassword());
    }

    private void changePassword() {
        String currentPassword = currentPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();
        String repeatPassword = repeatPasswordEditText.getText().toString();
        // Clearing all three first keeps an error from an earlier attempt from staying on a field
        // that now passes.
        currentPasswordLayout.setError(null);
        newPasswordLayout.setError(null);
        repeatPasswordLayout.setError(null);
        // None of the fields is trimmed, so a new password of six spaces passes the length rule.
        if (currentPassword.isEmpty()) {
            currentPasswordLayout.setError("Enter your current password");
            return;
        }
        if (newPassword.length() < 6) {
            newPasswordLayout.setError("Password must have at least 6 characters");
            return;
        }
        // The comparison is exact, so case and spaces must match.
        if (!newPassword.equals(repeatPassword)) {
            repeatPasswordLayout.setError("Passwords do not match");
            return;
        }

        progressDialog.setMessage("Changing your password...");
        progressDialog.show();
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // A wrong current password fails this first task. onSuccessTask then skips updatePassword,
        // and the listener below receives that failure.
        firebaseAuth.signInWithEmailAndPassword(prefs.getString("email", ""), currentPassword)
                .onSuccessTask(authResult -> firebaseAuth.getCurrentUser().updatePassword(newPassword))
                .addOnCompleteListener(task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        // This keeps the stored password equal to the new one, in place of the
                        // value Login saved at sign-in.
                        prefs.edit().putString("password", newPassword).apply();
                        Toast.makeText(mContext, "Password changed", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(mContext, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
