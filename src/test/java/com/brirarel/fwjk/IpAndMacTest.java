/*
 * Checks the IPv4 address and MAC that IpAndMac and PrintLocalNetwork report by running each
 * program in a child JVM whose network is built by shell ip commands. upPair writes the commands
 * for a veth pair and runIn runs them, then runs the program and returns its output lines. The
 * tests compare chosen lines of that output.
 */
package com.brirarel.fwjk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Each program runs in a child JVM inside its own network namespace ({@code unshare -rn}),
 * whose only interfaces are the veth pairs that the given {@code ip} commands make.
 */
class IpAndMacTest {

    /** Runs {@code setup} in a new network namespace, then mainClass's main there; returns what it printed. */
    static List<String> runIn(String setup, Class<?> mainClass) throws Exception {
        // Uses the java launcher of the running JVM, so the child runs on the same runtime as the
        // tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // This location is the child's whole classpath, so any mainClass passed to runIn must load
        // from it.
        String classes = new File(IpAndMac.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // With sh -e, the first failing ip command ends the script with a non-zero exit. The three
        // arguments after the script become $0, $1 and $2, which keeps paths with spaces intact,
        // and exec hands the exit code to the program itself.
        Process p = new ProcessBuilder("unshare", "-rn", "sh", "-ec", setup + "\nexec \"$0\" -cp \"$1\" \"$2\"",
                java, classes, mainClass.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On a non-zero exit, the failure message is the child's full output.
        assertEquals(0, p.waitFor(), out);
        return out.lines().collect(Collectors.toList());
    }

    /** A veth pair v0/v1 with v0's MAC set, both ends up, and the given address commands. */
    static String upPair(String mac, String addresses) {
        // The address commands run before either end is brought up, and each must end with a
        // newline.
        return "ip link add v0 type veth peer name v1\n"
                + "ip link set v0 address " + mac + "\n"
                + addresses
                + "ip link set v0 up\nip link set v1 up\n";
    }

    @Nested
    class PrintLocalNetworkPicks {
        @Test
        void theTenAddressAmongOthers() throws Exception {
            List<String> out = runIn(upPair("02:00:00:00:00:01",
                    "ip link set v1 address 02:00:00:00:00:02\n"
                    + "ip addr add 198.51.100.1/24 dev v0\nip addr add 10.20.30.40/8 dev v1\n"),
                    PrintLocalNetwork.class);
            assertEquals("   ip=10.20.30.40, mac=02:00:00:00:00:02", out.get(1));
        }

        @Test
        void theLoneAddressWithItsMacPaddedAndUpperCased() throws Exception {
            List<String> out = runIn(upPair("0a:0b:0c:0d:0e:0f", "ip addr add 203.0.113.5/24 dev v0\n"),
                    PrintLocalNetwork.class);
            assertEquals("   ip=203.0.113.5, mac=0A:0B:0C:0D:0E:0F", out.get(1));
        }

        @Test
        void theEmptyPlaceholderWhenNoAddressIsATenAddress() throws Exception {
            List<String> out = runIn(upPair("02:00:00:00:00:01",
                    "ip addr add 198.51.100.1/24 dev v0\nip addr add 203.0.113.1/24 dev v1\n"),
                    PrintLocalNetwork.class);
            assertEquals("   ip=0.0.0.0, mac=00:00:00:00:00:00", out.get(1));
        }
    }

    @Test
    void ipAndMacPrintsEveryInterfaceButListsOnlyUpNonLoopbackIpv4() throws Exception {
        List<String> out = runIn(upPair("02:00:00:00:00:01", "ip addr add 203.0.113.7/24 dev v0\n")
                + "ip link add v2 type veth peer name v3\nip addr add 10.0.0.1/8 dev v2\nip link set lo up\n",
                IpAndMac.class);
        // v2 is never set up, so its isUp line is four lines after its Name line.
        int down = out.indexOf("     Name=v2");
        assertTrue(down > 0, String.join("\n", out));
        assertEquals("     isUp=false", out.get(down + 4));
        assertTrue(out.contains("     Name=lo"), String.join("\n", out));
        // Only v0's address is listed, since v1 has no address, v2 is down and lo is loopback.
        assertEquals(List.of("**  [1] ip=203.0.113.7, mac=02:00:00:00:00:01"),
                out.stream().filter(l -> l.startsWith("**")).collect(Collectors.toList()));
    }

    @Test
    void isEmptyOnlyWhenBothFieldsArePlaceholders() {
        assertTrue(IpAndMac.Empty.isEmpty());
        assertFalse(new IpAndMac("0.0.0.0", "02:00:00:00:00:01").isEmpty());
    }
}
