package com.dorrazo.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android that Robolectric leaves out: startService, startForegroundService (also from
 * PendingIntent.send) and bindService for one of the app's services reach one real instance of it per
 * test, with the calls posted on the main looper as on a device. AsyncTasks run on the main looper.
 * Use with @Config(shadows = AppHost.class) and run it all with idle().
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AppHost extends ShadowContextImpl {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<Service, IBinder> binders = new HashMap<>();
    private static final Map<ServiceConnection, Intent> connections = new HashMap<>();
    private static Object application;
    private static int startId;
    @RealObject
    private Context context;

    public AppHost() {
        // runs for each test's new contexts, after the previous test's reset
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));
    }

    /** The instance of a service class that the app has started or bound in this test, or null. */
    public static <S extends Service> S service(Class<S> cls) {
        return cls.cast(state().get(cls));
    }

    /** Runs the main looper and the services' worker loopers until nothing is pending. */
    public static void idle() {
        for (int i = 0; i < 100; i++) {
            state().values().stream().map(AppHost::worker).filter(w -> w != null).forEach(w -> shadowOf(w).idle());
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Map<Class<?>, Service> state() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.values().stream().map(AppHost::worker).filter(w -> w != null).forEach(Looper::quit);
            services.clear();
            binders.clear();
            connections.clear();
        }
        return services;
    }

    private static Looper worker(Service s) {
        return s instanceof IntentService ? ReflectionHelpers.getField(s, "mServiceLooper") : null;
    }

    /** An explicit intent for one of the app's services, from a context of this test's application. */
    private boolean ours(Intent intent) {
        ComponentName c = intent.getComponent();
        Context app = RuntimeEnvironment.getApplication();
        return c != null && c.getPackageName().equals(app.getPackageName()) && context.getApplicationContext() == app;
    }

    @SuppressWarnings("unchecked")
    private static Service instance(Intent intent) {
        Class<?> cls = ReflectionHelpers.loadClass(AppHost.class.getClassLoader(), intent.getComponent().getClassName());
        Service s = state().get(cls);
        if (s == null) {
            // Registered before onCreate, which is called directly: the controller's create() also
            // runs the main looper, where a start posted later would build a second instance.
            s = Robolectric.buildService((Class<? extends Service>) cls, intent).get();
            services.put(cls, s);
            s.onCreate();
        }
        return s;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void start(Intent intent) {
        if (ours(intent)) {
            post(() -> instance(intent).onStartCommand(intent, 0, ++startId));
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        start(intent);
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        start(intent);
        return super.startForegroundService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (!ours(intent)) {
            return super.bindService(intent, connection, flags);
        }
        state();
        connections.put(connection, intent);
        post(() -> {
            if (connections.containsKey(connection)) { // not unbound meanwhile
                Service s = instance(intent);
                if (!binders.containsKey(s)) {
                    binders.put(s, s.onBind(intent));
                }
                connection.onServiceConnected(intent.getComponent(), binders.get(s));
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        state();
        Intent intent = connections.remove(connection);
        if (intent == null) {
            super.unbindService(connection);
        } else if (!connections.values().stream().anyMatch(i -> i.getComponent().equals(intent.getComponent()))) {
            Service s = instance(intent);
            if (binders.remove(s) != null) {
                s.onUnbind(intent);
            }
        }
    }
}
