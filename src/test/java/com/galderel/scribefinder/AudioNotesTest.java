/*
 * Tests a needy user's path through the study material. It covers choosing state, university,
 * course, year and subject in UploadNotes, the chapter list StudyMaterial opens, audio playback
 * through MusicService, downloads and bookmarks. Each test seeds the database with records and
 * Room with states or chapters, then drives the screens and idles the main looper so listeners and
 * posted work deliver before asserting. Spinners are set through pick, which skips position 0 and
 * names the adapter does not hold. MusicService is created once per test and registered for
 * binding, so every StudyMaterial built by study shares one player whose foreground notification
 * playing reads.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galderel.scribefinder.musicplayer.MusicService;
import com.galderel.scribefinder.needy.StudyMaterial;
import com.galderel.scribefinder.needy.UploadNotes;
import com.galderel.scribefinder.room.database.StatesRoomDatabase;
import com.galderel.scribefinder.room.entity.ChaptersEntity;
import com.galderel.scribefinder.room.entity.StatesEntity;
import com.galderel.scribefinder.room.entity.Subject;
import com.galderel.scribefinder.room.viewModel.ChaptersViewModel;
import com.galderel.scribefinder.room.viewModel.StatesViewModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

public class AudioNotesTest extends AppTestBase {
    /**
     * Null until the first study call in a test creates it. Later StudyMaterial screens in the
     * same test bind to this same instance, so playback state and notifications carry over between
     * screens.
     */
    private MusicService service;

    /**
     * The subjectId "P" matches the key notes gives "Physics" through charAt(0). The nested
     * subject map carries the name and active flag alongside the chapter.
     */
    private static Map<String, Object> chapter(String id, String name) {
        return Map.of("id", id, "name", name, "subjectId", "P", "fileUrl", "http://x/" + id + ".mp3",
                "subject", Map.of("name", "Physics", "isActive", "true"));
    }

    /**
     * Seeds two active universities (U1 in S1, U2 in S3) and one two-year course C1 under U1. It
     * adds three years, active Physics and History for Y2, inactive Chemistry for Y1, and chapter
     * CH1 of Physics. It also puts Kerala and Tamil Nadu (active) and Goa (inactive) in Room
     * before the activity starts.
     */
    private UploadNotes notes() throws Exception {
        signIn("Needy", "nina@x.com", Map.of("name", "Nina"));
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.child("Universities/U1").setValue(Map.of("id", "U1", "name", "KU", "stateId", "S1", "isActive", "true"));
        db.child("Universities/U2").setValue(Map.of("id", "U2", "name", "Anna University", "stateId", "S3", "isActive", "true"));
        db.child("Courses/C1").setValue(Map.of("id", "C1", "name", "BSc", "universityId", "U1", "isActive", "true", "numberOfYears", 2));
        // Creates Y1 to Y3 while C1 allows only two years, so searchRules can check that Year 3 is
        // held back.
        for (int y = 1; y <= 3; y++) db.child("Years/Y" + y).setValue(Map.of("id", "Y" + y, "name", "Year " + y, "year", y));
        for (String s : new String[]{"Physics", "History"})
            db.child("Subjects/" + s.charAt(0)).setValue(Map.of("id", "" + s.charAt(0), "name", s, "courseId", "C1", "yearOfStudy", "Y2", "isActive", "true"));
        // Year 1's only subject is inactive, which is what triggers the "No Subjects for Year 1"
        // toast.
        db.child("Subjects/C").setValue(Map.of("id", "C", "name", "Chemistry", "courseId", "C1", "yearOfStudy", "Y1", "isActive", "false"));
        db.child("Chapters/CH1").setValue(chapter("CH1", "Optics"));
        StatesViewModel room = new StatesViewModel((Application) context);
        room.insert(new StatesEntity("S1", "Kerala", "true"));
        room.insert(new StatesEntity("S2", "Goa", "false"));
        room.insert(new StatesEntity("S3", "Tamil Nadu", "true"));
        // Blocks until an empty task queued after the three inserts on the Room write executor has
        // run, so the states exist before UploadNotes observes them.
        StatesRoomDatabase.databaseWriteExecutor.submit(() -> { }).get();
        UploadNotes notes = Robolectric.buildActivity(UploadNotes.class).setup().get();
        Spinner states = notes.findViewById(R.id.stateSpinner);
        // Polls for up to 2 s (100 rounds of 20 ms) until the adapter holds more than its
        // position-0 entry, meaning at least one Room state has arrived.
        for (int i = 0; i < 100 && states.getAdapter().getCount() < 2; i++) { Thread.sleep(20); idle(); }
        return notes;
    }

    // UploadNotes with every level chosen: Kerala, KU, BSc, Year 2, Physics.
    private UploadNotes physicsChosen() throws Exception {
        UploadNotes notes = notes();
        pick(notes, R.id.stateSpinner, "Kerala");
        pick(notes, R.id.universitySpinner, "KU");
        pick(notes, R.id.courseSpinner, "BSc");
        pick(notes, R.id.yearSpinner, "Year 2");
        pick(notes, R.id.subjectSpinner, "Physics");
        return notes;
    }

    /**
     * Returns a StudyMaterial built from the intent after its list has loaded. On first use it
     * creates MusicService and maps binds for that component to the service's own binder, so the
     * activity's bindService reaches this instance.
     */
    private StudyMaterial study(Intent intent) throws Exception {
        if (service == null) {
            service = Robolectric.buildService(MusicService.class).create().get();
            shadowOf((Application) context).setComponentNameAndServiceForBindService(
                    new ComponentName(context, MusicService.class), service.onBind(null));
        }
        StudyMaterial study = Robolectric.buildActivity(StudyMaterial.class, intent).setup().get();
        ListView list = study.findViewById(R.id.studyMaterial_listView);
        // Waits up to 2 s for the first row, since chapters arrive from Room or the database after
        // setup returns.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) { Thread.sleep(20); idle(); }
        return study;
    }

    /**
     * Passing null as convertView makes the adapter build a row rather than reuse one. That lets
     * bookmarksChapters hold two separate views of the same chapter. The idle runs work the row
     * posts while being bound.
     */
    private static View row(StudyMaterial study, int i) {
        ListView list = study.findViewById(R.id.studyMaterial_listView);
        View row = list.getAdapter().getView(i, null, list);
        idle();
        return row;
    }

    private static String title(StudyMaterial study, int i, int id) {
        return ((TextView) row(study, i).findViewById(id)).getText().toString();
    }

    /**
     * Idles first so the service's latest notification is posted. String.valueOf turns a
     * notification without text into "null" rather than throwing.
     */
    private String playing() {
        idle();
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // A view of the MusicController's window, by its framework id name.
    private static View control(StudyMaterial study, String name) {
        // The controller's views use framework ids such as "pause" or "time_current", resolved
        // here through the system resources. They sit in a separate window, so every window the
        // shadow window manager holds is searched, and the first match is returned.
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(study.getWindowManager())).getViews()) if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    /**
     * Depth-first search returning the first ListView at or below v, or null when there is none.
     * openStateListFollowsRoom uses it to find the spinner popup's list inside its window.
     */
    private static ListView popupList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (popupList(((ViewGroup) v).getChildAt(i)) != null) return popupList(((ViewGroup) v).getChildAt(i));
        return null;
    }

    private static String text(StudyMaterial study, String name) {
        return ((TextView) control(study, name)).getText().toString();
    }

    private void store(String... names) {
        ChaptersViewModel room = new ChaptersViewModel((Application) context);
        for (int i = 0; i < names.length; i++) {
            ChaptersEntity e = new ChaptersEntity();
            e.setId("CH" + (i + 1)); e.setName(names[i]); e.setSubjectId("P"); e.setFileUrl("http://x/CH" + (i + 1) + ".mp3");
            e.subject = new Subject();
            e.subject.name = "Physics";
            room.insert(e);
        }
    }

    private static int pick(UploadNotes notes, int spinner, String name) {
        Spinner s = notes.findViewById(spinner);
        // getPosition returns -1 for a name the adapter lacks, such as an inactive state or a year
        // past the course's count.
        int at = ((ArrayAdapter<String>) s.getAdapter()).getPosition(name);
        // Position 0 holds the "Select ..." entry and -1 means absent, so only a real entry is
        // selected. The return value still lets callers assert -1.
        if (at > 0) s.setSelection(at);
        // Lets the selection listener run and the next level's load deliver before the caller
        // continues.
        idle();
        return at;
    }

    // State -> university -> course -> year -> subject; Search stores the chapters in Room and opens them, once.
    @Test
    public void searchOpensChaptersOfSubject() throws Exception {
        UploadNotes notes = physicsChosen();
        notes.findViewById(R.id.btnSearchNotes).performClick();
        idle();
        // The search must start StudyMaterial for subject P, the key derived from "Physics".
        Intent opened = shadowOf(notes).getNextStartedActivity();
        assertEquals(StudyMaterial.class.getName(), opened.getComponent().getClassName());
        assertEquals("P", opened.getStringExtra("subjectId"));
        StudyMaterial study = study(opened);
        assertEquals("Optics", title(study, 0, R.id.chapter_title));
        // Writing a second chapter after the search fires any listener still attached to Chapters.
        // A null next activity proves no second StudyMaterial was started.
        FirebaseDatabase.getInstance().getReference("Chapters/CH2").setValue(chapter("CH2", "Waves"));
        idle();
        assertNull(shadowOf(notes).getNextStartedActivity());
    }

    // Only "true" states listed; the first unset level is flagged; years capped by numberOfYears; "No Subjects" only for
    // a year without active ones; no chapters: Not Found.
    @Test
    public void searchRules() throws Exception {
        UploadNotes notes = notes();
        // Goa is stored with isActive "false", so it never reaches the adapter.
        assertEquals(-1, pick(notes, R.id.stateSpinner, "Goa"));
        notes.findViewById(R.id.btnSearchNotes).performClick();
        // The state stays at position 0 after the failed pick, so the state layout carries the
        // error.
        assertEquals("Select State", ((TextInputLayout) notes.findViewById(R.id.tStateSpinnerLayout)).getError());
        pick(notes, R.id.stateSpinner, "Kerala");
        pick(notes, R.id.universitySpinner, "KU");
        notes.findViewById(R.id.btnSearchNotes).performClick();
        // University is set but course is not, so the error moves to the course layout.
        assertEquals("Select Course", ((TextInputLayout) notes.findViewById(R.id.tCoursesSpinnerLayout)).getError());
        pick(notes, R.id.courseSpinner, "BSc");
        // C1 has numberOfYears 2, so Year 3 is filtered out even though Y3 exists.
        assertEquals(-1, pick(notes, R.id.yearSpinner, "Year 3"));
        pick(notes, R.id.yearSpinner, "Year 1");
        assertTrue(ShadowToast.showedToast("No Subjects for Year 1"));
        pick(notes, R.id.yearSpinner, "Year 2");
        // Year 2 has active Physics and History, so no toast appears.
        assertFalse(ShadowToast.showedToast("No Subjects for Year 2"));
        pick(notes, R.id.subjectSpinner, "History");
        // History has no chapters because CH1 belongs to P. The search therefore starts nothing
        // and reports the missing material instead.
        notes.findViewById(R.id.btnSearchNotes).performClick();
        idle();
        assertNull(shadowOf(notes).getNextStartedActivity());
        assertEquals("study material for the selected criteria does not exists", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // A new state puts each level below it back on "Select ...", so Search flags the university.
    @Test
    public void newStateResetsLowerLevels() throws Exception {
        UploadNotes notes = physicsChosen();
        // Tamil Nadu is S3, whose only university is Anna University, so KU and everything below
        // it must be cleared.
        pick(notes, R.id.stateSpinner, "Tamil Nadu");
        notes.findViewById(R.id.btnSearchNotes).performClick();
        assertEquals("Select University", ((TextInputLayout) notes.findViewById(R.id.tUniversitiesSpinnerLayout)).getError());
        for (int id : new int[]{R.id.universitySpinner, R.id.courseSpinner, R.id.yearSpinner, R.id.subjectSpinner})
            assertEquals(0, ((Spinner) notes.findViewById(id)).getSelectedItemPosition());
    }

    // Each load closes its progress dialog: courses all inactive, no year within the course's, a subject it cannot read.
    @Test
    public void loadsCloseTheirDialog() throws Exception {
        UploadNotes notes = notes();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // MGU's only course is inactive, BCom has zero years, and Art has no isActive key. Each of
        // these loads finds nothing to list yet must still dismiss its progress dialog, which the
        // three assertions check.
        db.child("Universities/U3").setValue(Map.of("id", "U3", "name", "MGU", "stateId", "S1", "isActive", "true"));
        db.child("Courses/C3").setValue(Map.of("id", "C3", "name", "MA", "universityId", "U3", "isActive", "false", "numberOfYears", 2));
        db.child("Courses/C4").setValue(Map.of("id", "C4", "name", "BCom", "universityId", "U1", "isActive", "true", "numberOfYears", 0));
        db.child("Subjects/A").setValue(Map.of("id", "A", "name", "Art", "courseId", "C1", "yearOfStudy", "Y2"));
        pick(notes, R.id.stateSpinner, "Kerala");
        pick(notes, R.id.universitySpinner, "MGU");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pick(notes, R.id.universitySpinner, "KU");
        pick(notes, R.id.courseSpinner, "BCom");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pick(notes, R.id.courseSpinner, "BSc");
        pick(notes, R.id.yearSpinner, "Year 2");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Each load replaces the records of the one before: a one-year course chosen after another selects its year, and a
    // course named like another university's lists its own subjects.
    @Test
    public void levelsFollowEachLoad() throws Exception {
        UploadNotes notes = notes();
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // Diploma is a one-year course under KU. C2 shares the name BSc with C1 but belongs to
        // Anna University and has its own subject Botany in Y1.
        db.child("Courses/C5").setValue(Map.of("id", "C5", "name", "Diploma", "universityId", "U1", "isActive", "true", "numberOfYears", 1));
        db.child("Courses/C2").setValue(Map.of("id", "C2", "name", "BSc", "universityId", "U2", "isActive", "true", "numberOfYears", 1));
        db.child("Subjects/B").setValue(Map.of("id", "B", "name", "Botany", "courseId", "C2", "yearOfStudy", "Y1", "isActive", "true"));
        pick(notes, R.id.stateSpinner, "Kerala");
        pick(notes, R.id.universitySpinner, "KU");
        pick(notes, R.id.courseSpinner, "BSc");
        pick(notes, R.id.courseSpinner, "Diploma");
        // Switching from two-year BSc to one-year Diploma must leave Year 1 selected, not keep
        // BSc's year list.
        assertEquals("Year 1", ((Spinner) notes.findViewById(R.id.yearSpinner)).getSelectedItem());
        pick(notes, R.id.stateSpinner, "Tamil Nadu");
        pick(notes, R.id.universitySpinner, "Anna University");
        // Here "BSc" must resolve to C2 from this load, not C1 from the earlier one; otherwise
        // Botany, whose courseId is C2, would be missing from the subjects.
        pick(notes, R.id.courseSpinner, "BSc");
        assertTrue(pick(notes, R.id.subjectSpinner, "Botany") > 0);
    }

    // A state that Room adds while the state drop-down is open shows in it, once.
    @Test
    public void openStateListFollowsRoom() throws Exception {
        UploadNotes notes = notes();
        Spinner states = notes.findViewById(R.id.stateSpinner);
        // Opens the spinner's popup before Room changes, so the update has to reach an already
        // shown list.
        states.performClick();
        new StatesViewModel((Application) context).insert(new StatesEntity("S4", "Assam", "true"));
        // Polls up to 2 s while the adapter still has its first three entries: position 0, Kerala
        // and Tamil Nadu.
        for (int i = 0; i < 100 && states.getAdapter().getCount() == 3; i++) { Thread.sleep(20); idle(); }
        ListView shown = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(notes.getWindowManager())).getViews())
            if (popupList(v) != null) shown = popupList(v);
        // Four rows means Assam appears exactly once next to the three earlier entries.
        assertEquals(4, shown.getChildCount());
    }

    // A subject's chapters from Room; a tap plays one (ongoing notification) and the controller follows it,
    // a paused chapter keeps its total; next wraps; a file that cannot be opened is not played; download enqueues.
    @Test
    public void playsAndDownloadsChapters() throws Exception {
        // The player keeps a phone's state rules: a call the state does not allow throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        signIn("Needy", "nina@x.com", Map.of("name", "Nina"));
        store("Optics", "Waves");
        // Registers both chapter URLs as 120000 ms (two-minute) files, which later shows as the
        // "02:00" total.
        for (String u : new String[]{"http://x/CH1.mp3", "http://x/CH2.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(120000, 0));
        StudyMaterial study = study(new Intent(context, StudyMaterial.class).putExtra("subjectId", "P"));
        assertEquals("Waves", title(study, 1, R.id.chapter_title));
        assertEquals("Physics", title(study, 1, R.id.subject_title));
        ListView list = study.findViewById(R.id.studyMaterial_listView);
        // Taps Waves, the second row, so next can later be checked for wrap-around.
        list.performItemClick(row(study, 1), 1, 0);
        assertEquals("Waves", playing());
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Advancing the clock by 10.5 s moves playback to 10 s, shown as "00:10", with the seek
        // bar past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("00:10", text(study, "time_current"));
        assertEquals("02:00", text(study, "time"));
        assertTrue(((SeekBar) control(study, "mediacontroller_progress")).getProgress() > 0);
        assertEquals("Pause", control(study, "pause").getContentDescription().toString());
        control(study, "pause").performClick();
        idle();
        assertEquals("Play", control(study, "pause").getContentDescription().toString());
        // After pausing, the total must still read "02:00" rather than being reset.
        assertEquals("02:00", text(study, "time"));
        // Waves is the last of two chapters, so next wraps to Optics at index 0.
        control(study, "next").performClick();
        assertEquals("Optics", playing());
        // From here, opening CH1 throws. Tapping Optics then Waves checks that the failed open
        // leaves the player able to start Waves under the emulated state rules.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://x/CH1.mp3"), new IOException("404"));
        list.performItemClick(row(study, 0), 0, 0);
        list.performItemClick(row(study, 1), 1, 0);
        assertEquals("Waves", playing());

        // The download control must enqueue a DownloadManager request carrying the chapter's URL
        // and name as title.
        row(study, 1).findViewById(R.id.download).performClick();
        Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals("http://x/CH2.mp3", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals("Waves", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
    }

    // Bookmarking writes the record and flips the icons, not those of a row the list replaced; my audio notes lists
    // it; removing asks, then deletes it.
    @Test
    public void bookmarksChapters() throws Exception {
        String uid = signIn("Needy", "nina@x.com", Map.of("name", "Nina"));
        FirebaseDatabase.getInstance().getReference("Chapters/CH1").setValue(chapter("CH1", "Optics"));
        store("Optics");
        StudyMaterial study = study(new Intent(context, StudyMaterial.class).putExtra("subjectId", "P"));
        // Two separate views of the same chapter. stale stands for a row the list has since
        // replaced and must not change when row is bookmarked.
        View stale = row(study, 0), row = row(study, 0);
        // For a chapter not yet bookmarked, the visible icon is the one with id
        // remove_bookmark_chapter, so it is the one clicked to add, while bookmark_chapter starts
        // hidden.
        View add = row.findViewById(R.id.remove_bookmark_chapter), remove = row.findViewById(R.id.bookmark_chapter);
        assertEquals(View.GONE, remove.getVisibility());
        add.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> marks = (Map<?, ?>) DocumentUploadTest.read("UserChapterBookmarks");
        // The record's combined id is the chapter id followed by the user's uid, e.g. "CH1" + uid.
        assertEquals("CH1" + uid, ((Map<?, ?>) marks.values().iterator().next()).get("userChapterCombinedId"));
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(View.GONE, add.getVisibility());
        // Only the current row's icons flip; the replaced view keeps bookmark_chapter hidden.
        assertEquals(View.GONE, stale.findViewById(R.id.bookmark_chapter).getVisibility());
        // A second StudyMaterial opened as my audio notes must list the bookmarked chapter.
        assertEquals("Optics", title(study(new Intent(context, StudyMaterial.class).putExtra("isMyAudio", true)), 0, R.id.chapter_title));

        remove.performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("remove"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removal deletes the only record, so the whole bookmarks path reads as null.
        assertNull(DocumentUploadTest.read("UserChapterBookmarks"));
        assertEquals(View.VISIBLE, add.getVisibility());
    }
}
