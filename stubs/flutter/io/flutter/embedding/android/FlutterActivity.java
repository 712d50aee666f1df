/*
 * Stand-in for Flutter's embedding, which no registry here serves: the Activity that hosts the
 * Flutter UI. No engine or renderer stands behind it; the host attaches plugins itself.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
