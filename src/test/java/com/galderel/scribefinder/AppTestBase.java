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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** Idles the main looper until done holds, for 6 s at most, while background work goes on. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Points the mail sender at a server on this machine that answers nothing for 3 s, then hangs up. */
    protected static void silentMailServer() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
        }).start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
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
