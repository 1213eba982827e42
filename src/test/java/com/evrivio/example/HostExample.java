/*
 * Reads a script file line by line and replays it against one Host. Blank lines and lines starting
 * with # are skipped, and every other line is echoed. The first word of a line picks a lifecycle
 * step, a wait, a tap, a screen dump, or a Service.action bridge call. After each line, any direct
 * reply and the replies queued since are printed together.
 */
package com.evrivio.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots the host app and plays the page's script and its user from an input file
 * (-Dcalls=FILE, else HostExample.txt beside this class), printing each line and the replies the page gets.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // The default path is relative, so it resolves against the working directory and a run
        // without -Dcalls expects to start from the project root.
        String file = System.getProperty("calls", "src/test/java/com/evrivio/example/HostExample.txt");
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of two keeps the rest of the line whole, so "tap Watch now" gives ["tap",
            // "Watch now"] and a JSON argument keeps its spaces.
            String[] words = line.trim().split("\\s+", 2);
            String reply = "";
            if (words[0].equals("wait")) {
                // The real sleep lets other threads run for that long, and idle then moves the
                // main looper's clock by the same ms so UI work posted for that span runs too.
                long ms = Long.parseLong(words[1]);
                Thread.sleep(ms);
                host.idle(ms);
            } else if (words[0].equals("pause")) {
                host.controller.pause();
            } else if (words[0].equals("resume")) {
                host.controller.resume();
            } else if (words[0].equals("reload")) {
                host.reload();
            } else if (words[0].equals("tap")) {
                host.tap(words[1]);
            } else if (words[0].equals("screen")) {
                System.out.print(host.screen());
            } else {
                // "VideoBackground.play" splits into service VideoBackground and action play; a
                // first word with no dot leaves one element, and call[1] then throws
                // ArrayIndexOutOfBoundsException.
                String[] call = words[0].split("\\.", 2);
                reply = host.call(call[0], call[1], words.length > 1 ? words[1] : "[]");
            }
            // Polling after every line, not only after calls, prints replies that timers, taps or
            // lifecycle steps queued in the meantime.
            reply += host.poll();
            if (!reply.isEmpty()) {
                System.out.println("  replies: " + reply);
            }
        }
    }
}
