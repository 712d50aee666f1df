/*
 * Stand-in for Flutter's embedding, which no registry here serves: what the engine hands an
 * ActivityAware plugin, the activity it runs in.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also gives the lifecycle and adds result, permission and intent listeners;
 * this one gives only the activity.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
