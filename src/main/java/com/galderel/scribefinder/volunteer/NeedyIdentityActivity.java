/*
 * Shows a layout holding a back icon, a mobile-number search field and a progress bar, and looks
 * all three up in onCreate. Only the back icon gets a click listener, and tapping it closes the
 * screen through goBackToPreviousActivity.
 */
package com.galderel.scribefinder.volunteer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galderel.scribefinder.R;

public class NeedyIdentityActivity extends AppCompatActivity {


    private ProgressBar progressBar;
    private ImageView backPressImageView;
    private EditText mobileNumberSearchEditText;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_needy_identity);

        backPressImageView = findViewById(R.id.needyIdentityList_back_imageView);
        mobileNumberSearchEditText=findViewById(R.id.needyIdentityList_searchByMobileNumber_editText);
        progressBar=findViewById(R.id.needyIdentityList_progressBar);
        mContext=this;



        backPressImageView.setOnClickListener(v -> goBackToPreviousActivity());
    }

    /**
     * Calls finish() and then, on API 21 and above, finishAndRemoveTask(), so on those versions
     * the task is removed from recents and not just this activity.
     */
    private void goBackToPreviousActivity() {
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }

}
