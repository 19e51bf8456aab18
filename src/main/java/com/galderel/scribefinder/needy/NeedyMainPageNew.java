/*
 * Main menu screen for a needy user, which mostly turns button taps into launches of other
 * screens. In onCreate it reads the stored uid from the "Login" preferences and binds every
 * listener. The uid is later used in two places: by searchForScribe to check the user's database
 * record before the scribe search opens, and by the logout flow to blank the device token on the
 * server before local credentials are cleared. One ProgressDialog is shared by both of these
 * calls, and a static flag lets the back button exit only when it is pressed twice in quick
 * succession.
 */
package com.galderel.scribefinder.needy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.ContactUs;
import com.galderel.scribefinder.Login;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;

public class NeedyMainPageNew extends AppCompatActivity
{
    private Context mContext;
    Button searchForScribeButton, postRequestButton, myScribeRequestsButton, updateProfileButton, changePasswordButton, contactScribeFinderTeamButton, rateScribeFinderButton, likeUsOnFacebookButton, logoutButton,btnAudioNotes,btnMyAudioNotes,btnOcrRead;

    /**
     * Being static, this flag belongs to the class and not to one screen instance. It is set by
     * the first back press and cleared again by a delayed task 2000 ms later.
     */
    private static boolean DOUBLE_BACK_TO_EXIT_PRESSED_ONCE;

    private DatabaseReference mDatabaseRef;
    private ProgressDialog progressDialog;
    /**
     * This holds an empty string when the "Login" preferences have no "uid" entry. It is the
     * database key used both by the search check and by the logout write.
     */
    private String currentUserId;

    /**
     * Binds the layout, opens the shared database reference and dialog, loads the uid, and wires
     * each button. Most buttons only start an activity; the search and logout buttons do database
     * work first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_needy_main_page_new );

        mContext = this;
        // A single dialog instance is reused for every wait on this screen, so each caller sets
        // its own message before showing it.
        progressDialog = new ProgressDialog( mContext );

        mDatabaseRef = FirebaseDatabase.getInstance().getReference();
        SharedPreferences prefs = getSharedPreferences( "Login", MODE_PRIVATE );
        currentUserId = prefs.getString( "uid", "" );

        searchForScribeButton = findViewById( R.id.searchForScribe_needyMainPage_button );
        postRequestButton = findViewById( R.id.postScribeRequest_needyMainPage_button );
        myScribeRequestsButton = findViewById( R.id.myRequests_needyMainPage_button );
        updateProfileButton = findViewById( R.id.updateProfile_needyMainPage_button );
        changePasswordButton = findViewById( R.id.changePassword_needyMainPage_button );
        contactScribeFinderTeamButton = findViewById( R.id.contactUs_needyMainPage_button );
        rateScribeFinderButton = findViewById( R.id.rateScribeFinder_needyMainPage_button );
        likeUsOnFacebookButton = findViewById( R.id.likeUsOnFacebook_needyMainPage_button );
        logoutButton = findViewById( R.id.logout_needyMainPage_button );
        btnAudioNotes=findViewById( R.id.btnSearchAudioNotes);
        btnMyAudioNotes=findViewById( R.id.btnMyAudioNotes);



        updateProfileButton.setOnClickListener(view->{
            Intent updateProfileIntent = new Intent( mContext, NeedyProfileEdit.class );
            startActivity( updateProfileIntent );

        });

        changePasswordButton.setOnClickListener( view ->
        {
            Intent changePasswordIntent = new Intent( mContext, NeedyPasswordChange.class );
            startActivity( changePasswordIntent );
        } );

        searchForScribeButton.setOnClickListener( view ->
        {
            searchForScribe();
        } );

        postRequestButton.setOnClickListener(view->{
            Intent i = new Intent( mContext, ScribeRequirementActivity.class );
            startActivity( i );
        });

        myScribeRequestsButton.setOnClickListener( view ->
        {
            Intent myRequestsIntent = new Intent( mContext, NeedyRequestActivity.class);
            // Both flags are passed as false so the request list opens with the settings this menu
            // expects.
            myRequestsIntent.putExtra( "isNearBy", false );
            myRequestsIntent.putExtra("isEdit",false);
            startActivity( myRequestsIntent );

        } );

        contactScribeFinderTeamButton.setOnClickListener( view ->
        {
            Intent contactUsIntent = new Intent( mContext, ContactUs.class );
            startActivity( contactUsIntent );

        } );

        rateScribeFinderButton.setOnClickListener( view ->
        {
            try
            {
                // The market: scheme URI is built from this app's package name. If no installed
                // app can handle it, startActivity throws, the catch block below prints the
                // message, and the user sees nothing.
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + getBaseContext().getPackageName() ) );
                startActivity( intent );
            }
            catch (Exception e)
            {
                System.out.println( e.getMessage() );
            }

        } );

        likeUsOnFacebookButton.setOnClickListener( view ->
        {
            Intent facebookPageIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.facebook.com/pg/example-page/posts" ) );
            startActivity( facebookPageIntent );

        } );
        btnAudioNotes.setOnClickListener(view->{
            startActivity(new Intent(mContext,UploadNotes.class));
        });
        btnMyAudioNotes.setOnClickListener(view->{
            Intent intent = new Intent( mContext, StudyMaterial.class );
            // The "isMyAudio" extra set to true is what makes the shared StudyMaterial screen
            // different from a plain study material launch.
            intent.putExtra("isMyAudio",true);
            startActivity( intent );
        });
        logoutButton.setOnClickListener( view ->
        {
            AlertDialog.Builder alertLogout = new AlertDialog.Builder( mContext );
            alertLogout.setTitle( "Logout from the device ?" );
            alertLogout.setMessage( "Are you sure you want to logout from this device ?" );
            alertLogout.setIcon( R.drawable.ic_action_warning );

            // The device token is cleared on the server before anything is cleared locally. Local
            // credentials are removed only in the success listener, so a failed write leaves the
            // user fully logged in and able to try again.
            alertLogout.setPositiveButton( "Logout", ( dialog, which ) ->
            {
                progressDialog.setMessage( "Logging out from the app..." );
                progressDialog.show();
                DatabaseReference logoutReference = FirebaseDatabase.getInstance().getReference();
                String needyParentReference = getString( R.string.database_needy_parent_reference );
                // This overwrites the user's deviceToken under the needy parent node with an empty
                // string, keyed by the uid read in onCreate.
                logoutReference.child( needyParentReference ).child( currentUserId ).child( "deviceToken" )
                        .setValue( "" )
                        .addOnSuccessListener( aVoid ->
                        {
                            // Removes every stored credential field and sets logStatus to false.
                            // apply() writes to disk in the background, so the Login screen
                            // started below may open before that write has finished.
                            SharedPreferences.Editor editor = getSharedPreferences( "Login", MODE_PRIVATE ).edit();
                            editor.remove( "uid" );
                            editor.remove( "email" );
                            editor.remove( "password" );
                            editor.remove( "accType" );
                            editor.putBoolean( "logStatus", false );
                            editor.apply();

                            progressDialog.dismiss();

                            // The screen is finished first, and on API 21 and later its task is
                            // also removed, so back from Login cannot return here. startActivity
                            // still works afterwards because the activity context remains valid
                            // until it is destroyed.
                            finish();

                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                            {
                                finishAndRemoveTask();
                            }

                            Intent logoutIntent = new Intent( mContext, Login.class );
                            startActivity( logoutIntent );

                        } )
                        .addOnFailureListener( e ->
                        {
                            progressDialog.dismiss();
                            Toast.makeText( mContext, "Unable to logout, please try again", Toast.LENGTH_SHORT ).show();
                        } );

            } );

            alertLogout.setNegativeButton( "Cancel", ( dialog, i ) ->
            {
                dialog.cancel();

            } );

            AlertDialog alertDialog = alertLogout.create();
            alertDialog.show();

        } );
    }

    /*
     * Reads the current needy user's record from the Firebase Realtime Database and opens the
     * scribe search only if a document has been uploaded and validated; otherwise the user is
     * asked to upload a document or to wait for the verification.
     *
     * */
    public void searchForScribe()
    {
        progressDialog.setMessage("Please wait a moment..");
        progressDialog.show();

        // addListenerForSingleValueEvent reads the record once and then detaches. Each tap on the
        // search button therefore triggers a fresh read.
        mDatabaseRef.child(getString(R.string.database_needy_parent_reference))
                .child(currentUserId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) //checking if the needy user record exists
                        {
                            // The dialog is dismissed before the record is examined. If the record
                            // exists but maps to a null NeedyData, no further branch runs and the
                            // tap simply ends without any message.
                            progressDialog.dismiss();
                            //user details
                            NeedyData fireUser = dataSnapshot.getValue(NeedyData.class);


                            if (fireUser != null)
                            {
                                String docUrl = fireUser.getDocumentUrl();
                                // Three cases are checked in order. A null or empty document URL
                                // leads to the upload prompt. A document that is present but not
                                // yet validated leads to the pending notice. Only a validated user
                                // reaches ScribeSearchPage.
                                if (docUrl == null || docUrl.isEmpty())
                                {
                                    //pop-up to inform user to go and verify the document
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                                    builder.setMessage("You have not uploaded any document for verification, you will not be allowed to search for volunteers until your document verification process completes.");
                                    // Because the dialog cannot be cancelled, tapping outside it
                                    // or pressing back does not close it. The user must pick one
                                    // of the buttons.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("Upload Now", (dialog, which) -> {
                                        Intent uploadDocumentIntent = new Intent(mContext, UploadNeedyDocumentExistingUsers.class);
                                        startActivity(uploadDocumentIntent);
                                        // The upload screen is started before the dialog is
                                        // cancelled. The order does not matter here, because the
                                        // dialog belongs to this activity, which stays in the back
                                        // stack.
                                        dialog.cancel();
                                    });

                                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                                        dialog.cancel();
                                    });
                                     android.app.AlertDialog alert = builder.create();
                                        alert.show();
                                } else if (!fireUser.isValidUser()) {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                                    // No upload button is offered here, since a document already
                                    // exists. The user can only close the notice and wait for
                                    // validation.
                                    builder.setMessage("Your document verification process is still in pending stage, Please try after some time, you will not be allowed to search for volunteers until your document verification process completes.");
                                    builder.setCancelable(false);
                                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                                        dialog.cancel();
                                    });
                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();

                                } else {
                                    Intent searchScribe = new Intent(mContext, ScribeSearchPage.class);
                                    startActivity(searchScribe);
                                }

                            }
                        } else {
                            // The "no record" branch covers an empty or stale uid as well as a
                            // deleted record, which is why the message suggests logging in again.
                            progressDialog.dismiss();
                            Toast.makeText(mContext, "Your details were not found, please logout and login again", Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Read errors such as a permission denial arrive here. The dialog is
                        // dismissed so the screen does not stay blocked.
                        progressDialog.dismiss();
                        Toast.makeText(mContext, "Read Failed from Database..", Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Exits only on a second back press within 2000 ms. For example, a press at 0 ms sets the flag
     * and shows a toast, and a press at 1500 ms exits. If the second press comes at 2500 ms
     * instead, the flag has already been cleared, so it shows the toast again and restarts the
     * window.
     */
    @Override
    public void onBackPressed()
    {
        if( DOUBLE_BACK_TO_EXIT_PRESSED_ONCE )
        {
            // finish() runs first, finishAndRemoveTask() also drops the task on API 21 and later,
            // and super.onBackPressed() then performs the default back handling.
            finish();

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                finishAndRemoveTask();
            }

            super.onBackPressed();

            // The return skips re-arming the flag and posting another reset task while the screen
            // is closing.
            return;
        }

        DOUBLE_BACK_TO_EXIT_PRESSED_ONCE = true;

        Toast.makeText( mContext, "Please click back again to exit", Toast.LENGTH_SHORT ).show();

        // The Handler is created without a Looper argument, so it uses the current thread's
        // looper. This method runs on the main thread, so the reset also runs on the main thread,
        // 2000 ms after the first press.
        new Handler().postDelayed( () -> DOUBLE_BACK_TO_EXIT_PRESSED_ONCE = false, 2000 );
    }
}
