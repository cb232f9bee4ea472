package com.ixlerel.dev14664.app737692;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running services under Robolectric, which only records what the app asks for:
 * it creates each service the app starts or binds, delivers the started intents, runs an
 * IntentService's queue, plays every source as a track (MediaHost), and has external storage.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        MediaHost.provideTracks();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            if (controller.get() instanceof IntentService) {
                // Its worker takes its queue only when run() lets it, as if the main thread ran ahead.
                shadowOf(worker(controller.get())).pause();
            }
        }
        return (T) controller.get();
    }

    /**
     * Delivers every intent the app started to its service, as the main thread does, then lets the
     * IntentServices' workers take their queues; until nothing more is started.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            List<Service> started = new ArrayList<>();
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                Class<? extends Service> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.add(service(type));
                services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            }
            for (Service service : started) {
                if (service instanceof IntentService) {
                    shadowOf(worker(service)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Looper worker(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Records the app's local broadcasts of these actions, in the order they are sent. */
    static void record(final List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** The intent that the home list starts when the screen's entry is tapped. */
    static Intent fromHome(Class<? extends Activity> screen) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(screen.getName());
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity();
    }
}
