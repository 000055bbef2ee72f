package com.solvalor.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.PageScript.check;
import static stubs.PageScript.files;
import static stubs.PageScript.madeSince;
import static stubs.PageScript.plug;
import static stubs.PageScript.printed;
import static stubs.PageScript.texts;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.Page;

public class TriggerTest {
    private static final String APPLET = "com.solvalor.cm.Trigger";
    private Page page;

    @After
    public void leave() {
        if (null != page) {
            page.close();
        }
    }

    /**
     * Starting the page reads the box list and stands on its first box, which is why the check
     * goes straight to nextBox.
     */
    @Test
    public void startsInAPageWithButtonLabelsAndTheBoxList() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 33 Beta");
        page = new Page(APPLET, "Action=Refresh boxes", "Version=1", "FileExtension=WibuCmRaU");
        assertEquals(Arrays.asList("Refresh boxes", "Example Vendor Trigger", "Version " + ((Trigger) page.applet).getVersion()), texts(page));
        assertTrue(texts(page).get(2).startsWith("Version 4.30 Build 400 of "));
        // the list read at the start goes on from its first box
        check(page, "nextBox -> true", "getSerialString -> 3-33", "BoxName -> Beta", "nextBox -> false", "getLastErrorCode -> 201");
    }

    @Test
    public void consoleRoutineListsTheBoxesAgainAfterAStickIsRemoved() throws Exception {
        // The console routine lists the boxes, asks for the stick to be removed, waits for input,
        // and lists them again.
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 33 Beta");
        InputStream keyboard = System.in;
        // Each read from the keyboard first unplugs box 3-33 and then answers with a newline, so
        // the second listing sees only box 1-11.
        System.setIn(new InputStream() {
            public int read() throws IOException {
                plug("version 4 30 0", "box 1 11 Alpha");
                return '\n';
            }
        });
        String output;
        try {
            output = printed(() -> Trigger.main(new String[0]));
        } finally {
            // System.in is global, so it is restored even if main throws.
            System.setIn(keyboard);
        }
        // (?s) lets .* cross newlines. The box numbers go on counting across the two listings, so
        // the one box left shows as Box #3.
        assertTrue(output, output.matches("(?s).*Box #1: 1-11 \\(Alpha\\)\n.*Box #2: 3-33 \\(Beta\\)\n"
                + ".*Total: 2 Box\\(es\\)\\.\nRemove CmStick\n.*Box #3: 1-11 \\(Alpha\\)\nDone\n"));
    }

    @Test
    public void listsTheBoxesAndSelectsOne() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha");
        page = new Page(APPLET, "Debug=0");
        // The box is plugged after start, so only Refresh makes the list hold two boxes.
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 4294967295 Beta");
        // Setting the serial to -1 reads back as 4294967295, the same bits taken as an unsigned
        // 32-bit number. The string setters then change the serial to 7.
        check(page, "Refresh -> true", "firstBox -> true", "BoxName -> Alpha", "nextBox -> true", "getSerialString -> 3-4294967295",
                "setBoxMask 5 -> true", "setBoxSerial -1 -> true", "getSerialString -> 5-4294967295",
                "setBoxSerialString 7 -> true", "setFirmCodeString 10 -> true", "getSerialString -> 5-7");
    }

    @Test
    public void logLevelDecidesWhichLinesPrint() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha");
        page = new Page(APPLET, "Debug=0");
        // At the starting level firstBox prints only its Info line, at level 3 it adds two Debug
        // lines, and after LogLevel 0 nextBox prints nothing.
        assertEquals("[com.solvalor.cm.Trigger] Info: 1 CmStick(s) found.\n[com.solvalor.cm.Trigger] Info: 1 CmStick(s) found.\n"
                + "[com.solvalor.cm.Trigger] Debug: FirstBox\n[com.solvalor.cm.Trigger] Debug: CmStick: 1-11 (Alpha)\n",
                printed(() -> check(page, "firstBox -> true", "LogLevel 3 -> 3", "firstBox -> true", "LogLevel 0 -> 0",
                        "nextBox -> false")));
    }

    @Test
    public void createsARemoteContextAndImportsAnUpdateWithBuffers() throws Exception {
        // Runtime 4.10 exchanges context and update in memory, so no files may appear.
        plug("version 4 10 0", "box 1 11 Alpha", "box 3 33 Beta");
        List<String> before = files();
        page = new Page(APPLET, "Debug=0", "FileExtension=WibuCmRaU");
        check(page, "setFirmCode 10 -> true", "setBoxMask 3 -> true", "setBoxSerial 33 -> true",
                "createRemoteContext -> true", "getLastErrorCode -> 0", "getRemoteContext -> Box=3-33\nFirmCode=10\n",
                "setRemoteUpdate \"Box=3-33\" -> true", "importRemoteUpdate -> true", "getLastErrorCode -> 0",
                "setRemoteUpdate \"Box=1-11\" -> true", "importRemoteUpdate -> false", "getLastErrorCode -> 106");
        assertEquals(Arrays.asList(), madeSince(before));
    }

    @Test
    public void compatibilityModeGoesThroughTemporaryFilesThatLeavingDeletes() throws Exception {
        plug("version 4 0 0", "box 1 11 Alpha");
        List<String> before = files();
        page = new Page(APPLET, "Debug=0", "FileExtension=WibuCmRaU");
        // With runtime 4.0 the two temporary files exist right after start.
        assertEquals(2, madeSince(before).size());
        check(page, "setFirmCode 10 -> true", "firstBox -> true", "createRemoteContext -> true",
                "getRemoteContext -> Box=1-11\nFirmCode=10\n", "setRemoteUpdate \"Box=1-11\" -> true", "importRemoteUpdate -> true",
                "getLastErrorCode -> 0");
        page.close();
        // Set to null so leave does not close the page a second time.
        page = null;
        assertEquals(Arrays.asList(), madeSince(before));
        page = new Page(APPLET, "Debug=0", "FileExtension=wibucmrac");
        // A lowercase extension parameter still yields a file ending in ".WibuCmRaC".
        assertTrue(madeSince(before).toString(), 1 == madeSince(before).size() && madeSince(before).get(0).endsWith(".WibuCmRaC"));
    }

    @Test
    public void activationLicenseGoesThroughActivationAndReplacesTheListEntry() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 127 5000 Activation");
        page = new Page(APPLET, "Debug=0");
        // After import, the current entry shows the activated 130-77. Walking the list again reads
        // it afresh from the runtime, where the second box is still 127-5000.
        check(page, "setFirmCode 10 -> true", "firstBox -> true", "nextBox -> true", "createRemoteContext -> true",
                "getRemoteContext -> Box=127-5000\nLicensorData=" + ((Trigger) page.applet).getVersion() + "\nProductSubType=0\n",
                "setRemoteUpdate \"Box=1-11\" -> true", "importRemoteUpdate -> false", "getLastErrorCode -> 107",
                "setRemoteUpdate \"Box=130-77\" -> true", "importRemoteUpdate -> true", "getSerialString -> 130-77",
                "firstBox -> true", "nextBox -> true", "getSerialString -> 127-5000");
    }

    @Test
    public void errorsOfTheRemoteJobs() throws Exception {
        plug("version 4 30 0");
        page = new Page(APPLET, "Debug=0");
        // With no box plugged, firstBox fails with 201. A context without a firm code gives 105,
        // and with one, access finds no box and gives 103. An import before any update gives 105
        // with its message.
        check(page, "firstBox -> false", "getLastErrorCode -> 201", "createRemoteContext -> true", "getLastErrorCode -> 105",
                "setFirmCode 10 -> true", "createRemoteContext -> true", "getLastErrorCode -> 103",
                "importRemoteUpdate -> false", "getLastErrorCode -> 105", "getLastErrorMessage -> Remote Update Data not set.");
        Files.delete(Paths.get(System.getenv("CODEMETER_STANDIN")));
        check(page, "Refresh -> false", "getLastErrorCode -> 101", "createRemoteContext -> true", "getLastErrorCode -> 101");
    }

    @Test
    public void unsupportedCallsAnswer305() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha");
        page = new Page(APPLET, "Debug=0");
        for (String call : new String[] {"setProxy h 1 u", "getPriceOffer", "setPrice 1.5 EUR", "setCreditCardData 1 h 2 3 4",
                "setTransactionId t", "getBoxUpdate", "releaseSession", "setAgentUrl u", "setTraderUrl u", "setPackageName p",
                "setPriceCurrency EUR", "setAutoProxy u", "setProxyAuthentication u p", "getProxySettings u p"}) {
            // Refresh runs ahead of every call, and each call must fail with 305.
            check(page, "Refresh -> true", call + " -> false", "getLastErrorCode -> 305", "getLastErrorMessage -> Function not supported.");
        }
        // The two-argument restore answers false.
        check(page, "restore a b -> false");
    }
}
