/*
 * The start: launches the app under Robolectric with the stand-in OBU at an address, then sends
 * each call of a calls file through the plugin's channel as the Dart side would and prints each
 * with its answer. A line of the calls file is a method's name, then its argument as JSON: none, a
 * string in quotes, a whole number, or an object; # starts a comment.
 *
 *   mvn -q test-compile exec:exec -Dcalls=FILE [-Daddress=ADDRESS] [-Ddata=DATA_FILE]
 */
package example;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObuExample {
    /**
     * JUnit builds the test object itself, so the arguments travel as system properties. With no
     * arguments, args[0] throws ArrayIndexOutOfBoundsException. The address and data file fall
     * back to ObuHost's. Request.method runs run alone, so the exit code is 0 only when every call
     * ran without an exception.
     */
    public static void main(String[] args) {
        System.setProperty("obu.calls", args[0]);
        System.setProperty("obu.address", args.length > 1 ? args[1] : ObuHost.ADDRESS);
        System.setProperty("obu.data", args.length > 2 ? args[2] : ObuHost.DATA.toString());
        org.junit.runner.Result result = new JUnitCore().run(Request.method(ObuExample.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ObuHost host = new ObuHost(System.getProperty("obu.address"), Paths.get(System.getProperty("obu.data")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("obu.calls")))) {
            // At most two parts, so an object argument containing spaces stays whole. A blank line
            // gives [""] and is skipped along with the comment lines.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            // JSONTokener turns "x" into a String and 5 into an Integer. An object's top-level
            // keys are copied into a HashMap. A line such as postCommand
            // {"postCommandType":0,"apdu":"00A40000023F00"} therefore sends the same Map that
            // ObuJobsTest's command builds.
            Object argument = call.length > 1 ? new JSONTokener(call[1]).nextValue() : null;
            if (argument instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = ((JSONObject) argument).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, ((JSONObject) argument).get(key));
                }
                argument = map;
            }
            // Each line prints as it was written, then its answer, e.g. "initOBU  ->  success: 0".
            // A call left unanswered after LIMIT_MS prints "no answer".
            System.out.println(line.trim() + "  ->  " + host.call(call[0], argument));
        }
    }
}
