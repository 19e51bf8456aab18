/*
 * Robolectric tests for posting, editing, listing and viewing scribe requests stored under
 * NeedyRequests. Geocoder is shadowed for the whole class, so every lookup, by name or by
 * coordinates, returns one address with postal code 560001 in Karnataka, Bengaluru Urban, and
 * records the calling thread. req writes request records straight to the database and midnight
 * builds dates relative to today for the date filters. confirm submits a form and accepts its
 * dialog, list builds the request list, and rows reads the exam centre of each laid-out row.
 * details builds the details screen only from intent extras. The tests cover the form's field
 * checks and date spinners, the Needy and Volunteer lists, nearby listing after the location
 * permission, its refusal dialogs, and the details actions.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galderel.scribefinder.adapters.NeedyRequestsAdapter;
import com.galderel.scribefinder.models.NeedyRequestModal;
import com.galderel.scribefinder.needy.ScribeRequirementActivity;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Registers the geocoder shadow for every test in the class, including the French-locale one.
 */
@Config(shadows = RequestsTest.PincodeGeocoder.class)
public class RequestsTest extends AppTestBase {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    /** The phone's geocoder: pincode 560001 lies in Bengaluru Urban, Karnataka (ShadowGeocoder keeps its answers per instance). */
    @Implements(Geocoder.class)
    public static class PincodeGeocoder {
        /**
         * Static because a shadow instance exists per Geocoder; confirm reads it to check the
         * lookup ran off the main thread.
         */
        static Thread thread;

        /**
         * A pincode lookup from the form gets the same single address as a coordinate lookup.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) { return place(); }

        /**
         * The nearby list resolves the GPS position through this; any coordinates give postal code
         * 560001.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) { return place(); }

        private static List<Address> place() {
            thread = Thread.currentThread();
            Address a = new Address(Locale.getDefault());
            // These coordinates equal the GPS location used in the nearby test.
            a.setLatitude(12.97);
            a.setLongitude(77.59);
            a.setAdminArea("Karnataka");
            a.setSubAdminArea("Bengaluru Urban");
            a.setPostalCode("560001");
            return Collections.singletonList(a);
        }
    }

    private static Map<String, Object> user(String pin) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", "Nina");
        m.put("mobileNumber", "9876543210");
        m.put("pincode", pin);
        return m;
    }

    /**
     * The date is stored as the decimal string of its millis; createdAt is always 1, which the
     * edit test expects to survive; updatedAt varies per call.
     */
    private static NeedyRequestModal req(String id, String needyId, String pin, long date, String status, long updatedAt) {
        NeedyRequestModal r = new NeedyRequestModal("" + date, "10:30 AM", "n@x.in", "9876543210", "Nina", needyId, pin, "Kannada",
                "Centre " + id, "Maths", status, "MG Road", id, "BSc", "Bengaluru Urban", "Karnataka", 1L, updatedAt);
        FirebaseDatabase.getInstance().getReference("NeedyRequests").child(id).setValue(r);
        return r;
    }

    /**
     * Local midnight today plus whole days, e.g. plusDays -1 gives yesterday at 00:00:00.000,
     * which the Volunteer list must exclude.
     */
    private static long midnight(long plusDays) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + plusDays * DAY;
    }

    /** Submits and confirms once the pincode lookup, done off the main thread, shows the dialog. */
    private static void confirm(Activity a) throws InterruptedException {
        // The dialog only appears after the pincode lookup, so await waits for it instead of
        // assuming it shows at once.
        a.findViewById(R.id.btnSubmitRequest).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The lookup thread recorded by the shadow must differ from the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), PincodeGeocoder.thread);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static NeedyRequestActivity list(boolean nearBy) {
        // isNearBy picks nearby listing when true and the profile or own requests when false.
        NeedyRequestActivity a = Robolectric.buildActivity(NeedyRequestActivity.class,
                new Intent().putExtra("isNearBy", nearBy)).setup().get();
        idle();
        return a;
    }

    /**
     * Only rows laid out as children are read, in display order; txtCollege shows the exam centre,
     * hence "Centre <id>".
     */
    private static String rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) s.append(((TextView) rv.getChildAt(i).findViewById(R.id.txtCollege)).getText()).append('|');
        return s.toString();
    }

    /** Fields are checked in order, each naming itself; next year lists every month, each with its own
     *  days, and keeps the chosen day; Confirm writes an open request and opens the list. */
    @Test
    public void postRequestChecksFieldsThenWritesOpenRequest() throws Exception {
        String uid = signIn("Needy", "n@x.in", user("560001"));
        ScribeRequirementActivity a = Robolectric.buildActivity(ScribeRequirementActivity.class).setup().get();
        idle();
        // The pincode pair appears twice: first it is empty, then "56000" is refused as invalid,
        // then "560001" passes.
        int[][] fields = {{R.id.etSubjectLayout, R.id.etSubject}, {R.id.etCourseLayout, R.id.etCourse}, {R.id.etLanguageLayout, R.id.etLanguage},
                {R.id.etExamCentreLayout, R.id.etExamCentre}, {R.id.etAddressLayout, R.id.etAddress}, {R.id.etPincodeLayout, R.id.etPincode},
                {R.id.etPincodeLayout, R.id.etPincode}};
        String[] errors = {"Please enter Subject Name", "Please enter course", "Please enter language", "Please enter exam centre",
                "Please enter address", "Please enter Pincode", "Please enter Valid Pincode"};
        String[] values = {"Maths", "BSc", "Kannada", "City College", "MG Road", "56000", "560001"};
        // Each round submits, expects the error of the next unfilled field, then fills it, so a
        // field only errors once all earlier ones are valid.
        for (int i = 0; i < fields.length; i++) {
            a.findViewById(R.id.btnSubmitRequest).performClick();
            assertEquals(errors[i], String.valueOf(((TextInputLayout) a.findViewById(fields[i][0])).getError()));
            if (i == 2) assertEquals("Please specify language", ShadowToast.getTextOfLatestToast());
            ((TextView) a.findViewById(fields[i][1])).setText(values[i]);
        }
        // The last value was filled but never submitted, so no confirmation dialog exists yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Spinner day = a.findViewById(R.id.DateSpinner), month = a.findViewById(R.id.MonthSpinner), year = a.findViewById(R.id.YearSpinner);
        // Index 1 is next year, where all 12 months must be offered.
        year.setSelection(1);
        idle();
        assertEquals(12, month.getCount());
        month.setSelection(1);
        idle();
        Calendar feb = Calendar.getInstance();
        // February's length in the chosen year, 28 or 29, is what the day spinner must list.
        feb.set(Integer.parseInt("" + year.getSelectedItem()), Calendar.FEBRUARY, 1);
        assertEquals(feb.getActualMaximum(Calendar.DAY_OF_MONTH), day.getCount());
        // Choosing February's last day and then January must keep that day while January offers 31
        // days.
        day.setSelection(day.getCount() - 1);
        idle();
        month.setSelection(0);
        idle();
        // Both sides are concatenated: for a 28-day February, day count 31 with selected day 28
        // gives "3128" on each side.
        assertEquals("" + day.getCount() + feb.getActualMaximum(Calendar.DAY_OF_MONTH), "31" + day.getSelectedItem());
        // The spinner items are day, full month name and year, so this parse gives the millis the
        // request must store.
        long date = new SimpleDateFormat("dd/MMMM/yyyy").parse(day.getSelectedItem() + "/" + month.getSelectedItem() + "/" + year.getSelectedItem()).getTime();
        confirm(a);

        DataSnapshot all = snapshot("NeedyRequests");
        assertEquals(1, all.getChildrenCount());
        DataSnapshot one = all.getChildren().iterator().next();
        NeedyRequestModal r = one.getValue(NeedyRequestModal.class);
        // The key doubles as requestId; status is open; district and state come from the shadowed
        // geocoder.
        assertEquals(Arrays.asList(one.getKey(), "open", uid, "560001", "" + date, "Karnataka", "Bengaluru Urban", "City College"),
                Arrays.asList(r.getRequestId(), r.getStatus(), r.getNeedyId(), r.getPinCode(), r.getDate(), r.getState(), r.getDistrict(), r.getExamCentre()));
        // A new request opens the list after confirming.
        assertEquals(NeedyRequestActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a French phone too, the form shows the request's day, month name, year (January of next
     *  year); Confirm keeps them, the status and the creation time. */
    @Test
    @Config(qualifiers = "fr")
    public void editShowsRequestDateAndConfirmKeepsIt() throws Exception {
        signIn("Needy", "n@x.in", user("560001"));
        Calendar c = Calendar.getInstance();
        // January 31 of next year at midnight, a day that only fits if January's 31 days are
        // offered.
        c.set(c.get(Calendar.YEAR) + 1, Calendar.JANUARY, 31, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A closed request owned by someone else, to check that editing keeps the status.
        req("r1", "someone", "560001", c.getTimeInMillis(), "closed", 5L);
        ScribeRequirementActivity a = Robolectric.buildActivity(ScribeRequirementActivity.class,
                new Intent().putExtra("isEdit", true).putExtra("requestId", "r1")).setup().get();
        idle();
        Spinner day = a.findViewById(R.id.DateSpinner), month = a.findViewById(R.id.MonthSpinner), year = a.findViewById(R.id.YearSpinner);
        // Formatting with Locale.ENGLISH asserts the spinners show English month names even under
        // the French qualifier.
        assertEquals(new SimpleDateFormat("dd/MMMM/yyyy", Locale.ENGLISH).format(c.getTime()), day.getSelectedItem() + "/" + month.getSelectedItem() + "/" + year.getSelectedItem());
        assertEquals("Centre r1", ((TextView) a.findViewById(R.id.etExamCentre)).getText().toString());
        confirm(a);
        DataSnapshot all = snapshot("NeedyRequests");
        assertEquals(1, all.getChildrenCount());
        // The date stays the same millis string, and status and createdAt are kept rather than
        // reset.
        assertEquals("" + c.getTimeInMillis(), all.child("r1").child("date").getValue());
        assertEquals(Arrays.asList("closed", 1L), Arrays.asList(all.child("r1/status").getValue(), all.child("r1/createdAt").getValue()));
        // Editing opens no list; the form just finishes.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    /** A Needy sees own requests newest first; a closed row is dimmed and disabled; details opens with the request. */
    @Test
    public void needySeesOwnRequestsNewestFirst() {
        String uid = signIn("Needy", "n@x.in", user("560001"));
        // Two of the user's requests plus one by someone else, which must not appear.
        req("old", uid, "560001", midnight(-3), "closed", 1L);
        req("new", uid, "560001", midnight(3), "open", 2L);
        req("other", "someone", "560001", midnight(3), "open", 3L);
        NeedyRequestActivity a = list(false);
        assertEquals("Centre new|Centre old|", rows(a));
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        View closed = rv.getChildAt(1), open = rv.getChildAt(0);
        // A closed row is dimmed to 0.4 alpha, shows the closed label and disables its details
        // button.
        assertEquals(0.4f, closed.getAlpha(), 0.01);
        assertEquals(View.VISIBLE, closed.findViewById(R.id.txtRequestClose).getVisibility());
        assertFalse(closed.findViewById(R.id.requestDetailsButton).isEnabled());
        assertEquals(1f, open.getAlpha(), 0);
        open.findViewById(R.id.requestDetailsButton).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(NeedyRequestDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("new", details.getStringExtra("requestId"));
        // The date extra is the millis string as stored.
        assertEquals("" + midnight(3), details.getStringExtra("date"));
    }

    /** A row reused for an open request after a closed one looks open. */
    @Test
    public void reusedRowOfClosedRequestShowsOpenRequestOpen() {
        // Both requests go into one holder, closed first, so anything the closed binding sets must
        // be undone by the open one.
        NeedyRequestsAdapter ad = new NeedyRequestsAdapter(Arrays.asList(req("c", "u", "1", 0, "closed", 1L), req("o", "u", "1", 0, "open", 1L)), context);
        // The FrameLayout only serves as a parent for inflating the row.
        NeedyRequestsAdapter.MyViewHolder h = ad.onCreateViewHolder(new FrameLayout(context), 0);
        ad.onBindViewHolder(h, 0);
        ad.onBindViewHolder(h, 1);
        assertEquals(1f, h.itemView.getAlpha(), 0);
        assertEquals(View.GONE, h.requestClosed.getVisibility());
        assertTrue(h.itemView.isEnabled() && h.btnRequestDetails.isEnabled());
    }

    /** A Volunteer sees the profile pincode's requests dated today or later; none there shows "no requests". */
    @Test
    public void volunteerSeesAreaRequestsFromToday() {
        String uid = signIn("Volunteer", "v@x.in", user("560001"));
        // Yesterday's request falls before today's midnight and is dropped; one dated exactly at
        // today's midnight is kept.
        req("past", "n1", "560001", midnight(-1), "open", 4L);
        req("today", "n1", "560001", midnight(0), "open", 1L);
        req("later", "n2", "560001", midnight(5), "open", 2L);
        // A request in another pincode is filtered out even though it is open and dated later.
        req("far", "n2", "110001", midnight(5), "open", 3L);
        NeedyRequestActivity a = list(false);
        assertEquals("Centre later|Centre today|", rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.tvNoRequests).getVisibility());

        // The list follows the profile's current pincode, so a rebuilt list for an empty pincode
        // shows the no-requests text.
        FirebaseDatabase.getInstance().getReference("Volunteer").child(uid).child("pincode").setValue("999999");
        a = list(false);
        assertEquals("", rows(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoRequests).getVisibility());
    }

    /** Near me asks for the location permission, then takes the GPS position's postal code and lists the requests there. */
    @Test
    public void nearbyListsRequestsOfCurrentPostalCode() {
        // The profile pincode 110001 differs from the GPS position's 560001, so the nearby list
        // must list "here" and not "home".
        signIn("Volunteer", "v@x.in", user("110001"));
        req("here", "n1", "560001", midnight(1), "open", 1L);
        req("home", "n1", "110001", midnight(1), "open", 2L);
        LocationManager lm = context.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and holds a last known fix at the geocoder shadow's coordinates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        NeedyRequestActivity a = list(true);
        // Nothing is listed before the location permission is granted.
        assertEquals("", rows(a));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 99 is the request code the list uses for the location permission, as the next test
        // checks.
        a.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Centre here|", rows(a));
    }

    /** A refused location permission shows the settings dialog, or, with a rationale, offers to ask again. */
    @Test
    public void refusedLocationPermissionShowsDialogs() {
        signIn("Volunteer", "v@x.in", user("110001"));
        NeedyRequestActivity a = list(true);
        String[] perm = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Kept so the later request can be shown to be a new one.
        Object asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(99, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(99, perm, new int[]{PackageManager.PERMISSION_DENIED});
        // Without a rationale, the dialog offers to open the app's details settings.
        assertEquals("Location permission required", dialogButton(android.R.id.button1, "open settings"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galderel.scribefinder", settings.getDataString());

        // With a rationale to show, the dialog instead offers to ask again, and that issues a
        // fresh request.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(perm[0], true);
        a.onRequestPermissionsResult(99, perm, new int[]{PackageManager.PERMISSION_DENIED});
        dialogButton(android.R.id.button1, "Request again");
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    /**
     * Clicks the labelled button of the latest appcompat dialog and returns the dialog's title,
     * read after the click.
     */
    private static String dialogButton(int button, String label) {
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView b = d.findViewById(button);
        assertEquals(label, b.getText().toString());
        b.performClick();
        idle();
        return String.valueOf(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    /** The details show the request; Navigate opens maps; a Needy closes it after confirming. */
    @Test
    public void detailsShowRequestNavigateAndClose() {
        signIn("Needy", "n@x.in", user("560001"));
        req("r1", "u", "560001", midnight(2), "open", 1L);
        NeedyRequestDetailsActivity a = details("r1", midnight(2));
        // The exam date is shown as dd-MMM-yyyy from the millis string extra.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date(midnight(2))), a.examDate.getText().toString());
        assertEquals("Maths", a.subject.getText().toString());
        // A Needy sees Edit on a future request.
        assertEquals(View.VISIBLE, a.btnEditRequest.getVisibility());
        a.navigate.performClick();
        Intent maps = shadowOf(a).getNextStartedActivity();
        // The address is URL-encoded into a geo URI, and the intent is aimed at the Google Maps
        // package.
        assertEquals("geo:0,0?q=MG%20Road", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        a.btnEditRequest.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(ScribeRequirementActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isEdit", false));
        assertEquals("r1", edit.getStringExtra("requestId"));

        // A new screen is built, as the one above has already started the edit screen.
        a = details("r1", midnight(2));
        a.needyButton.performClick();
        dialogButton(android.R.id.button1, "Yes");
        // Accepting the dialog sets the stored status to closed and finishes the screen.
        assertEquals("closed", snapshot("NeedyRequests/r1/status").getValue());
        assertTrue(a.isFinishing());
    }

    /** A past request cannot be edited; a Volunteer dials the needy. */
    @Test
    public void detailsPastNotEditableVolunteerDials() {
        signIn("Needy", "n@x.in", user("560001"));
        // A date before today hides Edit even for a Needy.
        assertEquals(View.GONE, details("r1", midnight(-1)).btnEditRequest.getVisibility());
        signIn("Volunteer", "v@x.in", user("560001"));
        // For a Volunteer Edit stays hidden, and the same button dials the phoneNumber extra
        // instead of closing the request.
        NeedyRequestDetailsActivity a = details("r1", midnight(2));
        assertEquals(View.GONE, a.btnEditRequest.getVisibility());
        a.needyButton.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());
    }

    /**
     * The screen gets date, subject, location and phone from these extras; the date goes as a
     * millis string.
     */
    private static NeedyRequestDetailsActivity details(String id, long date) {
        Intent i = new Intent().putExtra("requestId", id).putExtra("date", "" + date).putExtra("subject", "Maths")
                .putExtra("examLocation", "MG Road").putExtra("phoneNumber", "9876543210");
        return Robolectric.buildActivity(NeedyRequestDetailsActivity.class, i).setup().get();
    }
}
