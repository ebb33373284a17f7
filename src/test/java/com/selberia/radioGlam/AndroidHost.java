package com.selberia.radioGlam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import radio.RadioStandIn;

/**
 * Android's part under Robolectric, shared by the start and the tests: it creates each started or bound
 * service once, hands it its intents, connects the binders of the bound services, gives MediaPlayer the
 * media of every data source (the device's part), and idles the loopers. Robolectric runs no service
 * by itself.
 */
final class AndroidHost {
    static final int RADIO_PORT = 8765;
    /** A stream never ends; a file plays for this long. */
    static final int FILE_DURATION_MS = 30000;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final Class<?>[] BOUND_SERVICES = {AudioService.class, AudioCacheService.class};
    private static int startId;

    private AndroidHost() {
    }

    /** Starts the radio stand-in unless it runs, gives MediaPlayer its media and connects the bound services. */
    static void install() {
        try (Socket socket = new Socket("127.0.0.1", RADIO_PORT)) {
            socket.getOutputStream();
        } catch (IOException notRunning) {
            RadioStandIn.start(RADIO_PORT);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.toString().contains("/stream/") ? -1 : FILE_DURATION_MS, 0));
        Application app = RuntimeEnvironment.getApplication();
        bind(new Intent("com.selberia.radioGlam.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.selberia.radioGlam.audio.action.PLAY", null, app, AudioService.class));
        bind(new Intent("com.selberia.radioGlam.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Connects binds made with that intent (Robolectric tells them apart by action and component) to the service. */
    private static void bind(Intent intent) {
        Service service = service(typeOf(intent).asSubclass(Service.class));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** The one instance of that service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Hands every started-service intent to its service and idles the main and background loopers,
     * until nothing is left to do; a service that stopped itself, and is not bound, is destroyed.
     */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(typeOf(intent).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                ShadowPausedLooper shadow = (ShadowPausedLooper) shadowOf(looper);
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadow.idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowLooper.idleMainLooper();
                busy = true;
            }
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                ServiceController<? extends Service> controller = services.get(type);
                if (shadowOf(controller.get()).isStoppedBySelf() && !isBound(type)) {
                    services.remove(type);
                    controller.destroy();
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /** Runs the host until the condition holds; fails after 15 seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the manifest's launcher screen, as the launcher does, and lets it settle. */
    @SuppressWarnings("unchecked")
    static ActivityController<Radio169349> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(typeOf(launcher).asSubclass(Activity.class), launcher).setup();
        run();
        return (ActivityController<Radio169349>) controller;
    }

    /** Destroys the services it created. */
    static void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** The class an explicit intent names. */
    private static Class<?> typeOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isBound(Class<?> type) {
        for (Class<?> bound : BOUND_SERVICES) {
            if (bound == type) {
                return true;
            }
        }
        return false;
    }
}
