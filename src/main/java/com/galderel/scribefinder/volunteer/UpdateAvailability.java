/*
 * Lets the user pick the weekdays they are available, keeping availableDaysList in step with eight
 * checkboxes. A click on any box goes to onCheckboxClicked. The all-days box sets or clears all
 * seven day boxes and rewrites the list in one pass, while a single day box adds or removes its
 * own label text. updateAvailability prints the collected list to standard output. Both public
 * View methods have the form that XML android:onClick handlers require.
 */
package com.galderel.scribefinder.volunteer;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.galderel.scribefinder.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateAvailability extends AppCompatActivity {

    private CheckBox all_days_checkbox, monday_checkbox, tuesday_checkbox, wednesday_checkbox, thursday_checkbox, friday_checkbox, saturday_checkbox, sunday_checkbox;
    /**
     * A plain list; the all-days branch clears it before adding, so no day appears twice.
     */
    private List<String> availableDaysList = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_availability);

        all_days_checkbox = findViewById(R.id.all_days_checkbox);
        monday_checkbox = findViewById(R.id.monday_checkbox);
        tuesday_checkbox = findViewById(R.id.tuesday_checkbox);
        wednesday_checkbox = findViewById(R.id.wednesday_checkbox);
        thursday_checkbox = findViewById(R.id.thursday_checkbox);
        friday_checkbox = findViewById(R.id.friday_checkbox);
        saturday_checkbox = findViewById(R.id.saturday_checkbox);
        sunday_checkbox = findViewById(R.id.sunday_checkbox);


    }

    /**
     * Closes this screen and, from API 21 on, also removes its task from recents through
     * finishAndRemoveTask.
     */
    public void goBackToPreviousActivity(View v) {
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }

    public void onCheckboxClicked(View v) {
        // Is the view now checked?
        boolean checked = ((CheckBox) v).isChecked();
        // Single-day boxes add or remove this label text, while the all-days branch writes fixed
        // English day names. The two agree only when the labels read exactly the same.
        String checkBoxText = ((CheckBox) v).getText().toString();


        if (v == all_days_checkbox) {
            if (checked) {
                // setChecked changes the boxes without firing their onClick, so the list is
                // rewritten directly below rather than through the single-day branch.
                monday_checkbox.setChecked(true);
                tuesday_checkbox.setChecked(true);
                wednesday_checkbox.setChecked(true);
                thursday_checkbox.setChecked(true);
                friday_checkbox.setChecked(true);
                saturday_checkbox.setChecked(true);
                sunday_checkbox.setChecked(true);

                // Clears first, so days already listed are not added a second time.
                availableDaysList.clear();
                availableDaysList.add("Monday");
                availableDaysList.add("Tuesday");
                availableDaysList.add("Wednesday");
                availableDaysList.add("Thursday");
                availableDaysList.add("Friday");
                availableDaysList.add("Saturday");
                availableDaysList.add("Sunday");
            } else {
                monday_checkbox.setChecked(false);
                tuesday_checkbox.setChecked(false);
                wednesday_checkbox.setChecked(false);
                thursday_checkbox.setChecked(false);
                friday_checkbox.setChecked(false);
                saturday_checkbox.setChecked(false);
                sunday_checkbox.setChecked(false);

                // Each day is listed at most once, so one remove per day empties the list.
                availableDaysList.remove("Monday");
                availableDaysList.remove("Tuesday");
                availableDaysList.remove("Wednesday");
                availableDaysList.remove("Thursday");
                availableDaysList.remove("Friday");
                availableDaysList.remove("Saturday");
                availableDaysList.remove("Sunday");
            }
        } else {
            // Checking or unchecking one day never changes the all-days box itself.
            if (checked) {
                // add does not check for an entry that is already there; remove drops only the
                // first equal string.
                availableDaysList.add(checkBoxText);
            } else {
                availableDaysList.remove(checkBoxText);
            }
        }

    }

    /**
     * Only prints the collected days.
     */
    public void updateAvailability(View v)
    {
        // Prints a "Data" header, then one day per line in insertion order. For example, checking
        // Tuesday and then Monday prints Data, Tuesday, Monday.
        System.out.println("Data");
        for (String s : availableDaysList)
            System.out.println(s);
    }


}
