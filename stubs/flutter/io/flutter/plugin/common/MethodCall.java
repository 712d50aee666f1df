/*
 * Stand-in for Flutter's embedding, which no registry here serves: one call from the Dart side, its
 * method's name and its arguments as Dart's invokeMethod sends them (null, a String, an Integer or
 * a Map).
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /**
     * Flutter's argument() also reads a JSONObject; here only a Map works, and other arguments
     * throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : ((Map<String, T>) arguments).get(key);
    }
}
