/*
 * Stand-in for the device's PM QoS nodes: not the platform's android.pmqos, only what PmqosService calls.
 * A node is the file named by its class's simple name in lower case (cpu_minprofile, lcd_backlight, ...)
 * in the folder of the system property pmqos.dir (default: pmqos in java.io.tmpdir).
 */
package android.pmqos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

public class Pmqos {

    private final File node = new File(System.getProperty("pmqos.dir",
            new File(System.getProperty("java.io.tmpdir"), "pmqos").getPath()),
            getClass().getSimpleName().toLowerCase(Locale.ROOT));
    private boolean written = false;
    private String held;

    /** Writes the value as decimal text; the first write remembers what the node held. */
    public void pm_qos_write(int value) {
        if (!written) {
            held = node.isFile() ? text() : null;
            written = true;
        }
        put(Integer.toString(value));
    }

    /** The node's value, 0 where it holds none. */
    public int pm_qos_read() {
        String value = node.isFile() ? text() : "";
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** Gives back what the node held before the first write; deletes it where it held nothing. */
    public void pm_qos_close() {
        if (!written) {
            return;
        }
        written = false;
        if (held == null) {
            node.delete();
        } else {
            put(held);
        }
    }

    private void put(String text) {
        try {
            node.getParentFile().mkdirs();
            Files.writeString(node.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + node, e);
        }
    }

    private String text() {
        try {
            return Files.readString(node.toPath()).trim();
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + node, e);
        }
    }
}
