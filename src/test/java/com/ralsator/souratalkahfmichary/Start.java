package com.ralsator.souratalkahfmichary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import podcasthost.PodcastHost;

/**
 * Starts the app as its users run it here (README, Start): it runs the podcast host, tells the
 * player about the media that the app plays, mounts the external storage, runs the app's services,
 * starts the launcher activity from the manifest, prints the texts on the screen and saves a
 * picture of it in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Length that the player reports for each medium, in milliseconds. */
    private static final int DURATION = 60000;

    /**
     * The services that the app binds to, with the actions of its binds; they take the intents that
     * start them too.
     */
    private static final Map<Class<? extends Service>, List<String>> BOUND_SERVICES = Map.of(
            AudioService.class, List.of("audio.action.START", "audio.action.PLAY"),
            AudioCacheService.class, List.of("AudioCache.action.START"));
    /** The running instance of each service of the app. */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Grows across every started intent, so each onStartCommand gets a new start id.
     */
    private static int startId;

    /**
     * Runs the podcast host, gives the media that the app plays (the host's audio files and their
     * copies in the download cache) their length, mounts the external storage, and creates the
     * services that the app binds to, which answer its binds; returns the player service.
     */
    static AudioService startHost() throws Exception {
        PodcastHost.start();
        // Every source, host file or cached copy, reports 60,000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Drops the previous test's instances, so that run() builds new ones for this test.
        services.clear();
        for (Map.Entry<Class<? extends Service>, List<String>> bound : BOUND_SERVICES.entrySet()) {
            Service service = Robolectric.buildService(bound.getKey()).create().get();
            services.put(bound.getKey(), service);
            for (String action : bound.getValue()) {
                // The app binds with actions prefixed by its package name. The bind answers only
                // an intent that matches this one.
                Intent bind = new Intent(app.getPackageName() + "." + action, null, app, bound.getKey());
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, bound.getKey()), service.onBind(bind));
            }
        }
        return service(AudioService.class);
    }

    /** The running instance of a service of the app. */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type));
    }

    /**
     * Runs the services that the app has started, until none is waiting: a bound service, and the
     * service that a CANCEL is for, takes the intent on its running instance; any other runs it on a
     * new instance. Robolectric lists the intent of a bind among them too: the bound services have
     * nothing to do for a START, and take a second PLAY of the track that plays as done.
     */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /** Runs one intent that the app has started a service with, as runStartedServices does. */
    static void run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            // A new instance is built when none runs yet, or when the service isn't bound and the
            // intent isn't a CANCEL. A CANCEL must reach the instance that runs the work it
            // cancels.
            if (service == null || !BOUND_SERVICES.containsKey(type) && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity that the manifest names. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
    }

    static void collectTexts(View view, StringBuilder texts) {
        // A hidden view and everything under it add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so they add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        startHost();
        View screen = launch().getWindow().getDecorView();
        // draws the screen as a display does, a frame each 50 ms for two seconds: images load on
        // other threads, then fade in
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 frames of 50 ms make 2 s. The real sleep gives image threads time, and idleFor moves
        // the looper's clock the same amount.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(bitmap));
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.print(texts);
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
