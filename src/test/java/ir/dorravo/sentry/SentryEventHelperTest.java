/*
 * Checks under Robolectric what SentryEventHelper adds to a Sentry event. Each test registers the
 * helper for one throwable on a real SentryClient, sends an empty EventBuilder and inspects the
 * single event that arrives. Without an analytics component the event carries release,
 * environment, three tags, level, message, exception and one Proguard extra. With a component
 * stored in ComponentRegistry.metrixComponent, it also gains user data, a timestamp, stored-event
 * status and SDK version tags.
 */
package ir.dorravo.sentry;

import static org.junit.Assert.*;

import com.galnera.z2h.Host;
import com.galnera.z2h.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.connection.EventSendCallback;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.UserInterface;
import ir.dorravo.f0.MetrixComponentImpl;
import ir.dorravo.g0.ComponentRegistry;
import ir.dorravo.l0.TimeSpan;

@RunWith(RobolectricTestRunner.class)
public class SentryEventHelperTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly launched activity,
     * whose package name is handed to the helper.
     */
    private final MainActivity activity = Host.launch();

    @After
    public void unregister() {
        // The registry is static, so without this reset a component registered by one test would
        // leak into the tests after it.
        ComponentRegistry.metrixComponent = null;
    }

    /** Sends an event for the error through a real client and returns what was sent. */
    private Event report(Throwable error) {
        List<Event> sent = new ArrayList<>();
        // async=false keeps sending on the calling thread, so the callback has already run when
        // sendEvent returns, which the size check below relies on.
        SentryClient client = SentryClientFactory.sentryClient("out://localhost?async=false&compression=false");
        client.addEventSendCallback(new EventSendCallback() {
            public void onFailure(Event event, Exception exception) {
                // A failed send becomes a test failure here, rather than showing up only as an
                // empty list.
                throw new AssertionError(exception);
            }

            public void onSuccess(Event event) {
                sent.add(event);
            }
        });
        client.addBuilderHelper(new SentryEventHelper(activity.getPackageName(), error));
        client.sendEvent(new EventBuilder());
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    @Test
    public void basicFieldsWithoutAComponent() {
        Event event = report(new IllegalStateException("boom"));
        assertEquals("1.1.0", event.getRelease());
        assertEquals("stable", event.getEnvironment());
        assertEquals("com.galnera.z2h", event.getTags().get("app"));
        assertEquals(android.os.Build.BRAND, event.getTags().get("Brand"));
        assertEquals("unity", event.getTags().get("Engine"));
        // Exactly three tags proves the SDK version tags are absent when no component is
        // registered.
        assertEquals(3, event.getTags().size());
        assertEquals(Event.Level.ERROR, event.getLevel());
        assertEquals("boom", event.getMessage());
        ExceptionInterface exception = (ExceptionInterface) event.getSentryInterfaces().get(ExceptionInterface.EXCEPTION_INTERFACE);
        assertEquals("boom", exception.getExceptions().getFirst().getExceptionMessage());
        // With no component the extras hold only the Proguard flag, with no EventStoreStatus
        // entry.
        assertEquals(Map.of("Uses Proguard", false), event.getExtra());
        assertFalse(event.getSentryInterfaces().containsKey(UserInterface.USER_INTERFACE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void registeredComponentAddsUserTimeEventsAndSdkTags() {
        MetrixComponentImpl component = new MetrixComponentImpl(activity);
        long now = System.currentTimeMillis();
        // These ages are 500 ms, 90 s, 1.5 h and 2 days, and the expectations below show whole
        // units truncated: 90,000 ms gives "1 minutes" and 5,400,000 ms gives "1 hours".
        long[] ages = {500, 90_000, 5_400_000, TimeUnit.DAYS.toMillis(2)};
        for (long age : ages)
            component.eventStoreProvider.get().store(new MetrixComponentImpl.StoredEvent("event-" + age,
                    new TimeSpan(now - age, TimeUnit.MILLISECONDS)));
        // The component is registered only after its events are stored, so the report sees all
        // four.
        ComponentRegistry.metrixComponent = component;

        Event event = report(new RuntimeException("crash"));
        UserInterface user = (UserInterface) event.getSentryInterfaces().get(UserInterface.USER_INTERFACE);
        assertEquals(component.userProvider().userId(), user.getId());
        assertTrue(user.getData().containsKey("Advertisement Id") && user.getData().containsKey("Android Id"));
        // The event's timestamp must fall within 5 seconds of the test's clock and, per the next
        // check, not in the future.
        assertEquals(now, event.getTimestamp().getTime(), 5_000);
        assertTrue(event.getTimestamp().before(new Date(System.currentTimeMillis() + 1)));
        Map<String, Object> status = (Map<String, Object>) event.getExtra().get("EventStoreStatus");
        assertEquals(4, status.get("Event Count"));
        List<Map<String, Object>> events = (List<Map<String, Object>>) status.get("Events");
        assertEquals("event-500", events.get(0).get("type"));
        // The youngest event keeps aging between storing and reporting, so anything from 500 to
        // 999 millis is accepted.
        assertTrue(((String) events.get(0).get("time")).matches("(5\\d\\d|[6-9]\\d\\d) millis"));
        assertEquals("1 minutes", events.get(1).get("time"));
        assertEquals("1 hours", events.get(2).get("time"));
        assertEquals("2 days", events.get(3).get("time"));
        assertEquals("21", event.getTags().get("minSDKVersion"));
        assertEquals("30", event.getTags().get("targetSDKVersion"));
    }

    @Test
    public void errorWithoutMessageGivesAnEmptyMessage() {
        // A throwable with a null message must yield an empty message, not null.
        assertEquals("", report(new NullPointerException()).getMessage());
    }
}
