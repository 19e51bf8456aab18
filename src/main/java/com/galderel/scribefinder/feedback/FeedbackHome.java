/*
 * Screen where the user rates someone and leaves comments. Clicking submit first validates the
 * recipient field, which must hold an email address or a phone number. Only then are the inputs
 * copied into a Feedback object and written under the feedback node of the Firebase Realtime
 * Database, keyed by the sender's uid and the current millisecond time. The write is asynchronous,
 * and its outcome is reported in a toast. The back icon closes the screen.
 */
package com.galderel.scribefinder.feedback;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.galderel.scribefinder.R;

import java.util.Date;

public class FeedbackHome extends AppCompatActivity {

    private Context mContext;
    /**
     * Root of the database, set at the end of onCreate; submitFeedback descends from it to the
     * feedback node.
     */
    private DatabaseReference mDatabaseReference;

    ImageView backButton;
    EditText feedBackToEditText;
    TextInputLayout feedBackToTextInputLayout;
    EditText commentsEditText;
    RatingBar ratingsBar;
    CheckBox postFeedbackCheckBox;
    CheckBox displayNameCheckBox;
    Button submitButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_home);

        mContext = this;

        backButton = findViewById(R.id.feedBackHome_backButton_ImageView);
        feedBackToEditText = findViewById(R.id.feedBackHome_feedBackTo_editText);
        feedBackToTextInputLayout = findViewById(R.id.feedBackHome_feedBackTo_textInputLayout);
        commentsEditText = findViewById(R.id.feedBackHome_comments_editText);
        ratingsBar = findViewById(R.id.feedbackHome_ratings_ratingsBar);
        postFeedbackCheckBox = findViewById(R.id.feedBackHome_postFeedback_checkBox);
        displayNameCheckBox = findViewById(R.id.feedBackHome_displayName_checkBox);

        submitButton = findViewById(R.id.feedbackHome_submit_button);

        backButton.setOnClickListener(view -> goBackToPreviousActivity());
        submitButton.setOnClickListener(view -> submitFeedback());

        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * finish() closes this activity; on API 21 and later, finishAndRemoveTask also finishes the
     * rest of its task and drops it from the recent-apps list.
     */
    private void goBackToPreviousActivity(){
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }


    /**
     * Reads the inputs only after validation passes; comments are not trimmed and may be empty,
     * and a rating of zero is accepted.
     */
    private void submitFeedback(){

        if(!checkFeedbackData()){
            return;
        }

        float rating =  ratingsBar.getRating();
        String feedBackTo = feedBackToEditText.getText().toString().trim();
        String comments = commentsEditText.getText().toString();
        boolean postFeedbackFlag = postFeedbackCheckBox.isChecked();
        boolean displayNameFlag = displayNameCheckBox.isChecked();

        Date myDate = new Date();
        String feedbackProvidedDate = myDate.toString();

        // A missing uid falls back to an empty string, which would make the database key start
        // with the underscore.
        String feedbackFrom = mContext.getSharedPreferences("Login", MODE_PRIVATE).getString("uid", "");

        Feedback feedback = new Feedback();
        feedback.setFeedbackFrom(feedbackFrom);
        feedback.setFeedbackTo(feedBackTo);
        feedback.setRatings(rating);
        feedback.setComments(comments);
        feedback.setPostFeedbackFlag(postFeedbackFlag);
        feedback.setDisplayNameFlag(displayNameFlag);
        feedback.setFeedbackProvidedDate(feedbackProvidedDate);
        feedback.setValidFeedback(false);
        feedback.setAdminComments("");

        // Key example: uid u1 at millisecond 1000 gives u1_1000. A second Date is created here, so
        // the key's time can differ slightly from feedbackProvidedDate. The toasts use the
        // application context because the callbacks may run after this activity is closed.
        mDatabaseReference.child(getString(R.string.database_feedback_reference))
                 //key is uid + "_" + current time in milliseconds
                .child(feedbackFrom.concat("_").concat(String.valueOf(new Date().getTime())))
                .setValue(feedback).addOnSuccessListener(aVoid ->
                    Toast.makeText(getApplicationContext(),"Feedback submitted...",Toast.LENGTH_LONG).show())
                .addOnFailureListener(e ->
                    Toast.makeText(getApplicationContext(),"Failed to submit...",Toast.LENGTH_LONG).show());


    }

    /**
     * Returns true only when the trimmed recipient matches the email pattern or the phone pattern:
     * 12345 passes as a phone number, while hello fails both. Each failure shows an inline error
     * and moves focus to the field; success clears any earlier error.
     */
    private boolean checkFeedbackData(){
        String feedBackTo = feedBackToEditText.getText().toString().trim();
        if (TextUtils.isEmpty(feedBackTo)) {
            feedBackToTextInputLayout.setErrorEnabled(true);
            feedBackToTextInputLayout.setError("This field cannot be empty");
            requestFocus(feedBackToEditText);
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(feedBackTo).matches() &&
                !Patterns.PHONE.matcher(feedBackTo).matches() ) {
            feedBackToTextInputLayout.setErrorEnabled(true);
            feedBackToTextInputLayout.setError("Enter valid details");
            requestFocus(feedBackToEditText);
            return false;
        } else {
            feedBackToTextInputLayout.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * The keyboard is forced visible only if the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

}
