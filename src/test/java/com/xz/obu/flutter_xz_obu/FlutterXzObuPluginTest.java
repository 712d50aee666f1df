/*
 * Checks through ObuHost that the manifest launches MainActivity under MyApplication. Also checks
 * that FlutterXzObuPlugin answers channel calls while the engine attaches it and stops once the
 * engine detaches it. Activity detaches do not stop getPlatformVersion from succeeding; only
 * onDetachedFromEngine turns the same call into not implemented.
 */
package com.xz.obu.flutter_xz_obu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.qq.etckuaitong.MainActivity;
import com.qq.etckuaitong.MyApplication;

import example.ObuHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start and the engine's part: the plugin as the start command joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterXzObuPluginTest {
    private ObuHost host;

    @Before
    public void start() throws Exception {
        host = new ObuHost();
    }

    @Test
    public void appLaunchesMainActivityUnderMyApplication() {
        assertTrue(host.activity instanceof MainActivity);
        assertSame(host.app, host.activity.getApplication());
        assertTrue(host.app instanceof MyApplication);
    }

    @Test
    public void engineAttachesAndDetachesThePlugin() {
        // All three activity callbacks must return without an exception, even though no activity
        // is attached at the end.
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(() -> host.activity);
        host.plugin.onDetachedFromActivity();
        assertEquals("success", host.call("getPlatformVersion", null).kind);
        host.plugin.onDetachedFromEngine(host.binding);
        assertEquals("not implemented", host.call("getPlatformVersion", null).kind);
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        // The answer is "Android " followed by Build.VERSION.RELEASE.
        assertEquals("success: Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null).toString());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method gets notImplemented, not an error, whatever its argument.
        assertEquals("not implemented", host.call("readSomethingElse", "x").toString());
    }

    @Test
    public void initObuAnswersZero() {
        // initOBU takes no argument and answers Integer 0.
        assertEquals("success: 0", host.call("initOBU", null).toString());
    }
}
