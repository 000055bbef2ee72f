package com.solvalor.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.PageScript.check;
import static stubs.PageScript.files;
import static stubs.PageScript.madeSince;
import static stubs.PageScript.plug;
import static stubs.PageScript.printed;
import static stubs.PageScript.texts;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import stubs.Page;

public class SignedTriggerTest {
    /**
     * Page loads the applet class by this name through reflection and calls its public no-argument
     * constructor.
     */
    private static final String APPLET = "com.solvalor.cm.SignedTrigger";
    /**
     * The page the current test opened; tests that close a page and open another reassign it, so
     * leave only closes the last one.
     */
    private Page page;

    /**
     * Runs after every test so the applet's stop and destroy run and the window is disposed even
     * when an assertion failed.
     */
    @After
    public void leave() {
        if (null != page) {
            page.close();
        }
    }

    /**
     * The runtime version picks how the applet exchanges data: 4.10 makes no files, 4.0 goes
     * through temporary files, and the file extension parameter sets their suffix.
     */
    @Test
    public void startsInAPageAndPicksTheModeByTheRuntimeVersion() throws Exception {
        plug("version 4 10 0", "box 1 11 Alpha");
        List<String> before = files();
        page = new Page(APPLET, "Action=Init Boxes", "Version=1", "FileExtension=WibuCmRaU");
        // The three labels are the button text taken from the Action parameter, the title, and the
        // version line. The cast works because the signed applet is a Trigger.
        assertEquals(Arrays.asList("Init Boxes", "WIBU-SYSTEMS AG Trigger", "Version " + ((Trigger) page.applet).getVersion()), texts(page));
        // This is the applet's own version and build, not the runtime's 4.10.
        assertTrue(texts(page).get(2).startsWith("Version 4.20 Build 46 of "));
        check(page, "getWibuCmWebVersion -> " + new Version(1, 0, 1, 500, 2026, 12, 17), "isInitialized -> true");
        // With runtime 4.10 nothing was written to disk.
        assertEquals(Arrays.asList(), madeSince(before));
        page.close();
        plug("version 4 0 0", "box 1 11 Alpha");
        page = new Page(APPLET, "Debug=0", "FileExtension=WibuCmRaU");
        // With runtime 4.0 the applet makes two files as soon as it starts.
        assertEquals(2, madeSince(before).size());
        page.close();
        page = new Page(APPLET, "Debug=0", "FileExtension=WibuCmRaC");
        // The files of the closed page are gone by now, so the single new file can only come from
        // this page, with the extension taken from the parameter.
        assertTrue(madeSince(before).toString(), 1 == madeSince(before).size() && madeSince(before).get(0).endsWith(".WibuCmRaC"));
    }

    @Test
    public void actionButtonLoadsTheLibraryAgain() throws Exception {
        page = new Page(APPLET, "Action=Init Boxes", "Debug=0");
        // Clearing the private loaded flag by reflection makes the next action find the library
        // unloaded.
        Field loaded = Trigger.class.getDeclaredField("mfLibLoaded");
        loaded.setAccessible(true);
        loaded.set(page.applet, false);
        // The action button is the applet's first component.
        Button button = (Button) page.applet.getComponent(0);
        // Dispatching the event runs the same handler as a click, which must load the library
        // again for isInitialized to answer true.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
        check(page, "isInitialized -> true");
    }

    /**
     * Captures what the static main of Trigger prints and drops the class-name prefix, so the
     * expected lines stay short.
     */
    private static String console() throws Exception {
        return printed(() -> Trigger.main(new String[0])).replace("[com.solvalor.cm.Trigger] ", "");
    }

    @Test
    public void consoleRoutineListsTheBoxes() throws Exception {
        // A serial of 4294967295 is printed as it is, without turning negative.
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 4294967295 Beta");
        String output = console();
        assertTrue(output, output.contains("System.load('/usr/lib/libWibuCmWebLin64.so')"));
        assertTrue(output, output.endsWith("Info: Using CodeMeter 4.30\nInfo: Listing Boxes:\nInfo: Box #1: 1-11\n"
                + "Info: Box #2: 3-4294967295\nInfo: Total: 2 Box(es).\nDone\n"));
        // Without box lines the listing ends with "No Boxes found.".
        plug("version 4 30 0");
        assertTrue(console().endsWith("Info: Listing Boxes:\nInfo: No Boxes found.\n"));
        plug("box 1 11 Alpha");
        assertTrue(console().endsWith("Error: No CodeMeter Version Info available.\n"));
    }

    @Test
    public void listsTheBoxes() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 4294967295 Beta");
        page = new Page(APPLET, "Debug=0");
        check(page, "FirstBox -> true", "getSerialString -> 1-11", "NextBox -> true", "getSerialString -> 3-4294967295",
                "NextBox -> false", "GetLastErrorCode -> 102");
    }

    @Test
    public void createsRemoteContextsAndImportsUpdatesWithBuffers() throws Exception {
        plug("version 4 30 0", "box 1 11 Alpha", "box 3 33 Beta");
        page = new Page(APPLET, "Debug=0", "FileExtension=WibuCmRaU");
        check(page, "CreateRemoteContext -> true", "GetLastErrorCode -> 105", "SetFirmCode 10 -> true", "SetBoxMask 3 -> true",
                "SetBoxSerial 33 -> true", "CreateRemoteContext -> true", "getRemoteContext -> Box=3-33\nFirmCode=10\n",
                "ImportRemoteUpdate -> false", "GetLastErrorCode -> 105", "setRemoteUpdate \"Box=1-11\" -> true",
                "ImportRemoteUpdate -> false", "GetLastErrorCode -> 106", "setRemoteUpdate \"Box=3-33\" -> true",
                "ImportRemoteUpdate -> true", "GetLastErrorCode -> 0", "SetBoxSerial 34 -> true", "CreateRemoteContext -> true",
                "GetLastErrorCode -> 103");
    }

    @Test
    public void compatibilityModeGoesThroughTemporaryFilesThatLeavingDeletes() throws Exception {
        plug("version 4 0 0", "box 1 11 Alpha");
        List<String> before = files();
        page = new Page(APPLET, "Debug=0", "FileExtension=WibuCmRaU");
        check(page, "SetFirmCode 10 -> true", "FirstBox -> true", "CreateRemoteContext -> true",
                "getRemoteContext -> Box=1-11\nFirmCode=10\n", "setRemoteUpdate \"Box=1-11\" -> true", "ImportRemoteUpdate -> true",
                "GetLastErrorCode -> 0");
        // Stopping and destroying the applet directly, not through close, must already delete the
        // temporary files.
        page.applet.stop();
        page.applet.destroy();
        assertEquals(Arrays.asList(), madeSince(before));
    }

    @Test
    public void activationLicenseGoesThroughActivation() throws Exception {
        plug("version 4 30 0", "box 127 5000 Activation");
        page = new Page(APPLET, "Debug=0");
        // The context carries the applet version as licensor data. Box 1-11 is refused with 107
        // because its mask is below 127, while 130-77 is accepted and its mask and serial are read
        // back from the update.
        check(page, "SetFirmCode 10 -> true", "FirstBox -> true", "CreateRemoteContext -> true",
                "getRemoteContext -> Box=127-5000\nLicensorData=" + ((Trigger) page.applet).getVersion() + "\nProductSubType=0\n",
                "setRemoteUpdate \"Box=1-11\" -> true", "ImportRemoteUpdate -> false", "GetLastErrorCode -> 107",
                "setRemoteUpdate \"Box=130-77\" -> true", "ImportRemoteUpdate -> true", "GetBoxMask -> 130", "GetBoxSerial -> 77");
    }

    @Test
    public void unsupportedCallsAnswer305() throws Exception {
        page = new Page(APPLET, "Debug=0");
        for (String call : new String[] {"SetProxy h 1 u", "GetPriceOffer", "SetPrice 1.5 EUR", "SetCreditCardData 1 h 2 3 4",
                "setTransactionId t", "GetBoxUpdate", "ReleaseSession", "SetAgentUrl u", "SetTraderUrl u", "SetPackageName p",
                "SetPriceCurrency EUR", "SetAutoProxy u", "SetProxyAuthentication u p", "getProxySettings u p"}) {
            check(page, "SetFirmCode 1 -> true", call + " -> false", "GetLastErrorCode -> 305",
                    "GetLastErrorMessage -> Function not supported.");
        }
    }

    @Test
    public void restoresABackupThroughTheLibrary() throws Exception {
        page = new Page(APPLET, "Debug=0");
        // An empty backup name still returns true but leaves error 114.
        check(page, "Restore backup T-1 -> true", "GetLastErrorCode -> 0", "Restore backup \"\" -> true", "GetLastErrorCode -> 114");
    }
}
