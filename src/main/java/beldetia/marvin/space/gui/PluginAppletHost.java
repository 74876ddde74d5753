/*
 * Runs PluginApplet outside a browser. The name=value arguments become the applet's parameters,
 * and a malformed argument ends the program before any window opens. On the event thread, the
 * applet is initialized, started and shown in a 600 by 500 frame, with the working folder as its
 * code and document base.
 */
package beldetia.marvin.space.gui;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the applet viewer for {@link PluginApplet}: the page parameters come from the command
 * line as name=value pairs, and the applet runs in a frame with the current folder as its code
 * base.
 * <pre>java -cp "target/classes:target/lib/*" beldetia.marvin.space.gui.PluginAppletHost \
 *     "molecules=CCO|c1ccccc1O" molSeparator="|" "resultValues=0.1,0.2,0.3;1,2,3,4,5,6,7" precision=2</pre>
 */
public class PluginAppletHost {
    public static void main(String[] args) {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            // Splits at the first '=', so a value may hold more: a=b=c gives name a and value b=c;
            // a repeated name keeps its last value.
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                System.err.println("Not a name=value parameter: " + args[i]);
                System.exit(1);
            }
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final PluginApplet applet = new PluginApplet();
                final JFrame frame = new JFrame("PluginApplet");
                applet.setStub(new AppletStub() {
                    public boolean isActive() {
                        return true;
                    }

                    public URL getDocumentBase() {
                        return getCodeBase();
                    }

                    public URL getCodeBase() {
                        try {
                            // The working folder as a file URL, or null if it cannot become one.
                            return new File(".").getAbsoluteFile().toURI().toURL();
                        } catch (MalformedURLException ex) {
                            return null;
                        }
                    }

                    public String getParameter(String name) {
                        return params.get(name);
                    }

                    public AppletContext getAppletContext() {
                        // There is no applet context, so the applet gets null.
                        return null;
                    }

                    public void appletResize(int width, int height) {
                        frame.setSize(width, height);
                    }
                });
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(applet);
                applet.init();
                applet.start();
                // The size is set after init, so it overrides any appletResize made during init.
                frame.setSize(600, 500);
                frame.setVisible(true);
            }
        });
    }
}
