/*
 * Builds a five-level search form (state, university, course, year and subject) and opens the
 * study material for the chosen subject. States come from Room through StatesViewModel. Each lower
 * level is read once from the Firebase Realtime Database after its parent is picked, by matching
 * the picked name against the parent's stored objects to find its id. Every spinner shows a name
 * list whose index 0 is a placeholder, and a selection trims the lists below it back to that
 * placeholder before the next read refills them. The search button checks that no spinner still
 * shows its placeholder, then copies the subject's chapters into Room and starts StudyMaterial.
 */
package com.galderel.scribefinder.needy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.needy.pojo.Courses;
import com.galderel.scribefinder.needy.pojo.Subjects;
import com.galderel.scribefinder.needy.pojo.Universities;
import com.galderel.scribefinder.needy.pojo.Years;
import com.galderel.scribefinder.room.entity.ChaptersEntity;
import com.galderel.scribefinder.room.entity.StatesEntity;
import com.galderel.scribefinder.room.entity.Subject;
import com.galderel.scribefinder.room.viewModel.ChaptersViewModel;
import com.galderel.scribefinder.room.viewModel.StatesViewModel;

import java.util.ArrayList;

/**
 * State flows one way down the levels: selection callbacks write courseId and subjectId, and fetch
 * callbacks fill the lists that the next selection reads.
 */
public class UploadNotes extends AppCompatActivity {

    // creating a variable for our Database
    // Reference for Firebase.
    private DatabaseReference mDatabaseRef;

    // Creating StatesViewModel object
    private StatesViewModel mStatesViewModel;

    // Creating ChaptersViewModel object
    private ChaptersViewModel mChaptersViewModel;

    private Spinner stateSpinner, universitySpinner, courseSpinner, yearSpinner, subjectSpinner;

    /**
     * Each layout wraps the spinner of the same level. It shows an error when the search finds
     * that spinner on its placeholder, and any new selection in that spinner clears the error.
     */
    private TextInputLayout tStateSpinnerLayout, tUniversitiesSpinnerLayout, tCoursesSpinnerLayout,
            tYearSpinnerLayout, tSubjectSpinnerLayout;

    /**
     * Spinner name lists. Each is the same list its ArrayAdapter holds, so edits appear after
     * notifyDataSetChanged. Index 0 holds the placeholder added by the load methods, and every
     * reset block reads get(0) on the assumption that it is there.
     */
    final ArrayList<String> stateslist = new ArrayList<>();
    final ArrayList<String> universitylist = new ArrayList<>();
    final ArrayList<String> courselist = new ArrayList<>();
    final ArrayList<String> yearslist = new ArrayList<>();
    final ArrayList<String> subjectslist = new ArrayList<>();
    private Button btnSearchNotes;

    private static final String TAG = UploadNotes.class.getSimpleName();

    /**
     * Id of the course last matched in getYearsByCourses. The year listener passes it to the
     * subject query. It stays empty until a course name matches.
     */
    String courseId = "";
    /**
     * Id of the subject whose name matched the last selection. Picking the placeholder matches
     * nothing and leaves the earlier id, but the search refuses to run while the placeholder
     * shows.
     */
    String subjectId = "";

    /**
     * Objects behind the listed names, kept so that a name picked in a spinner can be turned back
     * into its id. Each list is cleared when its own level is delivered again.
     */
    final ArrayList<StatesEntity> statesEntityArrayList = new ArrayList<>();
    final ArrayList<Universities> universitiesArrayList = new ArrayList<>();
    final ArrayList<Courses> coursesArrayList = new ArrayList<>();
    public final ArrayList<Years> yearsArrayList = new ArrayList<>();
    final ArrayList<Subjects> subjectsArrayList = new ArrayList<>();

    /**
     * One non-cancelable dialog serves every fetch. It is created at the end of onCreate, and
     * fetches start only from selection callbacks, which the spinners deliver after they are laid
     * out.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_notes);

        // Root reference; each query below reads one child node, such as Universities or Courses,
        // from it.
        mDatabaseRef = FirebaseDatabase.getInstance().getReference();

        //Here we are getting the reference from the ViewModel
        mStatesViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication()))
                .get(StatesViewModel.class);

        //Here we are getting the reference from the ViewModel
        mChaptersViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication()))
                .get(ChaptersViewModel.class);

        // Room LiveData delivers the stored states and may run again when the table changes; each
        // delivery replaces the listed states after the placeholder. Only rows whose flag is the
        // text "true" are listed, so a stored boolean or "TRUE" is skipped.
        mStatesViewModel.getAllStates().observe(UploadNotes.this, statesEntities -> {
            Log.i(statesEntities + "", "states");
            statesEntityArrayList.clear();
            // subList(1, size) needs the placeholder at index 0. LiveData delivers only once the
            // activity is started, which is after loadStateSpinnersData has run later in onCreate,
            // so stateSpinner and its adapter also exist by then.
            stateslist.subList(1, stateslist.size()).clear();
            for (StatesEntity statesEntity : statesEntities) {
                Log.i("postSnapshot", statesEntity.getStateName() + statesEntity.getIsActive());

                if (statesEntity.getIsActive().equals("true")) {
                    statesEntityArrayList.add(statesEntity);
                    stateslist.add(statesEntity.getStateName());
                }
            }
            ((ArrayAdapter<?>) stateSpinner.getAdapter()).notifyDataSetChanged();

        });

        // Spinner elements
        stateSpinner = findViewById(R.id.stateSpinner);
        universitySpinner = findViewById(R.id.universitySpinner);
        courseSpinner = findViewById(R.id.courseSpinner);
        yearSpinner = findViewById(R.id.yearSpinner);
        subjectSpinner = findViewById(R.id.subjectSpinner);

        //Input Text Field
        tStateSpinnerLayout = findViewById(R.id.tStateSpinnerLayout);
        tUniversitiesSpinnerLayout = findViewById(R.id.tUniversitiesSpinnerLayout);
        tCoursesSpinnerLayout = findViewById(R.id.tCoursesSpinnerLayout);
        tYearSpinnerLayout = findViewById(R.id.tYearSpinnerLayout);
        tSubjectSpinnerLayout = findViewById(R.id.tSubjectSpinnerLayout);

        btnSearchNotes = findViewById(R.id.btnSearchNotes);

        //Spinners Listener
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection, the placeholder included, clears the error the search button set.
                tStateSpinnerLayout.setErrorEnabled(false);

                // Drop the old universities but keep the placeholder at index 0. This relies on
                // loadUniversitySpinnersData having added it, since get(0) on an empty list would
                // throw. The university spinner goes back to the placeholder, and its listener
                // does the same for the levels below.
                if (universitylist.size() != 1) {
                    String savedUniversity = universitylist.get(0);
                    universitylist.clear();
                    universitylist.add(savedUniversity);
                    universitySpinner.setSelection(0);
                }
                // A spinner also reports its first selection, position 0, when it is laid out, so
                // this runs once with the placeholder before the user picks anything. The
                // placeholder text matches no state unless a stored state carries that exact name,
                // so nothing is fetched then.
                getUniversityByState(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        btnSearchNotes.setOnClickListener(v -> {

            // Only the state name is trimmed; the other names are compared exactly as shown.
            String stateName = stateSpinner.getSelectedItem().toString().trim();
            String universityName = universitySpinner.getSelectedItem().toString();
            String courseName = courseSpinner.getSelectedItem().toString();
            String yearName = yearSpinner.getSelectedItem().toString();
            String subjectName = subjectSpinner.getSelectedItem().toString();

            // The checks run top to bottom and stop at the first spinner still on its placeholder,
            // so only that spinner gets an error and focus. Each text must equal the placeholder
            // added by the matching load method, or the check never fires.
            if (stateName.contentEquals("Select State")) {
                tStateSpinnerLayout.setErrorEnabled(true);
                tStateSpinnerLayout.setError("Select State");
                requestFocus(tStateSpinnerLayout);

            } else if (universityName.contentEquals("Select University")) {
                tUniversitiesSpinnerLayout.setErrorEnabled(true);
                tUniversitiesSpinnerLayout.setError("Select University");
                requestFocus(tUniversitiesSpinnerLayout);

            } else if (courseName.contentEquals("Select Course")) {
                tCoursesSpinnerLayout.setErrorEnabled(true);
                tCoursesSpinnerLayout.setError("Select Course");
                requestFocus(tCoursesSpinnerLayout);

            } else if (yearName.contentEquals("Select Year")) {
                tYearSpinnerLayout.setErrorEnabled(true);
                tYearSpinnerLayout.setError("Select Year");
                requestFocus(tYearSpinnerLayout);

            } else if (subjectName.contentEquals("Select Subject")) {
                tSubjectSpinnerLayout.setErrorEnabled(true);
                tSubjectSpinnerLayout.setError("Select Subject");
                requestFocus(tSubjectSpinnerLayout);

            } else {
                // Reached only when every spinner is past its placeholder. The id used is the one
                // the subject listener last matched by name.
                getAudioNotesBySubject(subjectId);
            }
        });

        //Universities spinner code
        universitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tUniversitiesSpinnerLayout.setErrorEnabled(false);

                // Courses go back to the placeholder before the new university's courses are read,
                // so names from the earlier university do not linger.
                if (courselist.size() != 1) {
                    String savedCourse = courselist.get(0);
                    courselist.clear();
                    courselist.add(savedCourse);
                    courseSpinner.setSelection(0);
                }

                getCoursesByUniversities(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        //Course spinner code
        courseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tCoursesSpinnerLayout.setErrorEnabled(false);

                // Subjects are trimmed only inside this branch. If the years list held just its
                // placeholder, the subjects list keeps its entries.
                if (yearslist.size() != 1) {
                    String savedYear = yearslist.get(0);
                    yearslist.clear();

                    if (subjectslist.size() != 1) {
                        String savedSubject = subjectslist.get(0);
                        subjectslist.clear();
                        subjectslist.add(savedSubject);
                        subjectSpinner.setSelection(0);
                    }
                    yearslist.add(savedYear);
                    yearSpinner.setSelection(0);
                }
                // Besides reading the years, this sets courseId, which the year listener and the
                // subject query use afterwards.
                getYearsByCourses(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        //Years spinner code
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tYearSpinnerLayout.setErrorEnabled(false);

                if (subjectslist.size() != 1) {
                    String savedSubject = subjectslist.get(0);
                    subjectslist.clear();
                    subjectslist.add(savedSubject);
                    subjectSpinner.setSelection(0);
                }

                // courseId is the field set by the last matched course; it is not read from the
                // course spinner's current item.
                getSubjectByYearAndCourse(parent.getItemAtPosition(position).toString(), courseId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tSubjectSpinnerLayout.setErrorEnabled(false);
                String selectedSubjectName = parent.getItemAtPosition(position).toString();

                // Names are compared in full. If two subjects share a name, the later one in the
                // list sets subjectId. The placeholder matches none and leaves subjectId
                // unchanged.
                for (Subjects subjects : subjectsArrayList) {
                    if (subjects.getName().equals(selectedSubjectName)) {
                        subjectId = subjects.getId();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        // below line is used to get
        // reference for our database.
        mDatabaseRef = FirebaseDatabase.getInstance().getReference();

        loadStateSpinnersData();
        loadUniversitySpinnersData();
        loadCourseSpinnersData();
        loadYearsSpinnerData();
        loadSubjectsSpinnerData();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    // Loads the chapters of the subject and opens the study material, or reports that none exist
    private void getAudioNotesBySubject(String subjectId) {
        // Built once per search; its OK button only closes the dialog.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setPositiveButton("OK", (dialog, which) -> dialog.cancel());

        // A single read of the Chapters children whose subjectId equals the given id.
        mDatabaseRef.child("Chapters").orderByChild("subjectId").equalTo(subjectId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {

                    for (DataSnapshot postChapterSnapshot : snapshot.getChildren()) {
                        // Every chapter found is handed to Room before StudyMaterial starts, and
                        // that screen receives only the subject id through the "subjectId" extra.
                        mChaptersViewModel.insert(postChapterSnapshot.getValue(ChaptersEntity.class));
                    }

                    Intent studyMaterial = new Intent(UploadNotes.this, StudyMaterial.class)
                            .putExtra("subjectId", subjectId);

                    startActivity(studyMaterial);

                } else {
                    // An empty result shows both a dialog and a long toast with the same message.
                    alertDialog.setTitle("Not Found");
                    alertDialog.setMessage("Study material for the selected criteria does not exists");
                    alertDialog.show();

                    Toast.makeText(UploadNotes.this, "study material for the selected criteria does not exists", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Focuses the layout of the spinner that failed the check. Only when focus is granted is the
     * window's keyboard mode set to always visible.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Turns the year name into its id, then reads every subject of the course and keeps those of
     * that year whose isActive text is "true". The placeholder name matches no stored year, so
     * picking it reads nothing.
     */
    private void getSubjectByYearAndCourse(String name, String courseId) {
        for (Years years : yearsArrayList) {
            if (years.getName().equals(name)) {
                String yearId = years.getId();

                progressDialog.setMessage("Fetching Subjects....");
                progressDialog.show();

                // The server filters by course only. The year match and the active check happen
                // here, client side.
                mDatabaseRef.child("Subjects").orderByChild("courseId").equalTo(courseId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            // The subjects of an earlier choice go, as their names do.
                            subjectsArrayList.clear();

                            if (snapshot.exists()) {
                                // keep only the placeholder entry
                                if (subjectslist.size() != 1) {
                                    String savedSubject = subjectslist.get(0);
                                    subjectslist.clear();
                                    subjectslist.add(savedSubject);
                                }

                                // exists() means at least one child, so this loop runs and
                                // dismisses the dialog whichever branch each child takes.
                                for (DataSnapshot postSnapshotSubjects : snapshot.getChildren()) {
                                    // The same child is read both as Subjects and as Subject, and
                                    // both shapes must map it. A missing field makes equals throw,
                                    // which the catch below logs before it closes the dialog.
                                    if (yearId.equals(postSnapshotSubjects.getValue(Subjects.class).getYearOfStudy())
                                            && postSnapshotSubjects.getValue(Subject.class).getIsActive().equals("true")) {
                                        subjectslist.add(postSnapshotSubjects.getValue(Subjects.class).getName());
                                        subjectsArrayList.add(postSnapshotSubjects.getValue(Subjects.class));
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                }
                                ((ArrayAdapter<?>) subjectSpinner.getAdapter()).notifyDataSetChanged();
                                // Only the placeholder left: no subject of this year is listed.
                                if (subjectslist.size() == 1) {
                                    Toast.makeText(UploadNotes.this, "No Subjects for " + years.getName(), Toast.LENGTH_LONG).show();
                                }

                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(UploadNotes.this, "No Subjects for " + years.getName(), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            // Any exception in the callback, such as a missing field, is logged
                            // and the dialog closed. The lists keep whatever was added before the
                            // failure.
                            Log.e(TAG, ex.getMessage());
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }
        }
    }

    /**
     * Turns the course name into its id and year count, stores the id in courseId, and reads the
     * years to list. The loop stops at the first course with that name.
     */
    private void getYearsByCourses(String name) {

//        coursesArrayList has list of Courses
        for (Courses course : coursesArrayList) {
            if (course.getName().equals(name)) {

                // If this is null, unboxing at the comparison below throws inside the try, which
                // logs it and closes the dialog.
                Long numberOfYears = course.getNumberOfYears();

                // Set before the read starts, so both the year listener and the one-year shortcut
                // below query subjects for this course.
                courseId = course.getId();

                progressDialog.setMessage("Fetching Years....");
                progressDialog.show();

                // There is no equalTo here: every child under Years is read, and only the year
                // number limits which entries are listed.
                mDatabaseRef.child("Years").orderByChild("courseId").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            // The years of an earlier choice go, as their names do.
                            yearsArrayList.clear();
                            if (snapshot.exists()) {
                                // keep only the placeholder entry
                                if (yearslist.size() != 1) {
                                    String savedYear = yearslist.get(0);
                                    yearslist.clear();
                                    yearslist.add(savedYear);
                                }

                                // With a count of 1 or less, the year layout keeps whatever
                                // visibility it had; this method never hides it.
                                if (numberOfYears > 1) {
                                    // Show the years drop down.
                                    tYearSpinnerLayout.setVisibility(View.VISIBLE);
                                }

//                                Loop through the list of Years entity
                                for (DataSnapshot postSnapshotYears : snapshot.getChildren()) {
                                    // With numberOfYears 3, entries whose year is 1, 2 or 3 are
                                    // kept and year 4 is dropped.
                                    if (postSnapshotYears.getValue(Years.class).getYear() <= numberOfYears) {
                                        yearslist.add(postSnapshotYears.getValue(Years.class).getName());
                                        yearsArrayList.add(postSnapshotYears.getValue(Years.class));
                                    }
                                }
                                ((ArrayAdapter<?>) yearSpinner.getAdapter()).notifyDataSetChanged();
                                progressDialog.dismiss();

//                                No need to select the drop down if only one year.
                                if (yearsArrayList.size() == 1) {
                                    // Position 1 is the only year after the placeholder. For
                                    // example, with numberOfYears 1 and one year entry numbered 1,
                                    // that year is selected and its subjects are read at once with
                                    // the same courseId.
                                    yearSpinner.setSelection(1);

                                    getSubjectByYearAndCourse(yearsArrayList.get(0).getName(), courseId);
                                }

                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(UploadNotes.this, "No Years for " + course.getName(), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });

                break;
            }
        }
    }

    /**
     * Turns the university name into its id and reads the courses stored under it. The loop stops
     * at the first university with that name.
     */
    private void getCoursesByUniversities(String name) {
//        universitiesArrayList has list of Universities
        for (Universities universities : universitiesArrayList) {
            if (universities.getName().equals(name)) {
                String universityId = universities.getId();

                progressDialog.setMessage("Fetching courses....");
                progressDialog.show();

                mDatabaseRef.child("Courses").orderByChild("universityId").equalTo(universityId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            // The courses of an earlier choice go, as their names do.
                            coursesArrayList.clear();
                            if (snapshot.exists()) {
                                // keep only the placeholder entry
                                if (courselist.size() != 1) {
                                    String savedCourse = courselist.get(0);
                                    courselist.clear();
                                    courselist.add(savedCourse);
                                }

                                for (DataSnapshot postSnapshotCourses : snapshot.getChildren()) {
                                    // Courses whose isActive text is not exactly "true" are
                                    // skipped, the same rule the states and universities follow.
                                    if (postSnapshotCourses.getValue(Courses.class).getIsActive().equals("true")) {
                                        courselist.add(postSnapshotCourses.getValue(Courses.class).getName());
                                        coursesArrayList.add(postSnapshotCourses.getValue(Courses.class));
                                    }
                                }
                                ((ArrayAdapter<?>) courseSpinner.getAdapter()).notifyDataSetChanged();
                                // Dismissed also when every course is inactive.
                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(UploadNotes.this, "No courses for " + universities.getName(), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });

                break;
            }
        }
    }

    /**
     * Matches the name against the active states Room delivered, then reads the universities of
     * that state. The placeholder matches no state, so nothing is read for it.
     */
    private void getUniversityByState(String name) {
//        statesEntityArrayList has list of StatesEntity
        for (StatesEntity statesEntity : statesEntityArrayList) {
            if (statesEntity.getStateName().equals(name)) {
                String stateId = statesEntity.getStateId();

                progressDialog.setMessage("Fetching University....");
                progressDialog.show();

                // Read once per state selection, so an earlier selection's read does not refill
                // the list later.
                mDatabaseRef.child("Universities").orderByChild("stateId").equalTo(stateId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            // The universities of an earlier choice go, as their names do.
                            universitiesArrayList.clear();
                            if (snapshot.exists()) {
                                // keep only the placeholder entry
                                if (universitylist.size() != 1) {
                                    String savedUniversity = universitylist.get(0);
                                    universitylist.clear();
                                    universitylist.add(savedUniversity);
                                }

                                for (DataSnapshot postSnapshotUniversities : snapshot.getChildren()) {
                                    // Only universities whose isActive text is exactly "true" are
                                    // listed; their objects are kept for the course lookup by
                                    // name.
                                    if (postSnapshotUniversities.getValue(Universities.class).getIsActive().equals("true")) {
                                        universitylist.add(postSnapshotUniversities.getValue(Universities.class).getName());
                                        universitiesArrayList.add(postSnapshotUniversities.getValue(Universities.class));
                                    }

                                    // Dismissed once per child. exists() guarantees at least one
                                    // child, so the dialog closes even when no university is
                                    // active.
                                    progressDialog.dismiss();
                                }
                                ((ArrayAdapter<?>) universitySpinner.getAdapter()).notifyDataSetChanged();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(UploadNotes.this, "No Universities for " + statesEntity.getStateName(), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
                break;
            }
        }
    }

    /**
     * Adds the placeholder and attaches an adapter that keeps this very list, so later edits to
     * universitylist appear once notifyDataSetChanged is called. It must run before any listener
     * reads get(0).
     */
    private void loadUniversitySpinnersData() {
        // Spinner Drop down elements
        universitylist.add("Select University");
        // Creating adapter for spinner
        ArrayAdapter<String> universitiesadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, universitylist);

        // Drop down layout style - list view with radio button
        universitiesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        universitySpinner.setAdapter(universitiesadapter);
    }

    /**
     * Same pattern for states. The Room observer keeps index 0 and replaces everything after it on
     * each delivery.
     */
    private void loadStateSpinnersData() {
        // Spinner Drop down elements
        stateslist.add("Select State");
        // Creating adapter for spinner
        ArrayAdapter<String> statesadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, stateslist);

        // Drop down layout style - list view with radio button
        statesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        stateSpinner.setAdapter(statesadapter);
    }

    /**
     * Same placeholder-and-adapter setup for courses. The search compares against "Select Course",
     * so the two texts must stay equal.
     */
    private void loadCourseSpinnersData() {
        // Spinner Drop down elements
        courselist.add("Select Course");

        // Creating adapter for spinner
        ArrayAdapter<String> coursesadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, courselist);

        // Drop down layout style - list view with radio button
        coursesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        courseSpinner.setAdapter(coursesadapter);
    }

    /**
     * Same setup for years. The course listener and getYearsByCourses both trim back to this
     * index-0 entry.
     */
    public void loadYearsSpinnerData() {
        // Spinner Drop down elements
        yearslist.add("Select Year");

        // Creating adapter for spinner
        ArrayAdapter<String> yearsadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, yearslist);

        // Drop down layout style - list view with radio button
        yearsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        yearSpinner.setAdapter(yearsadapter);
    }

    /**
     * Same setup for subjects. The subject listener skips this entry because no stored subject has
     * its name.
     */
    public void loadSubjectsSpinnerData() {
        // Spinner Drop down elements
        subjectslist.add("Select Subject");

        // Creating adapter for spinner
        ArrayAdapter<String> subjectsadapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, subjectslist);

        // Drop down layout style - list view with radio button
        subjectsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        subjectSpinner.setAdapter(subjectsadapter);
    }

    /**
     * Ends this screen. It has the public void (View) shape that Android requires for a click
     * handler named in a layout.
     */
    public void goBackToPreviousActivity(View view) {
        finish();
    }

}
