/*
 * Fills in a Sentry event for one caught Throwable. It adds a fixed release, environment and
 * engine tag, the package name, the device brand, the error's message and its exception. When
 * ComponentRegistry holds a component, it also adds user identity, the types and ages of the
 * stored events, the current time and the app's SDK levels. Every step chains on a nullable
 * builder, so a null builder leaves nothing changed. The SDK lookups return null instead of
 * throwing, and then show up as the tag text "null".
 */
package ir.dorravo.sentry

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.helper.EventBuilderHelper
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.UserInterface
import ir.dorravo.Metrix
import ir.dorravo.f0.MetrixComponentImpl
import ir.dorravo.g0.ComponentRegistry
import ir.dorravo.g0.ValueUtils
import ir.dorravo.l0.AppContext
import ir.dorravo.l0.TimeSpan
import java.util.Date
import java.util.concurrent.TimeUnit

class SentryEventHelper(
    val applicationPackageName: String,
    val error: Throwable
) : EventBuilderHelper {

    override fun helpBuildingEvent(eventBuilder: EventBuilder?) {
        eventBuilder
            ?.withRelease("1.1.0")
            ?.withEnvironment(Environment.STABLE.toString())
            ?.withTag("app", applicationPackageName)
            ?.withTag("Brand", Build.BRAND)
            ?.withTag("Engine", "unity")
            ?.withLevel(Event.Level.ERROR)
            ?.withMessage(error.message ?: "")
            ?.withSentryInterface(ExceptionInterface(error))
            ?.withExtra(
                "Uses Proguard",
                // The canonical name only differs when the SDK classes were renamed by an obfuscator
                Metrix::class.java.canonicalName != "ir.dorravo.Metrix"
            )


        // The user, timestamp, event-store and SDK details are added only when a component is
        // registered; otherwise the event carries just the fixed fields above.
        ComponentRegistry.metrixComponent?.let {
            val component = it as MetrixComponentImpl
            val deviceInfo = component.deviceInfo()
            val userProvider = component.userProvider()
            val timeProvider = component.timeProvider()
            val generalContext = component.appContextProvider.get()
            // Reading the clock once gives every event's age the same reference point as the event
            // timestamp set below.
            val now = timeProvider.now()
            val events = component.eventStoreProvider.get().events()
            val eventsMap = events.map { event ->
                mapOf(
                    "type" to event.eventType(),
                    // Age of the stored event, expressed in the largest unit that is at least one
                    "time" to now.elapsedSince(event.timestamp()).let { elapsed ->
                        when {
                            // The thresholds are tested from smallest to largest, and the unit
                            // conversions truncate. For example, 90 seconds elapsed fails the
                            // one-minute test but passes the one-hour test, so it reads "1
                            // minutes".
                            elapsed.compareTo(ValueUtils.seconds(1L)) < 0 ->
                                "$elapsed millis"
                            elapsed.compareTo(TimeSpan(1L, TimeUnit.MINUTES)) < 0 ->
                                "${elapsed.timeUnit.toSeconds(elapsed.value)} seconds"
                            elapsed.compareTo(TimeSpan(1L, TimeUnit.HOURS)) < 0 ->
                                "${elapsed.timeUnit.toMinutes(elapsed.value)} minutes"
                            elapsed.compareTo(TimeSpan(1L, TimeUnit.DAYS)) < 0 ->
                                "${elapsed.timeUnit.toHours(elapsed.value)} hours"
                            else ->
                                "${elapsed.timeUnit.toDays(elapsed.value)} days"
                        }
                    }
                )
            }
            // The per-event list travels together with its size under a single extra key.
            val extras: Map<String, Any> = mapOf(
                "Events" to eventsMap,
                "Event Count" to events.size
            )

            // Only the id and the data map are set; the username, IP address and email arguments
            // stay null.
            eventBuilder?.withSentryInterface(
                UserInterface(
                    userProvider.userId(), null, null, null,
                    mapOf(
                        "Advertisement Id" to deviceInfo.adInfo.id,
                        "Android Id" to ValueUtils.normalize(
                            Settings.Secure.getString(deviceInfo.context.contentResolver, "android_id")
                        )
                    )
                )
            )
                ?.withTimestamp(Date(now.millis()))
                ?.withExtra(
                    "EventStoreStatus", extras
                )
                ?.withTag(
                    "minSDKVersion", getMinSdkVersion(generalContext).toString()
                )
                ?.withTag(
                    "targetSDKVersion", getTargetSdkVersion(generalContext).toString()
                )
        }

    }

    /**
     * Returns null below Android N, where ApplicationInfo has no minSdkVersion field. It also
     * returns null when the package manager is null or the package lookup fails. Swallowing the
     * exception keeps event building going, so on API 23 the tag reads "null".
     */
    private fun getMinSdkVersion(applicationContext: AppContext): Int? {
        var minSdkVersion: Int? = null
        val pm = applicationContext.context.packageManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && pm != null) {
                pm.getPackageInfo(applicationContext.context.packageName, 0)?.applicationInfo?.let {
                    minSdkVersion = it.minSdkVersion
                }
            }
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
        }
        return minSdkVersion
    }

    /**
     * Unlike the minimum level, there is no API gate here because targetSdkVersion can be read on
     * every level; null comes only from a missing manager or a failed lookup.
     */
    private fun getTargetSdkVersion(applicationContext: AppContext): Int? {
        var targetSdkVersion: Int? = null
        val pm = applicationContext.context.packageManager
        try {
            pm?.getPackageInfo(applicationContext.context.packageName, 0)?.applicationInfo?.let {
                targetSdkVersion = it.targetSdkVersion
            }
        } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
        }
        return targetSdkVersion
    }

    /**
     * In the code shown, only STABLE is used.
     */
    enum class Environment {
        DEVELOPMENT,
        ALPHA,
        BETA,
        STABLE;

        /**
         * Lowercasing the name makes the environment sent to Sentry "stable" rather than "STABLE".
         */
        override fun toString(): String {
            return name.lowercase()
        }
    }
}
