package com.galderel.scribefinder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells how to reach the team and opens a mail to the team's address.
 */
public class ContactUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Button sendMailButton = findViewById(R.id.contactUs_sendMail_button);
        sendMailButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.contact_us_team_email)))));
    }
}
