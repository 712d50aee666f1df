/*
 * The hosts' part, under Robolectric, shared by the example and the tests: Android launches the app
 * from its manifest and lets it bind BluetoothLeService, the user turns Bluetooth on and grants its
 * permission, the stand-in OBU stands at an address, and the Flutter engine stand-in attaches the
 * plugin and carries the Dart side's calls on the channel.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pridavex.obusdk.BluetoothLeService;
import com.xz.obu.flutter_xz_obu.FlutterXzObuPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInObu;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Everything is built in the constructor, and calls then go through call. The public fields let
 * tests reach the application, the launched activity, the StandInObu and the plugin directly, for
 * instance to switch Bluetooth off or to detach the plugin.
 */
public class ObuHost {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final Path DATA = Paths.get("stubs/device/obu-data.txt");
    /**
     * Longer than connectAndWait's 10 s.
     */
    public static final long LIMIT_MS = 12000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public final StandInObu obu;
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterXzObuPlugin plugin = new FlutterXzObuPlugin();
    public final FlutterPluginBinding binding = new FlutterPluginBinding(app, messenger);

    /**
     * Order of setup: launch, permission, adapter, binder, device, plugin. The LocalBinder is
     * registered with the shadow application, so any later bindService for BluetoothLeService,
     * such as ObuManager.create makes, receives this one service instance.
     */
    public ObuHost(String address, Path data) throws IOException, ClassNotFoundException {
        // The activity class is whatever the manifest declares as its launcher. If the manifest
        // has none, launch is null and the constructor throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // The OBU's data answers only at this address, which is why ObuJobsTest's ConnectBle to
        // another address fails.
        obu = StandInObu.load(data).placeAt(app, address);
        // FlutterXzObuPluginTest shows calls still answered after the activity detaches but not
        // after the engine does, so the channel belongs to the engine attachment.
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
    }

    public ObuHost() throws IOException, ClassNotFoundException {
        this(ADDRESS, DATA);
    }

    /**
     * Sends one call as the Dart side would and waits for its answer, letting the main looper run
     * meanwhile with Android's clock kept in step with real time.
     */
    public Answer call(String method, Object arguments, long limitMs) {
        Answer answer = new Answer();
        // last marks how far Android's clock has been moved. Each pass advances the main looper by
        // exactly the real time elapsed since then, so anything the code under test posts there
        // with a delay fires after that delay.
        long last = System.currentTimeMillis();
        long end = last + limitMs;
        // The answer may be given on another thread, which is why Answer waits on a latch rather
        // than on the looper.
        messenger.send(FlutterXzObuPlugin.NAMESPACE, new MethodCall(method, arguments), answer);
        // Each pass waits up to 10 ms. Example: with limitMs 500 and no reply, the loop runs about
        // 50 passes and returns an Answer still marked "no answer". An interrupt also ends the
        // loop, because await then returns true.
        while (!answer.await(10) && System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return answer;
    }

    public Answer call(String method, Object arguments) {
        return call(method, arguments, LIMIT_MS);
    }

    /**
     * Holds the one reply a call gets. The fields are volatile because the reply may come on a
     * worker thread while call reads them on the test's thread. finish counts the latch down only
     * after the fields are written, so a successful await means they are set.
     */
    public static class Answer implements MethodChannel.Result {
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile String kind = "no answer";
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;
        /**
         * thread is the thread that replied; tests compare it with the main looper's thread.
         */
        public volatile Thread thread;

        @Override
        public void success(Object result) {
            value = result;
            finish("success");
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            finish("error");
        }

        @Override
        public void notImplemented() {
            finish("not implemented");
        }

        private void finish(String kind) {
            this.kind = kind;
            thread = Thread.currentThread();
            done.countDown();
        }

        boolean await(long ms) {
            try {
                return done.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return true;
            }
        }

        @Override
        public String toString() {
            // Examples: "success: 0", "error: code=-1 message=... details=...", or the kind alone,
            // "not implemented" or "no answer".
            switch (kind) {
                case "success":
                    return "success: " + value;
                case "error":
                    return "error: code=" + code + " message=" + message + " details=" + details;
                default:
                    return kind;
            }
        }
    }
}
