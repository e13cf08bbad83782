// Stand-in for the analytics SDK (not part of this project): the SDK's component on a Context: device, user, time,
// app context and stored events. Nothing here tracks events: whoever plays the SDK's part stores them.
package ir.dorravo.f0;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ir.dorravo.l0.AppContext;
import ir.dorravo.l0.TimeSpan;

public final class MetrixComponentImpl {
    private final DeviceInfo deviceInfo;
    private final UserProvider userProvider;
    private final TimeProvider timeProvider = new TimeProvider();
    public final Provider<AppContext> appContextProvider;
    public final Provider<EventStore> eventStoreProvider;

    public MetrixComponentImpl(Context context) {
        deviceInfo = new DeviceInfo(context);
        userProvider = new UserProvider(context);
        AppContext appContext = new AppContext(context.getApplicationContext());
        appContextProvider = () -> appContext;
        EventStore eventStore = new EventStore();
        eventStoreProvider = () -> eventStore;
    }

    public DeviceInfo deviceInfo() {
        return deviceInfo;
    }

    public UserProvider userProvider() {
        return userProvider;
    }

    public TimeProvider timeProvider() {
        return timeProvider;
    }

    public interface Provider<T> {
        T get();
    }

    public static final class DeviceInfo {
        public final Context context;
        /** No advertising service here, so its id stays null. */
        public final AdInfo adInfo = new AdInfo();

        DeviceInfo(Context context) {
            this.context = context;
        }
    }

    public static final class AdInfo {
        public final String id = null;
    }

    public static final class UserProvider {
        private final SharedPreferences prefs;

        UserProvider(Context context) {
            prefs = context.getSharedPreferences("metrix_user", Context.MODE_PRIVATE);
        }

        /** Made once, then kept in SharedPreferences. */
        public synchronized String userId() {
            String id = prefs.getString("user_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("user_id", id).commit();
            }
            return id;
        }
    }

    public static final class TimeProvider {
        public TimeSpan now() {
            return new TimeSpan(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    public static final class EventStore {
        private final List<StoredEvent> events = new ArrayList<>();

        public synchronized void store(StoredEvent event) {
            events.add(event);
        }

        public synchronized List<StoredEvent> events() {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }
    }

    public static final class StoredEvent {
        private final String type;
        private final TimeSpan timestamp;

        public StoredEvent(String type, TimeSpan timestamp) {
            this.type = type;
            this.timestamp = timestamp;
        }

        public String eventType() {
            return type;
        }

        public TimeSpan timestamp() {
            return timestamp;
        }
    }
}
