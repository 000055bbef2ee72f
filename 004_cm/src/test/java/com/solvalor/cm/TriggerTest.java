package com.solvalor.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.Page;

public class TriggerTest {
    private static final Path DATA = Paths.get(System.getenv("CODEMETER_STANDIN"));
    private Page page;

    static void plug(String... lines) throws IOException {
        Files.write(DATA, Arrays.asList(lines));
    }

    /** Each line is what the page prints for a call: "method [arguments] -> result". */
    private void check(String... lines) throws Exception {
        for (String line : lines) {
            String call = line.substring(0, line.indexOf(" -> "));
            assertEquals(line, page.call(call).replaceFirst("^\\S+", call));
        }
    }

    private static List<String> tempFiles() {
        return Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("TempTrigger")));
    }

    @After
    public void leave() {
        if (null != page) {
            page.close();
        }
    }

    @Test
    public void startsInAPageWithButtonLabelsAndTheBoxList() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 33 Beta");
        page = new Page("com.solvalor.cm.Trigger", "Action=Refresh boxes", "Version=1", "FileExtension=WibuCmRaU");
        List<String> texts = new ArrayList<>();
        for (Component component : page.applet.getComponents()) {
            texts.add(component instanceof Button ? ((Button) component).getLabel() : ((Label) component).getText());
        }
        assertEquals(Arrays.asList("Refresh boxes", "Example Vendor Trigger", "Version 4.30 Build 400 of "
                + ((Trigger) page.applet).getVersion().replaceFirst(".* of ", "")), texts);
        // the list read at the start goes on from its first box
        check("nextBox -> true", "getSerialString -> 3-33", "BoxName -> Beta", "nextBox -> false", "getLastErrorCode -> 201");
    }

    @Test
    public void consoleRoutineListsTheBoxesAgainAfterAStickIsRemoved() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 33 Beta");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        InputStream keyboard = System.in;
        System.setOut(new PrintStream(out, true));
        System.setIn(new InputStream() {
            public int read() throws IOException {
                plug("version 4 30 0", "box 1 11 Alpha");
                return '\n';
            }
        });
        try {
            Trigger.main(new String[0]);
        } finally {
            System.setOut(console);
            System.setIn(keyboard);
        }
        assertTrue(out.toString(), out.toString().matches("(?s).*Box #1: 1-11 \\(Alpha\\)\n.*Box #2: 3-33 \\(Beta\\)\n"
                + ".*Total: 2 Box\\(es\\)\\.\nRemove CmStick\n.*Box #3: 1-11 \\(Alpha\\)\nDone\n"));
    }

    @Test
    public void listsTheBoxesAndSelectsOne() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha");
        page = new Page("com.solvalor.cm.Trigger", "Debug=0");
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 4294967295 Beta");
        check("Refresh -> true", "firstBox -> true", "BoxName -> Alpha", "nextBox -> true", "getSerialString -> 3-4294967295",
                "setBoxMask 5 -> true", "setBoxSerial -1 -> true", "getSerialString -> 5-4294967295",
                "setBoxSerialString 7 -> true", "setFirmCodeString 10 -> true", "getSerialString -> 5-7");
    }

    @Test
    public void logLevelDecidesWhichLinesPrint() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha");
        page = new Page("com.solvalor.cm.Trigger", "Debug=0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            check("firstBox -> true", "LogLevel 3 -> 3", "firstBox -> true", "LogLevel 0 -> 0", "nextBox -> false");
        } finally {
            System.setOut(console);
        }
        assertEquals("[com.solvalor.cm.Trigger] Info: 1 CmStick(s) found.\n[com.solvalor.cm.Trigger] Info: 1 CmStick(s) found.\n"
                + "[com.solvalor.cm.Trigger] Debug: FirstBox\n[com.solvalor.cm.Trigger] Debug: CmStick: 1-11 (Alpha)\n", out.toString());
    }

    @Test
    public void createsARemoteContextAndImportsAnUpdateWithBuffers() throws Exception {
        plug("version 4 10 0", "box 1 11 Alpha", "box 3 33 Beta");
        List<String> before = tempFiles();
        page = new Page("com.solvalor.cm.Trigger", "Debug=0", "FileExtension=WibuCmRaU");
        check("setFirmCode 10 -> true", "setBoxMask 3 -> true", "setBoxSerial 33 -> true",
                "createRemoteContext -> true", "getLastErrorCode -> 0", "getRemoteContext -> Box=3-33\nFirmCode=10\n",
                "setRemoteUpdate \"Box=3-33\" -> true", "importRemoteUpdate -> true", "getLastErrorCode -> 0",
                "setRemoteUpdate \"Box=1-11\" -> true", "importRemoteUpdate -> false", "getLastErrorCode -> 106");
        assertEquals(before, tempFiles());
    }

    @Test
    public void compatibilityModeGoesThroughTemporaryFilesThatLeavingDeletes() throws Exception {
        plug("version 4 0 0", "box 1 11 Alpha");
        List<String> before = tempFiles();
        page = new Page("com.solvalor.cm.Trigger", "Debug=0", "FileExtension=WibuCmRaU");
        assertEquals(before.size() + 2, tempFiles().size());
        check("setFirmCode 10 -> true", "firstBox -> true", "createRemoteContext -> true", "getRemoteContext -> Box=1-11\nFirmCode=10\n",
                "setRemoteUpdate \"Box=1-11\" -> true", "importRemoteUpdate -> true", "getLastErrorCode -> 0");
        page.close();
        page = null;
        assertEquals(before, tempFiles());
        page = new Page("com.solvalor.cm.Trigger", "Debug=0", "FileExtension=wibucmrac");
        List<String> created = new ArrayList<>(tempFiles());
        created.removeAll(before);
        assertTrue(created.toString(), 1 == created.size() && created.get(0).endsWith(".WibuCmRaC"));
    }

    @Test
    public void activationLicenseGoesThroughActivationAndReplacesTheListEntry() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 127 5000 Activation");
        page = new Page("com.solvalor.cm.Trigger", "Debug=0");
        check("setFirmCode 10 -> true", "firstBox -> true", "nextBox -> true", "createRemoteContext -> true",
                "getRemoteContext -> Box=127-5000\nLicensorData=" + ((Trigger) page.applet).getVersion() + "\nProductSubType=0\n",
                "setRemoteUpdate \"Box=1-11\" -> true", "importRemoteUpdate -> false", "getLastErrorCode -> 107",
                "setRemoteUpdate \"Box=130-77\" -> true", "importRemoteUpdate -> true", "getSerialString -> 130-77",
                "firstBox -> true", "nextBox -> true", "getSerialString -> 127-5000");
    }

    @Test
    public void errorsOfTheRemoteJobs() throws Exception {
        plug("version 4 30 0");
        page = new Page("com.solvalor.cm.Trigger", "Debug=0");
        check("firstBox -> false", "getLastErrorCode -> 201", "createRemoteContext -> true", "getLastErrorCode -> 105",
                "setFirmCode 10 -> true", "createRemoteContext -> true", "getLastErrorCode -> 103",
                "importRemoteUpdate -> false", "getLastErrorCode -> 105", "getLastErrorMessage -> Remote Update Data not set.");
        Files.delete(DATA);
        check("Refresh -> false", "getLastErrorCode -> 101", "createRemoteContext -> true", "getLastErrorCode -> 101");
    }

    @Test
    public void unsupportedCallsAnswer305() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha");
        page = new Page("com.solvalor.cm.Trigger", "Debug=0");
        for (String call : new String[] {"setProxy h 1 u", "getPriceOffer", "setPrice 1.5 EUR", "setCreditCardData 1 h 2 3 4",
                "setTransactionId t", "getBoxUpdate", "releaseSession", "setAgentUrl u", "setTraderUrl u", "setPackageName p",
                "setPriceCurrency EUR", "setAutoProxy u", "setProxyAuthentication u p", "getProxySettings u p"}) {
            check("Refresh -> true", call + " -> false", "getLastErrorCode -> 305", "getLastErrorMessage -> Function not supported.");
        }
        check("restore a b -> false");
    }
}
