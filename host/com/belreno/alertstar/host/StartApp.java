package com.belreno.alertstar.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command (README.md): starts the app from its launcher activity under Robolectric, with the
 * stand-ins of stubs/ running and seeded, then runs the user's steps given in -Dscript, one per ';':
 *   click ID | type ID TEXT | tap TEXT | back | allow | deny | wait SECONDS | show
 * and prints each screen that shows with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        AppHost host = new AppHost();
        host.launch();
        host.show(false);
        String script = System.getProperty("script", "");
        for (String line : script.split(";")) {
            String step = line.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            String[] w = step.split("\\s+", 3);
            switch (w[0]) {
                case "click": host.click(w[1]); break;
                case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "tap": host.tap(step.substring(4).trim()); break;
                case "back": host.back(); break;
                case "allow": host.answerPermissions(true); break;
                case "deny": host.answerPermissions(false); break;
                case "wait": host.waitFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000))); break;
                case "show": host.show(true); continue;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            host.show(false);
        }
    }
}
