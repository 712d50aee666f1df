/*
 * Runs the channel's Bluetooth methods on a fresh ObuHost per test, after initOBU, against the
 * StandInObu loaded from ObuHost.DATA. ConnectBle must come before every job. postCommand takes a
 * map of postCommandType and apdu, and readRandomNumber takes the type alone. Successes answer hex
 * strings. Failures answer error code "-1", with details naming the argument that failed. Longer
 * jobs are checked to answer on a thread other than the main looper's.
 */
package com.xz.obu.flutter_xz_obu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;

import example.ObuHost;
import example.ObuHost.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The channel's Bluetooth jobs against the stand-in OBU, as the start command joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ObuJobsTest {
    /**
     * ESAM_EF01 is 54 hex digits: the 27 bytes that 00B081001B asks for with its last byte, 1B.
     */
    private static final String ESAM_EF01 = "112233440000000001104401230100012345202401012034010100";
    private static final String USER_0015 = "11223344000000001640440123010006789020240101203401015031323332333435000000000000000000";

    private ObuHost host;

    @Before
    public void start() throws Exception {
        host = new ObuHost();
        assertEquals("success: 0", host.call("initOBU", null).toString());
    }

    private void connect() {
        assertEquals("success: 0", host.call("ConnectBle", ObuHost.ADDRESS).toString());
    }

    /**
     * A null type is stored as a null value, which postCommandErrors uses.
     */
    private static Map<String, Object> command(Integer type, String apdu) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("postCommandType", type);
        arguments.put("apdu", apdu);
        return arguments;
    }

    @Test
    public void connectBleConnectsToTheObu() {
        connect();
        // A second ConnectBle to the same OBU also answers 0, and jobs still work after it.
        connect();
        assertEquals(8, ((String) host.call("readRandomNumber", 1).value).length());
    }

    @Test
    public void connectBleFailsWithoutAnObuOrWithBluetoothOff() {
        // No OBU answers at this address, so the connect errors with "-1". With the adapter off,
        // even the OBU's own address errors with the same code.
        Answer elsewhere = host.call("ConnectBle", "00:11:22:33:44:55");
        assertEquals("error", elsewhere.kind);
        assertEquals("-1", elsewhere.code);
        shadowOf(host.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        Answer off = host.call("ConnectBle", ObuHost.ADDRESS);
        assertEquals("error", off.kind);
        assertEquals("-1", off.code);
    }

    @Test
    public void readDevicesInfoAnswersTheConnectedObusInformation() {
        connect();
        // Only the connected address succeeds; any other errors with the address it was asked
        // about as details.
        assertEquals("success: 4F4255535441010200112233AABB", host.call("readDevicesInfo", ObuHost.ADDRESS).toString());
        Answer other = host.call("readDevicesInfo", "00:11:22:33:44:55");
        assertEquals("error", other.kind);
        assertEquals("00:11:22:33:44:55", other.details);
    }

    @Test
    public void postCommandAnswersTheResponseWithoutItsStatusWord() {
        connect();
        Answer select = host.call("postCommand", command(0, "00A40000023F00"));
        // A select answers an empty string, because the status word is cut from the response, and
        // the answer comes off the main looper's thread.
        assertEquals("success: ", select.toString());
        assertNotSame(Looper.getMainLooper().getThread(), select.thread);
        assertEquals("success: " + ESAM_EF01, host.call("postCommand", command(1, "00B081001B")).toString());
        assertEquals("success: ", host.call("postCommand", command(0, "00A40000021001")).toString());
        // Reading 4 bytes after selecting DF 1001 answers the first 8 hex digits of USER_0015.
        assertEquals("success: " + USER_0015.substring(0, 8), host.call("postCommand", command(0, "00B0950004")).toString());
    }

    @Test
    public void postCommandErrors() {
        connect();
        // A select of a file that is absent errors with "-1" and Integer 0 as details.
        Answer absent = host.call("postCommand", command(0, "00A40000020002"));
        assertEquals("error", absent.kind);
        assertEquals("-1", absent.code);
        assertEquals(0, absent.details);
        // A missing type must error within 1000 ms. Type 2 errors with the type itself as details.
        Answer missing = host.call("postCommand", command(null, "00A40000023F00"), 1000);
        assertEquals("error", missing.kind);
        assertEquals("-1", missing.code);
        Answer otherType = host.call("postCommand", command(2, "00A40000023F00"));
        assertEquals("error", otherType.kind);
        assertEquals(2, otherType.details);
    }

    @Test
    public void readRandomNumberAnswersFreshBytesFromEitherChannel() {
        connect();
        for (int type = 0; type < 2; type++) {
            // Both types answer 8 uppercase hex digits, and two reads in a row differ.
            String first = (String) host.call("readRandomNumber", type).value;
            assertTrue(first, first.matches("[0-9A-F]{8}"));
            assertNotEquals(first, host.call("readRandomNumber", type).value);
        }
    }

    @Test
    public void readSystemFileAnswersTheEsamsSystemFile() {
        connect();
        // Needs no argument and answers the same 27 bytes as a direct ESAM read.
        assertEquals("success: " + ESAM_EF01, host.call("readSystemFile", null).toString());
    }

    @Test
    public void read0015fileAnswersTheUserCardsFile() {
        connect();
        Answer answer = host.call("read0015file", null);
        assertEquals("success: " + USER_0015, answer.toString());
        // The answer comes off the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), answer.thread);
    }

    @Test
    public void read0015fileFailsWithoutDf1001() throws Exception {
        // The data file holds only the user card's 0015 under 3F00, without DF 1001. The new host
        // on it needs its own initOBU and connect.
        Path data = Files.createTempFile("obu", ".txt");
        Files.writeString(data, "user EF 3F00/0015 15 " + USER_0015 + "\n");
        host = new ObuHost(ObuHost.ADDRESS, data);
        host.call("initOBU", null);
        connect();
        Answer answer = host.call("read0015file", null);
        assertEquals("error", answer.kind);
        // The details are the select of DF 1001 that failed, so read0015file stops at that step.
        assertEquals("00A40000021001", answer.details);
    }

    @Test
    public void disconnectBleClosesTheLinkUntilTheNextConnect() {
        connect();
        // disconnectBle gives no answer within 500 ms, yet the link closes. The next postCommand
        // errors until ConnectBle runs again, after which it answers 8 hex digits.
        assertEquals("no answer", host.call("disconnectBle", null, 500).kind);
        assertEquals("error", host.call("postCommand", command(1, "0084000004")).kind);
        connect();
        assertEquals(8, ((String) host.call("postCommand", command(1, "0084000004")).value).length());
    }
}
