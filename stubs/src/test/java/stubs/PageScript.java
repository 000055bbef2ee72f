package stubs;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Component;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** What the parts' tests do as the page's script and as the user who plugs boxes in. */
public class PageScript {
    public interface Step {
        void run() throws Exception;
    }

    /** Writes the data file of the stand-ins: what is plugged in. */
    public static void plug(String... lines) throws IOException {
        Files.write(Paths.get(System.getenv("CODEMETER_STANDIN")), Arrays.asList(lines));
    }

    /** Each line is what the page prints for a call: "method [arguments] -> result". */
    public static void check(Page page, String... lines) throws Exception {
        for (String line : lines) {
            String call = line.substring(0, line.indexOf(" -> "));
            assertEquals(line, page.call(call).replaceFirst("^\\S+", call));
        }
    }

    /** What the step prints on the console. */
    public static String printed(Step step) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out, errors = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(System.out);
        try {
            step.run();
        } finally {
            System.setOut(console);
            System.setErr(errors);
        }
        return out.toString();
    }

    /** The labels of the applet's button and labels. */
    public static List<String> texts(Page page) {
        List<String> texts = new ArrayList<>();
        for (Component component : page.applet.getComponents()) {
            texts.add(component instanceof Button ? ((Button) component).getLabel() : ((Label) component).getText());
        }
        return texts;
    }

    public static List<String> files() {
        return Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list());
    }

    /** The temporary files that applets made since the list of files before. */
    public static List<String> madeSince(List<String> before) {
        List<String> made = new ArrayList<>(files());
        made.removeAll(before);
        made.removeIf(name -> !name.startsWith("TempTrigger"));
        return made;
    }

    /** Runs the page in a JVM of its own, with this http_proxy and a proxy in the JVM's settings. */
    public static String runPage(String appletClass, String httpProxy, String calls) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dhttp.proxyHost=fallback.test", "-Dhttp.proxyPort=8080", "-cp", System.getProperty("java.class.path"),
                "stubs.Page", appletClass).redirectErrorStream(true);
        builder.environment().remove("http_proxy");
        if (null != httpProxy) {
            builder.environment().put("http_proxy", httpProxy);
        }
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(calls.getBytes());
        }
        try (Scanner out = new Scanner(process.getInputStream()).useDelimiter("\\A")) {
            return out.next();
        }
    }
}
