package com.belreno.alertstar.host;

import backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The start command (README.md): starts the app from its launcher activity under Robolectric, with the
 * stand-ins of stubs/ running and seeded, then runs the user's steps given in -Dscript, one per ';':
 *   click ID[#N] | longclick ID[#N] | type ID TEXT | tap TEXT | back | allow | deny | pick [FILE] | camera | cancel
 *   | network on|off | location LAT LNG | wait SECONDS | later MINUTES | sms | pushes | show
 * and prints each screen that shows with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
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
                case "longclick": host.longClick(w[1]); break;
                case "allow": host.answerPermissions(true); break;
                case "pick": case "camera": case "cancel": host.answerOutside(w[0], w.length > 1 ? w[1] : null); break;
                case "network": host.network(w[1].equals("on")); break;
                case "location": host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                case "later": host.later(Duration.ofMinutes(Long.parseLong(w[1]))); break;
                case "sms": for (LocalBackend.Sms m : LocalBackend.sentSms()) System.out.println("(sms to " + String.join(";", m.to) + ") " + m.text); continue;
                case "pushes": for (LocalBackend.Push m : LocalBackend.sentPushes()) System.out.println("(push " + m.type + ") " + m.title + ": " + m.body); continue;
                case "deny": host.answerPermissions(false); break;
                case "wait": host.waitFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000))); break;
                case "show": host.show(true); continue;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            host.show(false);
        }
    }
}
