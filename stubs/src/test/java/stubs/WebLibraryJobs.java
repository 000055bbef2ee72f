package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.PageScript.plug;
import static stubs.PageScript.printed;
import static stubs.PageScript.runPage;
import static stubs.PageScript.texts;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that 001_cm and 003_cm share: a part's test names its applet, whether the page calls
 * its capitalised methods, its firm's label and the first line it traces.
 */
public abstract class WebLibraryJobs {
    private static final String[] SHOP = {"version 4 30 0", "box 1 11 Alpha", "box 3 33 Beta", "offer 10 Update EUR 19.999"};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final String applet, label, startTrace;
    private final boolean capitalised;
    private Page page;

    protected WebLibraryJobs(String applet, boolean capitalised, String label, String startTrace) {
        this.applet = applet;
        this.capitalised = capitalised;
        this.label = label;
        this.startTrace = startTrace;
    }

    /** A call written with the capitalised form of the method's name, as this part's page calls it. */
    private String asCalled(String line) {
        return capitalised ? line : Character.toLowerCase(line.charAt(0)) + line.substring(1);
    }

    private void check(String... lines) throws Exception {
        for (String line : lines) {
            PageScript.check(page, asCalled(line));
        }
    }

    /** A member of the part's Trigger, which the page does not reach. */
    private static <T extends AccessibleObject> T reach(T member) {
        member.setAccessible(true);
        return member;
    }

    @After
    public void leave() {
        if (null != page) {
            page.close();
        }
    }

    @Test
    public void startsInAPageAndReportsTheLibraryVersion() throws Exception {
        plug(SHOP);
        String trace = printed(() -> page = new Page(applet, "Action=Init Boxes", "Version=1"));
        assertTrue(trace, trace.startsWith(startTrace));
        assertTrue(trace, trace.contains("System.load('/usr/lib/libWibuCmWebLin.so')"));
        assertEquals(Arrays.asList("Init Boxes", label, "Version " + page.call("getVersion").substring("getVersion -> ".length())),
                texts(page));
        assertTrue(page.call("getWibuCmWebVersion").startsWith("getWibuCmWebVersion -> 1.00 Build 1 of "));
        check("isInitialized -> true");
        page.close();
        assertEquals("", printed(() -> page = new Page(applet, "Debug=0")));
    }

    @Test
    public void actionButtonLoadsTheLibraryAgain() throws Exception {
        page = new Page(applet, "Action=Init Boxes", "Debug=0");
        reach(Class.forName("com.solvalor.cm.Trigger").getDeclaredField("mfLibLoaded")).set(page.applet, false);
        Button button = (Button) page.applet.getComponent(0);
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
        check("isInitialized -> true");
    }

    @Test
    public void listsTheBoxes() throws Exception {
        plug(SHOP);
        page = new Page(applet, "Debug=0");
        check("FirstBox -> true", "GetBoxMask -> 1", "GetBoxSerial -> 11", "NextBox -> true", "GetBoxMask -> 3",
                "GetBoxSerial -> 33", "NextBox -> false", "GetLastErrorCode -> 102");
        plug("version 4 30 0");
        check("FirstBox -> false", "GetBoxMask -> 0", "GetBoxSerial -> 0", "GetLastErrorCode -> 102",
                "GetLastErrorMessage -> No further box is plugged in.");
    }

    @Test
    public void getsAPriceOffer() throws Exception {
        plug(SHOP);
        page = new Page(applet, "Debug=0");
        check("SetFirmCode 10 -> true", "SetAgentUrl http://agent.test/ -> true", "SetTraderUrl http://trader.test/ -> true",
                "SetPackageName Update -> true", "SetPriceCurrency \"\" -> true", "SetBoxMask 3 -> true", "SetBoxSerial 33 -> true",
                "GetPriceOffer -> true", "GetLastErrorCode -> 0", "GetPriceOfferValue -> 20.0", "GetPriceCurrency -> EUR",
                "GetPackageName -> Update", "SetPriceCurrency USD -> true", "GetPriceOffer -> true", "GetLastErrorCode -> 110",
                "GetLastErrorMessage -> The trader has no offer for this package.", "SetPriceCurrency EUR -> true",
                "SetPackageName Other -> true", "GetPriceOffer -> true", "GetLastErrorCode -> 110",
                "SetBoxSerial 34 -> true", "GetPriceOffer -> false", "GetLastErrorCode -> 103");
    }

    @Test
    public void buysTheOfferedUpdateOnceItIsPaid() throws Exception {
        plug(SHOP);
        page = new Page(applet, "Debug=0");
        check("SetFirmCode 10 -> true", "SetPackageName Update -> true", "FirstBox -> true", "GetPriceOffer -> true",
                "SetPrice 20 USD -> false", "SetPrice 20 EUR -> true", "GetBoxUpdate -> false", "GetLastErrorCode -> 112",
                "SetCreditCardData 4111 \"Jo Doe\" 123 12 2001 -> false", "GetLastErrorCode -> 112",
                "SetCreditCardData 4111 \"Jo Doe\" 123 12 2099 -> true", "setTransactionId T-1 -> true",
                "GetBoxUpdate -> false", "GetLastErrorCode -> 113");
        plug(SHOP[0], SHOP[1], SHOP[3], "paid");
        check("GetBoxUpdate -> true", "GetLastErrorCode -> 0", "ReleaseSession -> true", "GetBoxUpdate -> false",
                "GetLastErrorCode -> 110");
    }

    @Test
    public void restoresABackup() throws Exception {
        page = new Page(applet, "Debug=0");
        check("Restore 00:11:22:33:44:55 T-1 -> true", "GetLastErrorCode -> 0", "Restore \"\" T-1 -> true", "GetLastErrorCode -> 114");
    }

    @Test
    public void proxyComesFromTheLibraryElseFromThePlugIn() throws Exception {
        plug(SHOP);
        page = new Page(applet);
        check("SetProxy proxy.test 3128 localhost -> true", "SetProxyAuthentication user secret -> true",
                "FirstBox -> true", "SetFirmCode 10 -> true", "SetPackageName Update -> true", "GetPriceOffer -> true",
                "GetLastErrorCode -> 0", "getProxySettings \"\" \"\" -> true proxy.test 3128");
        System.setProperty("http.proxyHost", "plugin.test");
        System.setProperty("http.proxyPort", "8081");
        try {
            Method detectProxy = reach(Class.forName("com.solvalor.cm.Trigger").getDeclaredMethod("detectProxy", String.class));
            String trace = printed(() -> detectProxy.invoke(page.applet, "http://trader.test/"));
            assertTrue(trace, trace.contains("PROXY = plugin.test:8081"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        String autoProxy = asCalled("SetAutoProxy");
        String library = runPage(applet, "http://user:secret@proxy.test:3128", autoProxy + " http://trader.test/\n");
        assertTrue(library, library.contains(autoProxy + " -> true"));
        String plugIn = runPage(applet, null, autoProxy + " http://trader.test/\n");
        assertTrue(plugIn, plugIn.contains("PROXY = fallback.test:8080") && plugIn.contains(autoProxy + " -> false"));
    }

    @Test
    public void loadsTheLibraryFromACmStickFolder() throws Exception {
        page = new Page(applet, "Debug=0");
        Method fromStick = reach(Class.forName("com.solvalor.cm.Trigger").getDeclaredMethod("loadLibraryFromStick", String.class, String.class, String.class));
        File media = folder.newFolder("media");
        assertTrue(new File(media, "usb").mkdir());
        assertEquals(false, fromStick.invoke(page.applet, media.getPath(), null, "WibuCmWebLin.so"));
        File runtime = new File(media, "stick/CodeMeter/App/CmRuntime");
        assertTrue(runtime.mkdirs() && new File(media, "stick/CM-Stick").mkdir());
        Files.copy(Paths.get("/usr/lib/libWibuCmWebLin.so"), runtime.toPath().resolve("WibuCmWebLin.so"));
        assertEquals(true, fromStick.invoke(page.applet, media.getPath(), null, "WibuCmWebLin.so"));
    }
}
