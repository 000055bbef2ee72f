/*
 * Stand-in for the browser page that embeds the applet (no browser on this machine). It starts the
 * applet with the page's parameters in a window, then calls the applet's public methods as the
 * page's script would:
 *   java -cp <part jar>:<stubs jar> stubs.Page <applet class> [Name=Value ...] < calls
 * Each line of the calls is "<method> [arguments]", an argument with spaces in double quotes; each
 * call prints "<method> -> <result>", followed by what the method left in each StringBuffer argument
 * (the script passes one where it reads a value back). A public field is read as "<field>" and set
 * as "<field> value".
 * At the end of input the page is left.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Page implements AppletStub {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final Map<String, String> parameters = new HashMap<>();
    private final Frame window = new Frame();
    public final Applet applet;

    /** Starts the applet with parameters given as "Name=Value". */
    public Page(String appletClass, String... nameValues) throws ReflectiveOperationException {
        for (String nameValue : nameValues) {
            int equals = nameValue.indexOf('=');
            parameters.put(nameValue.substring(0, equals), nameValue.substring(equals + 1));
        }
        applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        window.setTitle(appletClass);
        window.add(applet);
        window.setSize(480, 160);
        applet.init();
        window.setVisible(true);
        applet.start();
    }

    /** Calls the applet's public method of that name and argument count, as the page's script would. */
    public String call(String line) throws ReflectiveOperationException {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(null != matcher.group(1) ? matcher.group(1) : matcher.group(2));
        }
        String name = words.remove(0);
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == words.size()) {
                Object[] arguments = new Object[words.size()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = convert(method.getParameterTypes()[i], words.get(i));
                }
                try {
                    String result = name + " -> " + method.invoke(applet, arguments);
                    for (Object argument : arguments) {
                        result += argument instanceof StringBuffer ? " " + argument : "";
                    }
                    return result;
                } catch (InvocationTargetException e) {
                    return name + " -> " + e.getCause();
                }
            }
        }
        Field field = applet.getClass().getField(name);
        if (1 == words.size()) {
            field.set(applet, convert(field.getType(), words.get(0)));
        }
        return name + " -> " + field.get(applet);
    }

    private static Object convert(Class<?> type, String word) {
        if (int.class == type) {
            return Integer.valueOf(word);
        } else if (long.class == type) {
            return Long.valueOf(word);
        } else if (short.class == type) {
            return Short.valueOf(word);
        } else if (double.class == type) {
            return Double.valueOf(word);
        } else if (boolean.class == type) {
            return Boolean.valueOf(word);
        } else if (StringBuffer.class == type) {
            return new StringBuffer(word);
        }
        return word;
    }

    /** Leaves the page. */
    public void close() {
        applet.stop();
        applet.destroy();
        window.dispose();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    public static void main(String[] args) throws Exception {
        Page page = new Page(args[0], Arrays.copyOfRange(args, 1, args.length));
        BufferedReader calls = new BufferedReader(new InputStreamReader(System.in));
        for (String line = calls.readLine(); null != line; line = calls.readLine()) {
            try {
                if (!line.trim().isEmpty()) {
                    System.out.println(page.call(line));
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println(line + " -> " + e);
            }
        }
        page.close();
        System.exit(0);
    }
}
