/*
 * Robolectric tests of the upload screen where an existing Needy user picks, previews and sends a
 * verification document. Each test starts from a fresh sign-in and a freshly built screen. The
 * pick helper stands in for the gallery by capturing the ACTION_PICK intent and handing back a
 * chosen Uri. The main test picks three times in a fixed order: an empty file that fails to
 * compress, a compressed copy deleted before upload, then a good image. That last pick must be
 * uploaded, written under both Needy and NeedyVerificationDocuments, and mailed to the admin
 * through a local GreenMail SMTP server.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galderel.scribefinder.needy.UploadNeedyDocumentExistingUsers;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import javax.mail.internet.MimeMessage;

public class DocumentUploadTest extends AppTestBase {
    /**
     * Key returned by signIn; every database path the tests read back is built from it.
     */
    private String uid;
    private UploadNeedyDocumentExistingUsers screen;

    @Before
    public void open() {
        // Runs before the screen is built, so the activity is created with a signed-in Needy
        // session already in place.
        uid = signIn("Needy", "nina@x.com", Map.of("name", "Nina", "mobileNumber", "9876543210"));
        screen = Robolectric.buildActivity(UploadNeedyDocumentExistingUsers.class).setup().get();
    }

    /**
     * Needs READ_EXTERNAL_STORAGE granted first; without it the click requests permission instead
     * (see the second test), getNextStartedActivity returns null and getAction throws. The shadow
     * records the pick intent rather than launching it, and receiveResult delivers RESULT_OK with
     * the Uri as if the gallery had answered.
     */
    private void pick(Uri picked) {
        screen.findViewById(R.id.file_chooser_editText_existingUser).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    // Pick from the gallery, compress, upload, show; Upload writes the records, mails the admin, confirms.
    @Test
    public void uploadsDocumentAndMailsAdmin() throws Exception {
        // A dynamic port avoids clashes with other listeners; the admin login set here matches the
        // Admin record written below, so the screen's SMTP login can succeed.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.setUser("admin@x.com", "admin@x.com", "pw");
        mail.start();
        // Points JavaMail at the local server; the finally block clears both properties so later
        // tests do not inherit them.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
        try {
            // Picasso takes its context from this provider, which Robolectric does not start by
            // itself.
            Robolectric.setupContentProvider(PicassoProvider.class);
            // The Admin node holds the address and password the screen uses to send the
            // verification mail.
            FirebaseDatabase.getInstance().getReference("Admin").setValue(Map.of("emailId", "admin@x.com", "password", "pw"));
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, "id.jpg");
            // The insert only creates a MediaStore row; the DATA column then gives the file path
            // assigned to it, which does not exist on disk yet.
            Uri picked = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            Cursor row = context.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            row.moveToFirst();
            File photo = new File(row.getString(0));
            row.close();
            // Creates the parent folders so the JPEG can be written to that path after the first,
            // failing pick.
            photo.getParentFile().mkdirs();
            pick(picked); // no image in the file yet: compressing fails
            assertEquals("Some error occurred while compressing.", ShadowToast.getTextOfLatestToast());
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A blank 800 by 600 bitmap at JPEG quality 90 is enough for the next pick to
                // decode and compress it.
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            pick(picked);
            // Index 0 assumes the compressed copy is the only file in cache/images; it is removed
            // before idle lets the queued work run.
            new File(context.getCacheDir(), "images").listFiles()[0].delete(); // so the upload fails
            idle();
            assertEquals("An error occurred, please try again.. ", ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.btnUploadDocument).performClick();
            idle();
            // The failed pick leaves no file selected, so Upload only sets the field error and
            // writes no verification record.
            assertEquals("Please select a file to upload", ((TextInputLayout) screen.findViewById(R.id.etFileChooserLayout_existingUser)).getError());
            assertNull(read("NeedyVerificationDocuments/" + uid));
            // Let Picasso give up on the deleted file before the same image is picked again.
            for (int i = 0; i < 25; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

            // Third pick of the same Uri, now with a readable image and no stale Picasso failure
            // pending.
            pick(picked);
            ImageView shown = screen.findViewById(R.id.documentImageViewExistingUser);
            // Picasso batches its results on its own looper after a delay: let the shared clock run too.
            for (int i = 0; i < 100 && shown.getDrawable() == null; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }
            // The wait above gives up after 100 rounds of 20 ms, so this fails if Picasso never
            // delivered the preview.
            assertNotNull(shown.getDrawable());
            idle();
            assertEquals("Your document is ready to upload, click on upload button.", ShadowToast.getTextOfLatestToast());
            // The field shows the original gallery path, not the path of the compressed cache
            // copy.
            assertEquals(photo.getPath(), ((EditText) screen.findViewById(R.id.file_chooser_editText_existingUser)).getText().toString());

            screen.findViewById(R.id.btnUploadDocument).performClick();
            // The progress dialog is replaced by the result dialog once the upload finishes, so
            // waiting for a non-progress latest dialog waits for completion.
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Map<?, ?> needy = (Map<?, ?>) read("Needy/" + uid);
            String url = (String) needy.get("documentUrl");
            File stored = new File(Uri.parse(url).getPath());
            // Equal lengths show that the stored document is the compressed cache copy, not the
            // original 800 by 600 JPEG.
            assertEquals(new File(context.getCacheDir(), "images").listFiles()[0].length(), stored.length());
            // A newly uploaded document marks the user as not yet valid until an admin checks it.
            assertEquals(false, needy.get("validUser"));
            assertEquals(url, read("NeedyVerificationDocuments/" + uid + "/documentUrl"));
            // Index 0 is the only message expected so far: the mail for this successful upload.
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Needy Document for Verification(Existing User)", sent.getSubject());
            // The body carries the same URL stored in the database, so the admin can open the
            // document.
            assertTrue(GreenMailUtil.getBody(sent).contains(url));
            assertEquals("Successfully Uploaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

            // A mail server that holds the mail does not hold the screen, and its failure is told.
            silentMailServer();
            // The click and idle must finish within 2 s, which the mail send must not block; the
            // progress dialog still showing proves the upload is still pending.
            long start = System.nanoTime();
            screen.findViewById(R.id.btnUploadDocument).performClick();
            idle();
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("mail could not be sent"));
        } finally {
            // Stopping the server and clearing the properties happens even when an assertion above
            // fails.
            mail.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }

    // Without storage permission it is asked for and a refusal explains why; Upload with no file is refused.
    @Test
    public void refusesWithoutPermissionOrFile() {
        // Storage permission was never granted in this test, so clicking the field requests it
        // instead of starting a pick.
        screen.findViewById(R.id.file_chooser_editText_existingUser).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The denial is delivered straight to the activity with the recorded request code, and the
        // screen answers with an explanatory dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TextView why = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(why.getText().toString().startsWith("We need storage permission"));

        // Nothing was picked, so Upload must stop at the field error.
        screen.findViewById(R.id.btnUploadDocument).performClick();
        idle();
        assertEquals("Please select a file to upload", ((TextInputLayout) screen.findViewById(R.id.etFileChooserLayout_existingUser)).getError());
        // Upload with no file writes no documentUrl to the user's record.
        assertNull(read("Needy/" + uid + "/documentUrl"));
    }
}
