package com.solvalor.cm;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Applet wrapping WibuCmWeb for listing CodeMeter boxes, creating remote contexts
 * and importing remote updates.
 */
public class Trigger extends Applet implements ActionListener {
    private static final long serialVersionUID = 8394974819509082090L;
    private Version mVersion = new Version(4, 20, 46, 500, 2010, 3, 5);
    private Version mWibuCmWebVersion = null;
    private String INIT_BOXES = "Init Boxes";
    private StringBuffer mstrRemoteContext = new StringBuffer("");
    private String mstrRemoteUpdate  = "";
    private int mnDebug     = -1; // Automatic handling according to Applet-Parameter
    private boolean mfLibLoaded = false;
    private RandomAccessFile in;
    private FileOutputStream out;
    private String strRaCFile;
    private String strRaUFile;
    private boolean mfHasBufferFuncs = false;

    /**
     * Returns the current version as string.
     */
    public String  getVersion()        {return mVersion.toString();}

    protected int      LastErrorCode        = 0;
    protected String   LastErrorMessage     = "";
    protected long     FirmCode        = 0;
    protected String   AgentUrl        = "";
    protected String   TraderUrl       = "";
    protected String   PackageName     = "";
    protected String   PriceCurrency   = "";
    protected String   TransactionId   = "";
    protected int      BoxMask         = 0;
    protected long     BoxSerial       = 0;
    protected double   PriceOffer      = 0.0f;

    /**
     * For testing purposes only
     * @param args  strings
     */
    public static void main( String args[] )
    {
        System.out.println("WibuCmTrigger test routine");
        Trigger trigger = new Trigger();
        trigger.mnDebug = 1;
        trigger.debugOut("WibuCmTrigger Version " + trigger.getVersion());
        trigger.loadLibrary();
        long version = CodeMeter.cmGetVersion(0);
        if(0 == version)
        {
            trigger.errorOut("No CodeMeter Version Info available.");
            return;
        }
        trigger.debugOut("Using CodeMeter " + (version >> 24) + "." + ((version & 0xff0000) >> 16));
        // List available boxes
        trigger.debugOut("Listing Boxes:");
        int numBoxes = 0;
        if(false == trigger.firstBox())
        {
            trigger.debugOut("No Boxes found.");
            return;
        }
        while(0 == trigger.getLastErrorCode())
        {
            numBoxes += 1;
            trigger.getBoxMask();
            trigger.debugOut("Box #" + numBoxes + ": " + trigger.getSerialString());
            trigger.nextBox();
        }
        trigger.debugOut("Total: " + numBoxes + " Box(es).");
        System.out.println("Done");
    }

    public String getWibuCmWebVersion()
    {
        if(null == mWibuCmWebVersion)
        {
            return "<unknown>";
        }
        return mWibuCmWebVersion.toString();
    }

    private void errorOut(String str)
    {
        System.err.println("[com.solvalor.cm.Trigger] Error: " + str);
        System.err.flush();
    }

    private void debugOut(String str)
    {
        switch(mnDebug)
        {
            case -1: // Not initialized => read parameter
                String sParam = getParameter("Debug");
                if(null != sParam && 0 != sParam.compareTo("1"))
                {
                    mnDebug = 0;
                    break; // Turn off debug output
                }
                mnDebug = 1;
                //$FALL-THROUGH$
            case 1: // Debug mode
                System.out.println("[com.solvalor.cm.Trigger] Info: " + str);
                System.out.flush();
                break;
            default:
                break;
        }
    }

    /**
     * A getter function for mfLibLoaded
     */
    public boolean isInitialized()
    {
        return mfLibLoaded;
    }

    /**
     * @see java.applet.Applet
     */
    public void   stop()      {} // Applet exit function

    /**
     * @see java.applet.Applet
     */
    public void destroy() {
        try {
            if(null != strRaUFile && null != out)
            {
                out.close();
                out = null;
                File file = new File(strRaUFile);
                debugOut("Deleting temporary file '" + strRaUFile + "'.");
                file.delete();
            }
            if(null != strRaCFile && null != in)
            {
                in.close();
                in = null;
                File file = new File(strRaCFile);
                debugOut("Deleting temporary file '" + strRaCFile + "'.");
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @see java.applet.Applet
     */
    public void init() {
        debugOut("Started Version " + getVersion() + ".");
        String actionLabel = getParameter("Action");
        if(null != actionLabel)
        {
            Button initButton = new Button();
            initButton.setBounds(new Rectangle(231, 23, 80, 30));
            initButton.setLabel(actionLabel);
            initButton.setActionCommand(INIT_BOXES);
            initButton.addActionListener(this);
            this.add(initButton);
        }
        String sParam = getParameter("Version");
        if(null != sParam)
        {
            add(new Label("WIBU-SYSTEMS AG Trigger"));
            add(new Label("Version " + getVersion()));
        }
        loadLibrary();
        if(false == mfLibLoaded)
        {
            return;
        }
        mWibuCmWebVersion = new Version();
        CmWebCommApi.GetVersion(mWibuCmWebVersion);
        String ext = getParameter("FileExtension");
        debugOut("Extension=" + ext);
        if(null != ext)
        {
            debugOut("Loading CodeMeter.");
            long version = (4 << 24) + (1 << 16);
            if(CodeMeter.cmGetVersion(0) >= version)
            {
                // CodeMeter version found, which implements Buffer functions
                mfHasBufferFuncs = true;
            }
            if(false == mfHasBufferFuncs)
            {
                debugOut("Using compatibility mode for older CodeMeter version.");
                try {
                    File file = File.createTempFile("TempTrigger", ".WibuCmRaC");
                    file.createNewFile();
                    strRaCFile = file.getAbsoluteFile().toString();
                    debugOut("Created temporary file '" + strRaCFile + "'.");
                    in = new RandomAccessFile(strRaCFile, "r");
                    if(0 != ext.compareToIgnoreCase("WibuCmRaC"))
                    {
                        file = File.createTempFile("TempTrigger", ".WibuCmRaU");
                        strRaUFile = file.getAbsoluteFile().toString();
                        debugOut("Created temporary file '" + strRaUFile + "'.");
                        out = new FileOutputStream(strRaUFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @see java.awt.event.ActionListener
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(INIT_BOXES)) {
            loadLibrary();
        }
    }

    /*
     * Following functions mainly wrap library calls in CmWebCommApi
     */

    /*
     * Initialization of WibuCmWeb
     */
    protected boolean   initWebComm() {
        return true;
    }

    /*
     * Evaluation of the last occurred error.
     */
    protected boolean   checkResult() {
        int errCode = CmWebCommApi.LastErrorCode();
        LastErrorCode = errCode;
        StringBuffer sbErr = new StringBuffer("");
        CmWebCommApi.LastErrorText(sbErr);
        LastErrorMessage = new String(sbErr);
        return  0 == LastErrorCode;
    }

    public  boolean    setProxy(String proxyHost, int proxyPort, String proxyExcludes) {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /*
     * Requests a price offer for the current box (not yet supported).
     */
    public boolean  getPriceOffer() {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    public  boolean    setPrice(double price, String currency) {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    public  boolean    setCreditCardData(String number, String holder, String cardType, short validYearFrom, short validYearTo)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /*
     * Sets a transaction ID for the transaction (not yet supported).
     */
    public boolean   setTransactionId(String transactionId) {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    public boolean getBoxUpdate()
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    public boolean releaseSession()
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /*
     * Accesses the first box and sets private members accordingly.
     */
    public boolean firstBox() {
        if(false == CmWebCommApi.FirstBox())
        {
            BoxMask = 0;
            BoxSerial = 0;
            checkResult();
            return false;
        }
        LastErrorCode = 0;
        BoxMask = CmWebCommApi.CurrentBoxMask();
        BoxSerial = CmWebCommApi.CurrentBoxSerial();
        if(BoxSerial < 0)
        { // convert signed serial to "unsigned long"
            BoxSerial += 0x100000000L;
        }
        return true;
 }

    /*
     * Accesses the next box and sets private members accordingly.
     */
    public boolean nextBox() {
        if(false == CmWebCommApi.NextBox())
        {
            checkResult();
            return false;
        }
        LastErrorCode = 0;
        BoxMask = CmWebCommApi.CurrentBoxMask();
        BoxSerial = CmWebCommApi.CurrentBoxSerial();
        if(BoxSerial < 0)
        { // Convert signed serial to "unsigned long"
            BoxSerial += 0x100000000L;
        }
        return true;
    }

     /*
     * Calls the WibuCmWeb restore function and records its result.
     */
    public boolean restore(String password, String license){
        CmWebCommApi.Restore(password, license);

        checkResult();
        return true;
    }


    /*
     * Properties
     */

    /**
     * Returns the last LibError
     * @return last error code
     */
    public int getLastErrorCode() {
        return LastErrorCode;
    }

    /**
     * Returns the last error message
     * @return last error message
     */
    public String   getLastErrorMessage() {
        return LastErrorMessage;
    }

    /**
     * Saves the own firm code
     * @param value firm code
     * @return true/false, depending on success of the operation
     */
    public boolean setFirmCode(long value) {
        FirmCode = value;
        return true;
    }

    /**
     * Sets an ActiveSEC agent URL.<br>
     * (not yet supported)
     * @param agentUrl URL of the agent
     * @return true/false, depending on success of the operation
     */
    public boolean setAgentUrl(String agentUrl)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /**
     * Sets a trader URL.<br>
     * (not yet supported)
     * @param traderUrl URL of the trader-in
     * @return true/false, depending on success of the operation
     */
    public boolean setTraderUrl(String traderUrl)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /**
     * Sets a package name for accessing and updating boxes.<br>
     * (not yet supported)
     * @param packageName Name of the package as used by the package manager.
     * @return true/false, depending on success of the operation
     */
    public boolean setPackageName(String packageName)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /**
     * Returns the package name for accessing and updating boxes.<br>
     * (not yet supported)
     * @return Name of the package
     */
    public String   getPackageName()
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return null;
    }

    /**
     * Sets the currency for accessing and updating boxes.<br>
     * (not yet supported)
     * @param currencyCode Currency Code
     * @return true/false, depending on success of the operation
     */
    public boolean setPriceCurrency(String currencyCode)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /**
     * Returns the currency for accessing and updating boxes.<br>
     * (not yet supported)
     * @return Currency Code
     */
    public String   getPriceCurrency()
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return null;
    }

    /**
     * Sets a box mask for accessing and updating boxes.
     * @param boxMask box mask
     * @return true/false, depending on success of the operation
     */
    public boolean setBoxMask(int boxMask) {
        BoxMask = boxMask;
        return true;
    }

    /**
     * Returns the current box mask
     * @return box mask (integer)
     */
    public int      getBoxMask() {
        return BoxMask;
    }

    /**
     * Sets the serial number of the box
     * @param serialNo serial number of the box
     * @return true/false, depending on success of the operation
     */
    public boolean setBoxSerial(long serialNo) {
        BoxSerial = serialNo;
        return true;
    }

    /**
     * Returns the serial number of the current box
     * @return serial number of the box
     */
    public long getBoxSerial() {
        return BoxSerial;
    }

    /**
     * Returns a string with the serial numer in the style "%u-%lu"
     * @see Trigger#getBoxMask()
     * @see Trigger#getBoxSerial()
     * @return String with the serial number
     */
    public String getSerialString() {
        return Integer.toString(BoxMask) + "-" + Long.toString(BoxSerial);
    }

    /**
     * Requests a price offer for the current box.<br>
     * (not yet supported)
     * @return Price Offer Value
     */
    public double   getPriceOfferValue() {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return 0.0;
    }

    /**
     * Detects the system proxy.<br>
     * (not yet supported)
     */
    protected void detectProxy (String url)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
    }

    public boolean getProxySettings (String proxy, String port)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /**
     * Sets the proxy automatically.<br>
     * (not yet supported)
     * @param url URL to get the wpad.dat file from.
     * @return false (not yet supported)
     */
    public boolean setAutoProxy (String url)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    public boolean setProxyAuthentication (String user, String passwd)
    {
        LastErrorCode = 305;
        CodeMeter.cmSetLastErrorCode(LastErrorCode);
        LastErrorMessage = CodeMeter.cmGetLastErrorText();
        return false;
    }

    /*
     * Remote update-related functions
     */

    /**
     * Creates and offline remote context
     * @return true on success, false on failure
     */
    public boolean createRemoteContext() {
        boolean fSuccess = true;
        long ver = CodeMeter.cmGetVersion(0);
        debugOut("CodeMeter Version =" + Long.toHexString(ver));
        debugOut("Creating Remote Context.");
        LastErrorCode = 0;
        mstrRemoteContext = new StringBuffer("");
        if(0 == FirmCode)
        {
            LastErrorCode = 105;
            LastErrorMessage = "Firm Code not set.";
            debugOut(LastErrorMessage);
            return true;
        }
        long handle = createHandle(false);
        if(0L == handle)
        {
            LastErrorCode = CodeMeter.cmGetLastErrorCode();
            LastErrorMessage = CodeMeter.cmGetLastErrorText();
            debugOut(CodeMeter.cmGetLastErrorText());
            return true;
        }
        if(BoxMask >= 127)
        {   // Activation Server
            CodeMeterAct.CMACTREQUEST request = new CodeMeterAct.CMACTREQUEST();
            CodeMeterAct cmAct = new CodeMeterAct();
            request.licensorData = getVersion().getBytes();
            request.productSubType = 0;
            byte[] buffer = cmAct.cmActLicenseControl(handle, 25L, request);
            if(null != buffer)
            {   // Successfully created remote context
                mstrRemoteContext = new StringBuffer(new String(buffer));
            }
            else
            {   // CmAct failed to create remote context
                fSuccess = false;
            }
        }
        else
        {   // Standard CodeMeter case
            if(mfHasBufferFuncs)
            {
                long [] firmCodes = new long[1];
                firmCodes[0] = FirmCode;
                int ret = CodeMeter.cmGetRemoteContextBuffer(handle, 0, firmCodes, mstrRemoteContext);
                if(0 == ret)
                {
                    LastErrorCode = CodeMeter.cmGetLastErrorCode();
                    LastErrorMessage = CodeMeter.cmGetLastErrorText();
                    debugOut(CodeMeter.cmGetLastErrorText());
                    fSuccess = false;
                }
            }
            else
            {
                try {
                    long [] firmCodes = new long[1];
                    firmCodes[0] = FirmCode;
                    int ret = CodeMeter.cmGetRemoteContext(strRaCFile, 0, handle, firmCodes);
                    if(0 == ret)
                    {
                        fSuccess = false;
                        LastErrorCode = CodeMeter.cmGetLastErrorCode();
                        LastErrorMessage = CodeMeter.cmGetLastErrorText();
                        debugOut(CodeMeter.cmGetLastErrorText());
                    }
                    else
                    {
                        String line = null;
                        while ((line = in.readLine()) != null) {
                            mstrRemoteContext.append(line);
                            mstrRemoteContext.append("\n");
                        }
                        in.close();
                    }
                } catch (Exception e) {
                    LastErrorCode = 255;
                    LastErrorMessage = e.getLocalizedMessage();
                    debugOut(e.getLocalizedMessage());
                }
            }
        }
        CodeMeter.cmRelease(handle);
        if(true == fSuccess)
        {
            debugOut("Remote Context successfully created.");
        }
        else
        {
            debugOut("Remote Context creation failed!");
        }
        return fSuccess;
    }

    /**
     * Returns an offline remote context.
     * @return offline remote context as String
     */
    public String getRemoteContext() {
        return mstrRemoteContext.toString();
    }

    /**
     * Sets the remote update data
     * @param ru remote update string
     * @return true
     */
    public boolean setRemoteUpdate(String ru) {
        mstrRemoteUpdate = ru;
        return true;
    }

    protected long createHandle(boolean fRemote)
    {
        CodeMeter.CMACCESS access = new CodeMeter.CMACCESS();
        if(fRemote)
        {
            access.ctrl = 524288L;    // Remote access via ActivationServer
        }
        else
        {
            access.ctrl = 65792L; // Basically a "live box"
            access.cmBoxInfo.serialNumber = BoxSerial;
            access.cmBoxInfo.boxMask = (short)BoxMask;
        }
        access.firmCode = 0;
        access.productCode = 0;
        long handle = CodeMeter.cmAccess(0, access);
        if(0 == handle)
        {
            debugOut("Access failed: " + CodeMeter.cmGetLastErrorText());
        }
        return handle;
    }

    /**
     * Imports the current remote update by calling the function "cmSetRemoteUpdate" in WibuCmWeb.Or CmAct in case of ActivationServer...
     */
    public boolean importRemoteUpdate()
    {
        CodeMeterAct cmAct;
        boolean success = true;
        int ret;

        LastErrorCode = 0;
        debugOut("Importing Remote Update.");
        if(0 == mstrRemoteUpdate.length())
        {   // Remote Update string not set
            LastErrorCode = 105;
            LastErrorMessage = "Remote Update Data not set.";
            return false;
        }
        long handle = createHandle(BoxMask >= 127);
        if(0L == handle)
        {
            debugOut(CodeMeter.cmGetLastErrorText());
            return false;
        }

        if(BoxMask >= 127)
        {   // Activation Server update
            try
            {
                cmAct = new CodeMeterAct();
                byte[] bytes = mstrRemoteUpdate.getBytes();
                success = cmAct.cmActLicenseControl(handle, 21L, bytes);
                if(success)
                {   // Retrieve serial number
                    CodeMeterAct.CMACTFILEINFO fileInfo = new CodeMeterAct.CMACTFILEINFO();
                    success = cmAct.cmActLicenseControl(handle, 30L, bytes, fileInfo);
                    if(success)
                    {   // Store serial number
                        BoxMask = fileInfo.boxMask;
                        BoxSerial = fileInfo.serialNumber;
                        debugOut("Activated License: " + Integer.toString(BoxMask) + "-" + Long.toString(BoxSerial) + ".");
                    }
                }
                else
                {   // Activation of the remote update failed
                    LastErrorCode = CodeMeter.cmGetLastErrorCode();
                    LastErrorMessage = CodeMeter.cmGetLastErrorText();
                    bytes[0] = 0;
                    debugOut(CodeMeter.cmGetLastErrorText());
                    success = false;
                }
            } catch (Exception e) {
                debugOut("Exception caught: " + e.getMessage());
            }
        }
        else
        {   // Standard CodeMeter update
            if(mfHasBufferFuncs)
            {
                if(!CodeMeter.cmSetRemoteUpdateBuffer(handle, 0, mstrRemoteUpdate))
                {
                    LastErrorCode = CodeMeter.cmGetLastErrorCode();
                    LastErrorMessage = CodeMeter.cmGetLastErrorText();
                    debugOut(CodeMeter.cmGetLastErrorText());
                    success = false;
                }
            }
            else
            {
                try {
                    out.write(mstrRemoteUpdate.getBytes());
                    out.close();
                } catch (IOException e) {
                    debugOut(e.getLocalizedMessage());
                    CodeMeter.cmRelease(handle);
                    LastErrorCode = 255;
                    LastErrorMessage = e.getLocalizedMessage();
                    debugOut(LastErrorMessage);
                    return false;
                }

                ret = CodeMeter.cmSetRemoteUpdate(strRaUFile, handle);
                if(1 != ret)
                {
                    success = false;
                    LastErrorCode = CodeMeter.cmGetLastErrorCode();
                    LastErrorMessage = CodeMeter.cmGetLastErrorText();
                    debugOut(CodeMeter.cmGetLastErrorText());
                }
            }
        }
        CodeMeter.cmRelease(handle);
        if(true == success)
        {
            debugOut("Remote Update successfully imported.");
        }
        return success;
    }

    /**
     * Attempts to load a native library from a specified path of a mounted CodeMeter stick
     * @param roots    the candidate root directories
     * @param subDir   the subdirectory path of the library file
     * @param wibuCmWebLibName the native library file name
     */
    protected boolean loadLibraryFrom(File[] roots, String subDir, String wibuCmWebLibName) {
      try {
        String cmStick = "CM-Stick";
        String codeMeter = "CodeMeter";
        debugOut("Found " + roots.length + " root directories.");
        String libName;
        File dir;
        for(int i = roots.length - 1; i >= 0; --i)
        {
            debugOut("Examining root '" + roots[i].getAbsolutePath() + "'");
            libName = roots[i].getAbsolutePath() + File.separator + cmStick;
            dir = new File(libName);
            debugOut("Looking for directory " + dir.getAbsolutePath());
            if(dir.isDirectory())
            {
                debugOut("CmStick found in " + dir.getAbsolutePath());
                String os = System.getProperty("os.name");
                String rootPath = roots[i].getAbsolutePath();
                if(false == os.startsWith("Windows"))
                {   // Drive designator of Mac OS X: volume name
                    rootPath = rootPath + File.separator;
                }
                rootPath = rootPath + codeMeter + File.separator + "App" + File.separator + "CmRuntime" + File.separator;
                if(null != subDir)
                {
                    rootPath = rootPath + subDir + File.separator;
                }
                libName = rootPath + wibuCmWebLibName;
                debugOut("loadLibrary...");
                System.load(libName);
                debugOut("loadLibrary... succeeded!");
                return true;
            }
        }
        return false;
      } catch (Throwable e) {
        debugOut("Exception in CmStick search: " + e.getMessage());
        return false;
      }
    }

    /**
     * Attempts to load a native library from a specified path of a mounted CodeMeter stick
     * @param rootName mount point directory
     * @param subDir   the subdirectory path of the library file
     * @param wibuCmWebLibName the native library file name
     */
    protected boolean loadLibraryFromStick(String rootName, String subDir, String wibuCmWebLibName) {
        debugOut("loadLibraryFromStick with root=" + rootName);
        try
        {
            File[] roots = null;
            if(null == rootName)
            {
                roots = File.listRoots();
            }
            else
            {
                File dir = new File(rootName);
                String[] list = dir.list();
                if(null != list && 0 != list.length)
                {   // Create root vector
                    roots = new File[list.length];
                    for(int i = 0; i < list.length; ++i)
                    {
                        String root = rootName + File.separator + list[i];
                        roots[i] = new File(root);
                    }
                }
            }
            return loadLibraryFrom(roots, subDir, wibuCmWebLibName);
        } catch( Throwable e ) {
            e.printStackTrace();
            debugOut("Exception in CmStick search: " + e.getMessage());
            return false;
        }
    }

    protected void loadLibrary() {
        if(true == mfLibLoaded)
            return;

        StringBuffer libName = null;
        String subDir = null;
        String rootName = null;
        try {
            String webLib = "WibuCmWeb";
            String sName = System.getProperty("os.name");
            libName = new StringBuffer(webLib);
            debugOut("os.name = " + sName);
            boolean bSystemLoad;
            // Name passed to System.load (full path) or System.loadLibrary
            StringBuffer loadName;
            if(0 == sName.compareTo("Mac OS X"))
            {
                bSystemLoad = true;
                loadName = new StringBuffer("/Library/Frameworks/WibuCmWebMacX.framework/");
                subDir = "Library/Frameworks/WibuCmWebMacX.framework";
                rootName = "/Volumes";
                loadName.append(webLib);
                loadName.append("MacX");
                libName.append("MacX");
            }
            else if(0 == sName.compareTo("SunOS"))
            {
                bSystemLoad = true;
                loadName = new StringBuffer("/usr/lib/lib");
                loadName.append(webLib);
                loadName.append("sun.so");
                libName.append("sun.so");
                rootName = "/rmdisk";
            }
            else if(0 == sName.compareTo("Linux"))
            {
                bSystemLoad = true;
                loadName = new StringBuffer("/usr/lib/lib");
                loadName.append(webLib);
                if(0 == System.getProperty("sun.arch.data.model").compareTo("64"))
                {
                    loadName.append("Lin64.so");
                    libName.append("Lin64.so");
                }
                else
                {
                    loadName.append("Lin.so");
                    libName.append("Lin.so");
                }
                rootName = "/media";
            }
            else
            {
                bSystemLoad = false;
                loadName = new StringBuffer(webLib);
                try {
                    if(0 == System.getProperty("sun.arch.data.model").compareTo("64"))
                    {
                        loadName.append("64");
                        libName.append("64.dll");
                    }
                    else
                    {
                        loadName.append("32");
                        libName.append("32.dll");
                    }
                } catch (Throwable exb) {
                    loadName.append("32");
                    libName.append("32.dll");
                }
                debugOut("Library name is: " + libName.toString());
            }
            if(bSystemLoad)
            {
                debugOut("System.load('" + loadName.toString() + "')");
                System.load(loadName.toString());
            }
            else
            {
                debugOut("System.loadLibrary('" + loadName.toString() + "')");
                System.loadLibrary(loadName.toString());
            }
            debugOut("Library " + loadName.toString() + " loaded.");
        } catch (java.lang.SecurityException exc) {
            if(false == loadLibraryFromStick(rootName, subDir, libName.toString()))
            { // library not found in provided system path, so check on CodeMeter stick
                errorOut("Unable to load program library " + libName + " (security problem)!");
                throw exc;
            }
            debugOut("Library successfully loaded.");
        } catch (UnsatisfiedLinkError exc) {
            if(false == loadLibraryFromStick(rootName, subDir, libName.toString()))
            { // library not found in provided system path, so check on CodeMeter stick
                errorOut("Unable to load program library " + libName + " (link error)!");
                return;
            }
            debugOut("Library successfully loaded.");
        }
        mfLibLoaded = true;
    }


}
