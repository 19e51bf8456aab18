package com.galderel.scribefinder;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by NetworkUtil when there is no network. Retry closes it, so the screen below checks the
 * connection again in its onResume.
 */
public class InternetConnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_connection);

        Button retryButton = findViewById(R.id.internetConnection_retry_button);
        retryButton.setOnClickListener(view -> finish());
    }
}
