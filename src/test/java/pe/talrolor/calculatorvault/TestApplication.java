package pe.talrolor.calculatorvault;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

/**
 * The app's MyApplication as Robolectric creates it for each test, all in one process: Glide lets its view
 * tag id be set once a process, so the id the previous test's application set is cleared first.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            // tagId is a private static field, so the target passed to set is null.
            Field tagId = ViewTarget.class.getDeclaredField("tagId");
            tagId.setAccessible(true);
            tagId.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If Glide has no such field, every test fails here at start-up instead of later in
            // some other test.
            throw new IllegalStateException(e);
        }
        // The field is cleared before super.onCreate, so the app's own setup can set the id again.
        super.onCreate();
    }
}
