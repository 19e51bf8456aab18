package com.galderel.scribefinder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.galderel.scribefinder.room.database.StatesRoomDatabase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** Shared set-up: an empty back end and Room store for each test, and a signed-in user when a test needs one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;

    @Before
    public void resetBackEnd() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        FirebaseDatabase.resetForTest();
        FirebaseAuth.resetForTest();
        FirebaseStorage.resetForTest();
        FirebaseRemoteConfig.resetForTest();
        // Robolectric keeps statics between tests, while each test gets a new data folder.
        Field room = StatesRoomDatabase.class.getDeclaredField("INSTANCE");
        room.setAccessible(true);
        room.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the database holds at path, read once as the app reads it. */
    protected static DataSnapshot snapshot(String path) {
        DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s; }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out[0];
    }

    protected static Object read(String path) {
        return snapshot(path).getValue();
    }

    /** Registers, verifies and signs in a user, writes its record under accType/uid and the Login preferences. */
    protected String signIn(String accType, String email, Map<String, Object> record) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        idle();
        auth.getCurrentUser().sendEmailVerification();
        idle();
        FirebaseAuth.verifyEmailForTest(email);
        String uid = auth.getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference(accType).child(uid).setValue(record);
        context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("email", email).putString("password", "secret1")
                .putString("name", String.valueOf(record.get("name")))
                .putString("mobileNumber", String.valueOf(record.get("mobileNumber")))
                .putString("accType", accType).putBoolean("logStatus", true).apply();
        return uid;
    }
}
