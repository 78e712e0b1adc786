/*
 * The start runner: runs ov.dash on its host here (Robolectric plays Android; the car's parts are
 * the stand-ins of this folder) and drives it from a script of host events, printing the app's
 * log lines and every JavaScript call it evaluates in its WebViews. Not part of the app.
 *
 *   mvn -q test -Dtest=Launch -Dscript=stubs/trip.script
 *
 * Script lines (# starts a comment):
 *   signal <service> <KEY> <number>        a vehicle signal, pushed to subscribers
 *   media <kind> <title>|<artist>|<album>  the media center's now playing ("media off": nothing)
 *   session <state> <title>|<artist>       a player's media session becomes the active one (state 3: playing)
 *   gps <lat> <lon> <m/s>                  the gps provider's last known location, now
 *   front <package>                        an app and its window come to the front
 *   display                                a display is plugged in
 *   usb <folder>                           a USB volume is mounted
 *   broadcast <action>                     am broadcast -a ov.dash.<action>
 *   call <method> <JSON array of args>     window.dash.<method>(...) from the page; prints the result
 *   answer <text>                          types text into the open dialog and presses OK
 *   write <file> <text>                    the user writes text to a file in the data root
 *   update <version>                       the update server offers that version; updateUrl points at it
 *   watchdog                               the watchdog alarm fires
 *   http <port> <path>                     GET from the HTTP feed; prints the body
 *   wait <ms>                              lets the time pass
 */
package ov.dash.stubs;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "stubs/trip.script");
        try (Host h = new Host()) {
            h.out = System.out;
            h.wallClock = true;
            h.startService();
            h.openMain();
            for (String line : Files.readAllLines(new File(script).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] w = line.split("\\s+", 2);
                String rest = w.length > 1 ? w[1] : "";
                String[] a = rest.split("\\s+");
                switch (w[0]) {
                    case "signal": h.signal(a[0], a[1], Float.valueOf(a[2])); break;
                    case "media":
                        String[] m = rest.equals("off") ? null : rest.split("\\s+", 2)[1].split("\\|");
                        if (m == null) h.media.play("", null, null, null, 0);
                        else h.media.play(a[0], m[0].trim(), m.length > 1 ? m[1].trim() : "", m.length > 2 ? m[2].trim() : "", 0);
                        break;
                    case "session":
                        String[] t = rest.split("\\s+", 2)[1].split("\\|");
                        h.session(t[0].trim(), t.length > 1 ? t[1].trim() : "", Integer.parseInt(a[0]));
                        break;
                    case "gps": h.gps(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Float.parseFloat(a[2])); break;
                    case "front": h.front(rest); break;
                    case "display": System.out.println("display added: " + h.addDisplay()); break;
                    case "usb": h.mountUsb(new File(rest)); break;
                    case "broadcast": h.broadcast(rest.contains(".") ? rest : "ov.dash." + rest); break;
                    case "call":
                        String[] c = rest.split("\\s+", 2);
                        JSONArray args = new JSONArray(c.length > 1 ? c[1] : "[]");
                        Object[] v = new Object[args.length()];
                        for (int i = 0; i < v.length; i++) v[i] = args.get(i);
                        System.out.println("= " + h.call(c[0], v));
                        break;
                    case "answer": h.answer(rest); break;
                    case "write":
                        String[] f = rest.split("\\s+", 2);
                        h.write(f[0], f.length > 1 ? f[1] : "");
                        break;
                    case "update": h.offerUpdate(rest); break;
                    case "watchdog": h.watchdog(); break;
                    case "http": System.out.println("= " + Host.http(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "/")); break;
                    case "wait": h.pass(Long.parseLong(rest)); break;
                    default: System.out.println("unknown line: " + line);
                }
                h.idle();
            }
        }
    }
}
