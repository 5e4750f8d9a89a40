/*
 * Runs an active journey as a foreground service that feeds location fixes, step counts, heading
 * and pressure into the application's shared coordinator, and passes notification button presses
 * on to it. onStartCommand either handles a notification action or, when a session exists, posts
 * the ongoing notification, registers location and sensor listeners, takes a partial wake lock and
 * starts a five-second timer. Any failure during that setup is announced, and the service stops.
 * The listener callbacks and the timer all update coordinator state, and onDestroy undoes every
 * registration and clears the tracking flag.
 */
package dev.ixsavan.yenerys

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class JourneyService : Service(), LocationListener, SensorEventListener {
    private lateinit var engine: Coordinator
    private lateinit var locations: LocationManager
    private lateinit var sensors: SensorManager
    private var wake: PowerManager.WakeLock? = null
    /**
     * Created only when the coordinator has no speaker yet, so this service owns it and closes it
     * in onDestroy.
     */
    private var speech: SpeechOutput? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last raw step counter total; it stays null until the first counter event, which
     * only sets the baseline.
     */
    private var stepBase: Float? = null
    /**
     * Holds the timestamp of the last accepted step detector event, so repeated or out-of-order
     * events are dropped.
     */
    private var lastSensor = 0L
    /**
     * Set once the reserve warning has been spoken, so the timer does not repeat it every five
     * seconds.
     */
    private var batteryWarned = false
    override fun onBind(intent: Intent?) = null
    override fun onCreate() {
        super.onCreate(); engine = (application as YenerysApp).coordinator
        locations = getSystemService(LocationManager::class.java)
        sensors = getSystemService(SensorManager::class.java)
        if (engine.speaker == null) speech = SpeechOutput(this, engine)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("journey", "Active journey", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Uses the name's hash as the request code, so each action gets its own PendingIntent instead
     * of replacing the others.
     */
    private fun action(name: String): PendingIntent = PendingIntent.getService(
        this,
        name.hashCode(),
        Intent(this, JourneyService::class.java).setAction(name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification actions return at once, without reposting the notification or registering
        // listeners again.
        when (intent?.action) {
            "repeat" -> { engine.say(engine.next()); return START_NOT_STICKY }
            "pause" -> { engine.pause(); return START_NOT_STICKY }
            "mark" -> { engine.saveMark(engine.capture()); return START_NOT_STICKY }
        }
        // With no active session there is nothing to track, so the service stops itself.
        if (engine.repo.session.value == null) { stopSelf(); return START_NOT_STICKY }
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "journey")
            .setSmallIcon(R.drawable.ic_yenerys)
            .setContentTitle("Yenerys journey active")
            .setContentText("Open for status, confirmation, or end journey.")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(0, "What is next", action("repeat"))
            .addAction(0, "Pause or resume", action("pause"))
            .addAction(0, "Mark place", action("mark"))
            .build()
        try {
            // Runs before the permission and provider checks, so the service is already in the
            // foreground even if setup then throws.
            startForeground(100, notification)
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) throw SecurityException("Location permission unavailable")
            // Every enabled provider is requested, each at most every two seconds and with no
            // minimum distance.
            val available = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { locations.isProviderEnabled(it) }
            if (available.isEmpty()) throw IllegalStateException("Location is switched off")
            available.forEach {
                locations.requestLocationUpdates(it, 2000L, 0f, this)
            }
            // Prefers the per-step detector; the cumulative counter is the fallback and is handled
            // by difference in onSensorChanged.
            val step = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
                ?: sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            // Below API 29 no activity recognition permission is checked. Sensing is true only
            // when a step sensor exists and its registration succeeded.
            val sensing = (Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED) &&
                step != null && sensors.registerListener(this, step, SensorManager.SENSOR_DELAY_NORMAL)
            engine.update { it.copy(stepsAvailable = sensing) }
            listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE).forEach { type ->
                sensors.getDefaultSensor(type)?.let {
                    sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
                }
            }
            // The null check keeps repeated start commands from taking a second lock. The lock
            // times out after six hours, which is 21,600,000 ms.
            if (wake == null) {
                wake = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Yenerys:Journey")
                    .also { it.acquire(6 * 60 * 60 * 1000L) }
            }
            engine.update { it.copy(tracking = true) }
            // Removing the callback first keeps a repeated start from running two timer loops.
            handler.removeCallbacks(timer); handler.post(timer)
        } catch (error: Exception) {
            engine.say(
                "Position tracking unavailable: ${error.message}. Manual landmarks remain available.",
                explicit = true,
                warning = true,
            )
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private val timer = object : Runnable {
        override fun run() {
            engine.staleCheck()
            // Reads the sticky battery broadcast without registering a receiver; if no level is
            // available, it defaults to 100.
            val battery = registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )?.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) ?: 100
            engine.update { it.copy(battery = battery) }
            if (battery <= engine.repo.preferences.value.reservePercent && !batteryWarned) {
                batteryWarned = true
                engine.say("Battery reserve reached: $battery percent.", explicit = false, warning = true)
            }
            // Reschedules itself, giving a five-second cycle until onDestroy removes the callback.
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onLocationChanged(location: Location) {
        // Fix age in milliseconds on the elapsed-realtime clock; a fix stamped in the future gives
        // a negative age and is dropped.
        val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        if (age >= 0L) try {
            // An exception from the coordinator is treated as a storage failure, and tracking
            // stops.
            engine.location(
                Fix(
                    location.latitude,
                    location.longitude,
                    if (location.hasAccuracy()) location.accuracy.toDouble() else 100_000.0,
                    System.currentTimeMillis() - age,
                    location.elapsedRealtimeNanos,
                )
            )
        } catch (error: Exception) {
            engine.say(
                "Recording storage failed. Tracking is stopping. Free space and reopen the app before relying on recording.",
                explicit = true,
                warning = true,
            )
            stopSelf()
        }
    }

    override fun onProviderDisabled(provider: String) {
        // Clears the fix and runs the stale check at once, so lost position is reported without
        // waiting for the timer.
        engine.update { it.copy(fix = null) }; engine.staleCheck()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            // Each detector event counts as one step, but only if its timestamp is newer than the
            // last one.
            if (event.timestamp > lastSensor) {
                lastSensor = event.timestamp
                engine.steps(1L)
            }
            return
        }
        if (event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            val previous = stepBase
            stepBase = event.values[0]
            // The first counter event returns here after storing the baseline. Later events add
            // the difference: for example, 1,200 then 1,215 adds 15 steps. A drop adds nothing but
            // still becomes the new baseline.
            val delta = event.values[0] - (previous ?: return)
            if (delta >= 0) engine.steps(delta.toLong())
            return
        }
        if (event.sensor.type == Sensor.TYPE_PRESSURE) {
            engine.update { it.copy(pressure = event.values[0]) }
            return
        }
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        val orientation = FloatArray(9)
        val direction = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(orientation, event.values)
        SensorManager.getOrientation(orientation, direction)
        // Converts the azimuth, which runs from -π to π radians, to degrees wrapped into 0 to 360;
        // for example, -90° becomes 270°.
        engine.update { it.copy(heading = ((Math.toDegrees(direction[0].toDouble()) + 360) % 360).toFloat()) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // An unreliable rotation vector clears the heading instead of leaving a stale direction.
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR &&
            accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
        ) engine.update { it.copy(heading = null) }
    }

    override fun onDestroy() {
        handler.removeCallbacks(timer); locations.removeUpdates(this); sensors.unregisterListener(this)
        if (wake?.isHeld == true) wake?.release(); wake = null
        engine.update { it.copy(tracking = false) }
        speech?.close(); super.onDestroy()
    }
}
