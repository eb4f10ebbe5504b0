package ir.sellator.appnew;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

final class TestSupport {
    static final String HOME_URL = "https://portal-site.example/";
    static final String PANEL_URL = "https://portal-site.example/panel/";
    static final String VIP_URL = "https://portal-site.example/vip/";

    private TestSupport() { }

    /** Runs the main looper until the app's worker threads have posted what makes this true. */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }
}
