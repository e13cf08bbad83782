// Stand-in for the ad SDK (not part of this project, no network): runs a task on the main thread, at once when already there.
package ir.tapsell.plus;

import android.os.Handler;
import android.os.Looper;

public class UiThread {
    public static void run(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
