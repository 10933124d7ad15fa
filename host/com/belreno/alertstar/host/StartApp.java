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
 *   click ID[#N] | longclick ID[#N] | item TEXT | type ID TEXT | tap TEXT | back | allow | deny | pick [FILE] | camera | cancel
 *   | network on|off | location LAT LNG | wait SECONDS | later MINUTES | sms | pushes | show
 *   | map | marker KIND[#N] | tapmap | db PATH | fixes N LAT LNG | sos USER on|off (that member's phone)
 *   | pan LAT LNG ZOOM | tapat LAT LNG | suggest TEXT
 *   | date YYYY-MM-DD | time HH:MM | close | day D | notifications | views ID
 *   | history USER DAYS_AGO HH:MM LAT LNG (that member's phone records a fix)
 * and prints each screen that shows with its visible texts. {code} in a step stands for the code in the
 * newest text message; -Dnetwork=off starts the device without network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class, qualifiers = "w360dp-h800dp")
public class StartApp {
    @Test
    public void run() {
        AppHost host = new AppHost();
        if ("off".equals(System.getProperty("network"))) host.network(false);
        host.launch();
        host.show(false);
        String script = System.getProperty("script", "");
        for (String line : script.split(";")) {
            String step = line.trim();
            // {code}: the six-digit code of the newest text message, as the user reads it on the phone
            if (step.contains("{code}")) step = step.replace("{code}", lastCode());
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            String[] w = step.split("\\s+", 3);
            switch (w[0]) {
                case "click": host.click(w[1]); break;
                case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "tap": host.tap(step.substring(4).trim()); break;
                case "back": host.back(); break;
                case "longclick": host.longClick(w[1]); break;
                case "item": host.item(step.substring(5).trim()); break;
                case "allow": host.answerPermissions(true); break;
                case "pick": case "camera": case "cancel": host.answerOutside(w[0], w.length > 1 ? w[1] : null); break;
                case "network": host.network(w[1].equals("on")); break;
                case "location": host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                case "later": host.later(Duration.ofMinutes(Long.parseLong(w[1]))); break;
                case "sms": for (LocalBackend.Sms m : LocalBackend.sentSms()) System.out.println("(sms to " + String.join(";", m.to) + ") " + m.text); continue;
                case "pushes": for (LocalBackend.Push m : LocalBackend.sentPushes()) System.out.println("(push " + m.type + ") " + m.title + ": " + m.body); continue;
                case "deny": host.answerPermissions(false); break;
                case "wait": { Duration d = Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)); host.waitFor(d); host.passRealTime(d); break; }
                case "show": host.show(true); continue;
                case "map": host.printMap(); continue;
                case "marker": host.clickMarker(w[1]); break;
                case "tapmap": host.tapMap(); break;
                case "pan": { String[] m = step.split("\\s+"); host.pan(Double.parseDouble(m[1]), Double.parseDouble(m[2]), Float.parseFloat(m[3])); break; }
                case "tapat": host.tapMapAt(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                case "suggest": host.suggest(step.substring(8).trim()); break;
                case "db": host.printDb(w[1]); continue;
                case "sos": host.memberSos(w[1], w[2].equals("on")); break;
                case "fixes": { String[] f = w[2].split("\\s+"); for (int n = Integer.parseInt(w[1]); n > 0; n--) { host.waitFor(Duration.ofSeconds(5)); host.location(Double.parseDouble(f[0]), Double.parseDouble(f[1])); } break; }
                case "date": host.pickDate(w[1]); break;
                case "time": host.pickTime(w[1]); break;
                case "close": host.closeDialog(); break;
                case "day": host.tapDay(Integer.parseInt(w[1])); break;
                case "notifications": host.printNotifications(); continue;
                case "views": host.printViews(w[1]); continue;
                case "history": { String[] h = step.split("\\s+"); host.history(h[1], Integer.parseInt(h[2]), h[3], Double.parseDouble(h[4]), Double.parseDouble(h[5])); continue; }
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            host.show(false);
        }
    }

    static String lastCode() {
        java.util.List<LocalBackend.Sms> sent = LocalBackend.sentSms();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b\\d{6}\\b")
                .matcher(sent.isEmpty() ? "" : sent.get(sent.size() - 1).text);
        return m.find() ? m.group() : "";
    }
}
