/*
 * The start: on a device the platform starts PmqosService; here Robolectric is that host.
 * Reads standard input line by line: "profile NAME VALUE" stores VALUE under NAME in the
 * shared preferences _hisi_pmqos; any other line, "ACTION key=value ...", is sent as a broadcast
 * with those string extras, and one line prints each node of the pmqos.dir folder with its value.
 */
package com.huawei.pmqos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PmqosHost {

    /**
     * Runs serve through JUnit so the Robolectric runner builds the sandbox; exits 0 only when
     * input ends normally and 1 when serve throws.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(PmqosHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws IOException {
        // Log output goes to standard output among the nodes: lines.
        ShadowLog.stream = System.out;
        PmqosService service = Robolectric.setupService(PmqosService.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Same property and default as the Pmqos stub, so this reads the files the service writes.
        File nodes = new File(System.getProperty("pmqos.dir",
                new File(System.getProperty("java.io.tmpdir"), "pmqos").getPath()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to one empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("profile")) {
                // A line without both NAME and VALUE throws and ends the run; extra words are
                // ignored and no nodes line follows.
                service.getSharedPreferences("_hisi_pmqos", Context.MODE_PRIVATE).edit().putString(words[1], words[2]).commit();
                continue;
            }
            Intent intent = new Intent(words[0]);
            for (String extra : Arrays.copyOfRange(words, 1, words.length)) {
                // Splits at the first '=' only: a=b=c gives key a and value b=c, and a bare word
                // gets an empty value.
                String[] keyValue = extra.split("=", 2);
                intent.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            service.sendBroadcast(intent);
            // The broadcast is delivered only when the main looper is idled, so this must come
            // before the nodes are read.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder out = new StringBuilder("nodes:");
            // A missing folder prints bare nodes:; sorting keeps the order stable.
            String[] names = nodes.isDirectory() ? nodes.list() : new String[0];
            Arrays.sort(names);
            for (String name : names) {
                out.append(' ').append(name).append('=')
                        .append(Files.readString(new File(nodes, name).toPath()));
            }
            System.out.println(out);
        }
    }
}
