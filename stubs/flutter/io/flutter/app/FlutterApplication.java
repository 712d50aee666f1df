/*
 * Stand-in for Flutter's embedding, which no registry here serves: the Application that a Flutter
 * app extends. The real one starts the Flutter engine's loader; this one adds nothing.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
