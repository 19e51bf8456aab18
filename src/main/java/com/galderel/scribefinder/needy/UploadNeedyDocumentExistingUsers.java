/*
 * Lets an existing needy user pick a document photo from the gallery, shrink it, upload it to
 * Firebase Storage under their user id, and then file it for verification in the Realtime Database
 * and mail the details to the team. The flow is: chooseFileFromStorage, with a storage permission
 * request and retry, then onActivityResult, which compresses and uploads the image and keeps its
 * download URL. After that, uploadDocument chains three database writes, and
 * registeredSuccessfullySendMail reads the sender account and mails off the main thread. name,
 * email and currentUserId come from the "Login" preferences in onCreate; one progressDialog is
 * shown by each stage and dismissed by whichever callback ends that stage.
 */
package com.galderel.scribefinder.needy;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.galderel.scribefinder.GMailSender;
import com.galderel.scribefinder.NetworkUtil;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.needy.pojo.VerificationDocument;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.Date;
import java.util.Objects;

public class UploadNeedyDocumentExistingUsers extends AppCompatActivity {

    private static final String TAG = UploadNeedyDocumentExistingUsers.class.getSimpleName();
    private DatabaseReference mDatabaseRef;
    private StorageReference mStorageRef;
    /**
     * Shared by the pick-and-upload stage and the submit stage; each success, failure or pause
     * callback is responsible for dismissing it.
     */
    private ProgressDialog progressDialog;
    private EditText file_chooser_editText;
    private ImageView documentImageViewExistingUser;
    private TextInputLayout etFileChooserLayout;
    /**
     * File URI of the compressed copy, not of the gallery original.
     */
    private Uri photoUri = null;
    /**
     * Serves as both the activity request code and the permission request code, so
     * onActivityResult and onRequestPermissionsResult both match on 1.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Filled from preferences with "" as the default when a key is missing; uploadDocument rejects
     * an empty currentUserId.
     */
    private String name, email, currentUserId;
    private Context mContext;
    /**
     * Null until the chained upload returns a download URL, and reset to null on each new pick;
     * uploadDocument uses it as the gate for submitting.
     */
    private String urlOfUploadedDocument;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_needy_document_existing_users);

        // If any lookup here throws, the remaining fields stay unset and the error is only logged.
        try {
            mDatabaseRef = FirebaseDatabase.getInstance().getReference();
            mStorageRef = FirebaseStorage.getInstance().getReference();
            progressDialog = new ProgressDialog(this);
            mContext = this;
            file_chooser_editText = findViewById(R.id.file_chooser_editText_existingUser);
            etFileChooserLayout = findViewById(R.id.etFileChooserLayout_existingUser);
            documentImageViewExistingUser = findViewById(R.id.documentImageViewExistingUser);

            SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
            name = sharedPreferences.getString("name", "");
            email = sharedPreferences.getString("email", "");
            currentUserId = sharedPreferences.getString("uid", "");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just on first launch.
        NetworkUtil.getNetworkStatus(this);

    }

    // Closes this screen and removes its task.
    public void goBackToPreviousActivity(View view) {
        this.finish();
        // Before Lollipop only finish() runs, because finishAndRemoveTask does not exist there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }

    // This method will be used to choose the document image from the gallery.
    public void chooseFileFromStorage(View view) {

        // Without permission, read and write access are requested together under the same code,
        // and the answer arrives in onRequestPermissionsResult.
        if (checkStoragePermission()) {
            Intent i = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(i, RESULT_LOAD_IMAGE);
        } else {
            Log.e(TAG, "Storage permission not given.");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RESULT_LOAD_IMAGE);
        }
    }

    // This method will use to check storage permission.
    public boolean checkStoragePermission() {

        // Only read access is checked, which is all the gallery picker needs.
        int permissionResult = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    // This method will be called when user chooses any option from the storage permission dialog.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case RESULT_LOAD_IMAGE:
                // An empty result array, as from an interrupted request, counts as a denial; only
                // the first entry, the read permission, is checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passing null is fine, since chooseFileFromStorage never reads its view.
                    chooseFileFromStorage(null);
                } else {
                    AlertDialog.Builder alertBox = new AlertDialog.Builder(mContext);
                    alertBox.setTitle("Required Permission");
                    alertBox.setIcon(R.drawable.ic_action_warning);
                    alertBox.setMessage("We need storage permission to access photos from your device, please provide permission.");
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    alertBox.setCancelable(false);
                    // "Allow" calls chooseFileFromStorage again, which re-checks the permission
                    // and asks once more if it is still missing.
                    alertBox.setPositiveButton("Allow",
                            (dialog, id) -> chooseFileFromStorage(null));

                    alertBox.setNegativeButton("Cancel",
                            (dialog, id) -> {
                                dialog.cancel();
                                Toast.makeText(mContext, "Permission not provided.", Toast.LENGTH_LONG).show();
                                Log.e(TAG, "Permission not provided.");
                            });
                    AlertDialog alert = alertBox.create();
                    alert.show();
                }
                break;
            default:
                break;
        }

    }

    // This method will be used to setup the selected document from UI.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or any other request code, is ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {

            progressDialog.setTitle("Making Your Document Ready");
            progressDialog.setMessage("Please wait a moment..");
            progressDialog.show();
            // Kept non-cancelable so the user cannot act until an upload callback dismisses it.
            progressDialog.setCancelable(false);

            Uri selectedImage = data.getData();

            // The DATA column gives a file-system path, which Compressor needs as a File rather
            // than a content URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null,
                    null, null);

            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            // This path is also what the text field shows once the upload is done.
            String imgDecodableString = cursor.getString(columnIndex);

            cursor.close();

            // A gallery row may give no file path; saveBitmapToFile tells the user when compressing fails.
            if (imgDecodableString == null) {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Unable to read this image, please choose another one.", Toast.LENGTH_LONG).show();
                return;
            }
            // On failure saveBitmapToFile has already dismissed the dialog and shown a toast, so
            // returning is enough.
            File compressedImageFile = saveBitmapToFile(new File(imgDecodableString));
            if (compressedImageFile == null) {
                return;
            }

            photoUri = Uri.fromFile(compressedImageFile);
            // The document counts only once this upload has given its download URL.
            urlOfUploadedDocument = null;

            // The preview shows the compressed copy at once, before the upload finishes.
            Picasso.get().load(photoUri).into(documentImageViewExistingUser);

            // One object per user id, so a later upload to the same path replaces the earlier
            // document.
            StorageReference filePath = mStorageRef.child(getString(R.string.storage_needy_documents_reference) + "/" + currentUserId);

            UploadTask uploadTask = filePath.putFile(photoUri);

            // From KitKat on, a failed upload rethrows its exception so the chained task fails;
            // otherwise getDownloadUrl runs against the stored object.
            uploadTask.continueWithTask(task -> {
                if (!task.isSuccessful()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        throw task.getException();
                    }
                }

                // Continue with the task to get the download URL
                return filePath.getDownloadUrl();
            }).addOnCompleteListener((Task<Uri> task) -> {
                // The URL is stored and the dialog dismissed only when the chained task succeeds
                // and returns a URI.
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if (downloadUri != null) {

                        urlOfUploadedDocument = downloadUri.toString();

                        file_chooser_editText.clearFocus();
                        // The field shows the original gallery path, not the compressed file.
                        file_chooser_editText.setText(imgDecodableString);

                        progressDialog.dismiss();
                        Toast.makeText(mContext, "Your document is ready to upload,"
                                + " click on upload button.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Log.e(TAG, "Failed...");
                }
            });

            // Percentage of bytes sent, e.g. 51200 of 204800 bytes gives 25.0, shown as "25%
            // done"; the int cast truncates, so 99.9 shows 99.
            uploadTask.addOnProgressListener(taskSnapshot -> {
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                        .getTotalByteCount();
                progressDialog.setMessage("Progress.. " + (int) progress + "% done");

            }).addOnPausedListener(taskSnapshot -> {
                // A pause is treated like a stop: the dialog closes and only a log entry is
                // written.
                progressDialog.dismiss();
                Log.e(TAG, "Failed...");

            }).addOnFailureListener(e -> {

                // This listener is on the upload itself and gives the user a toast, while the
                // chained completion listener only logs.
                progressDialog.dismiss();
                Log.e(TAG, "Failed..");
                Toast.makeText(mContext, "An error occurred, please try again.. ",
                        Toast.LENGTH_SHORT).show();
            }).addOnSuccessListener(taskSnapshot -> Log.d(TAG, "Successfully Compressed and uploaded."));
        }
    }

    // This method is used to save the compressed file.
    public File saveBitmapToFile(File file) {
        try {

            // Re-encodes the image to at most 400 pixels wide and high at quality 70 and returns
            // the new file.
            return new Compressor(mContext)
                    .setMaxWidth(400)
                    .setMaxHeight(400)
                    .setQuality(70)
                    .compressToFile(file);
        } catch (Exception e) {
            // The caller returns at once on null, so the dialog must be closed here.
            progressDialog.dismiss();
            Log.e(TAG, e.getMessage());
            Toast.makeText(mContext, "Some error occurred while compressing.", Toast.LENGTH_LONG).show();
        }
        return null;
    }

    // This method will be used to upload the document
    public void uploadDocument(View view) {
        // An empty id means the "Login" preferences held no uid.
        if (currentUserId == null || currentUserId.isEmpty()) {
            Log.e(TAG, "Current User is null");
            Toast.makeText(mContext, "An error occurred while registering, please try again.. ",
                    Toast.LENGTH_SHORT).show();
        } else {

            // Null means no image was picked, or its upload has not yet returned a URL.
            if (urlOfUploadedDocument != null) {

                progressDialog.setTitle("Uploading Document");
                progressDialog.setMessage("Please wait a moment..");
                progressDialog.show();
                progressDialog.setCancelable(false);

                // Three writes run in sequence: documentUrl, then validUser, then the verification
                // record, each starting only after the previous one succeeds. A failure stops the
                // chain and reports it, and earlier writes stay in place.
                mDatabaseRef.child(getString(R.string.database_needy_parent_reference))
                        .child(currentUserId).child("documentUrl")
                        .setValue(urlOfUploadedDocument).addOnSuccessListener(aVoid1 -> {

                    // validUser is set to false, so the user stays unverified until the document
                    // is reviewed.
                    mDatabaseRef.child(getString(R.string.database_needy_parent_reference))
                            .child(currentUserId).child("validUser").setValue(false)
                            .addOnSuccessListener(aVoid2 -> {

                        // Built with the label "Old User" and the current time as Date.toString()
                        // text, along with the other fixed values shown.
                        VerificationDocument verificationDocument = new VerificationDocument(
                                currentUserId, name, "Old User", urlOfUploadedDocument,
                                new Date().toString(), false, "", "");

                        mDatabaseRef.child(getString(R.string.database_needy_verification_documents_reference)).child(currentUserId)
                                .setValue(verificationDocument).addOnSuccessListener(aVoid3 -> {

                            // send mail that user has registered successfully.
                            registeredSuccessfullySendMail();

                        }).addOnFailureListener(e -> {

                            progressDialog.dismiss();
                            Log.e(TAG, "Failed to upload data into the document Table");
                            Toast.makeText(mContext, "An error occurred while registering, please try again.. ",
                                    Toast.LENGTH_SHORT).show();
                        });

                    }).addOnFailureListener(e -> {
                        progressDialog.dismiss();
                        Log.e(TAG, "Failed to set data for valid user");
                        Toast.makeText(UploadNeedyDocumentExistingUsers.this, "An error occurred while uploading, please try again.. ",
                                Toast.LENGTH_SHORT).show();
                    });
                })
                        .addOnFailureListener(e -> {
                            progressDialog.dismiss();
                            Log.e(TAG, "Failed to set data for document Url");
                            Toast.makeText(UploadNeedyDocumentExistingUsers.this, "An error occurred while uploading, please try again.. ",
                                    Toast.LENGTH_SHORT).show();
                        });

            } else {
                // The error appears on the file chooser's input layout instead of in a toast.
                etFileChooserLayout.setErrorEnabled(true);
                etFileChooserLayout.setError("Please select a file to upload");
            }
        }
    }

    // This method will be used to send a mail with details to verify & update the needy user
    private void registeredSuccessfullySendMail() {

        // On Froyo and below nothing is read or sent.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {

            // A one-time read of the admin node, which supplies the account that sends the mail.
            mDatabaseRef.child(getString(R.string.database_admin_parent_reference)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // requireNonNull throws if either emailId or password is missing under the
                    // admin node.
                    String fromEmail = Objects.requireNonNull(dataSnapshot.child("emailId").getValue()).toString();
                    String fromPassword = Objects.requireNonNull(dataSnapshot.child("password").getValue()).toString();

                    String subject = "Needy Document for Verification(Existing User)";

                    // Carries the user's name, email, id and document URL so the team can find the
                    // upload.
                    String body = "\n\nHi Team,\n\nPlease find the details of the document.\n\n\n"
                            + "Name : " + name
                            + "\n\nEmail ID: " + email
                            + "\n\nNeedy ID : " + currentUserId
                            + "\n\nDocument URL : " + urlOfUploadedDocument
                            + "\n\nVerify as soon as possible."
                            + "\n\nThanks & Regards,"
                            + "\nScribe Finder Team";

                    // The mail goes out on its own thread; what follows is shown on the main thread.
                    new Thread(() -> {
                        try {
                            // Sending mail is network work, which Android does not allow on the
                            // main thread.
                            GMailSender sender = new GMailSender(fromEmail, fromPassword);
                            // The admin address is both sender and recipient.
                            sender.sendMail(subject, body, fromEmail, fromEmail);

                            // Dialogs and toasts must be touched on the main thread, so the result
                            // is posted back to it.
                            runOnUiThread(() -> {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(UploadNeedyDocumentExistingUsers.this);
                                builder.setTitle("Successfully Uploaded");
                                builder.setIcon(R.drawable.ic_action_like);
                                builder.setMessage("Successfully uploaded your document & verification process has been initiated," +
                                        " Please check the status after some time. " +
                                        "If the provided document is not valid one, verification process takes more time.");
                                builder.setCancelable(false);
                                builder.setNegativeButton("Close",
                                        (dialog, id) -> {
                                            dialog.cancel();
                                            // Closing the success dialog also leaves this screen.
                                            UploadNeedyDocumentExistingUsers.this.finish();
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                finishAndRemoveTask();
                                            }
                                        });
                                android.app.AlertDialog alert = builder.create();
                                progressDialog.dismiss();
                                alert.show();
                            });

                        } catch (Exception e) {
                            // By this point all database writes have succeeded, so the user is
                            // told the document is stored and only the mail failed.
                            Log.e(TAG, "Error while sending Document validation mail");
                            Log.e(TAG, e.getMessage());
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                Toast.makeText(mContext, "Your document is uploaded, but the verification mail could not be sent. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            });
                        }
                    }).start();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Called when the admin node cannot be read, for example when access is
                    // denied; no mail is sent.
                    progressDialog.dismiss();
                    Toast.makeText(mContext, "An error occurred while uploading, please try again.. ", Toast.LENGTH_SHORT).show();
                }
            });

        }

    }
}
