package com.solvalor.cm;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

/**
 * Trigger demonstrates an applet using
 * the Java class CmWebCommApi for communication to a CodeMeter
 * Soft- and Hardware-Box.
 */
public class Trigger extends Applet implements ActionListener {
	private static final long serialVersionUID = 8394974819509082090L;

	/** Version of this applet */
	private Version mVersion;
	
	/** Version of this applet */
	public String getVersion() {
		return mVersion.toString();
	}
	
	/** Detected version of WibuCmWeb - NULL if currently unknown. */
	private Version mWibuCmWebVersion;
	
	/** Get the version of the last loaded WibuCmWeb-XX library */
	public String getWibuCmWebVersion() {
		if (null == mWibuCmWebVersion) {
			return "<unknown>";
		}
		return mWibuCmWebVersion.toString();
	}
	
	/** specified Proxy-Server-Host name - e.g. "proxy.company.example"; default none */
	private String mstrProxyHost;
	/** specified Proxy-Server-Exclude list - e.g. "*.company.example;127.0.0.1"; default none */
	private String mstrProxyExcludes;
	/** specified Proxy-Server-User name - e.g. "mydomain/name"; default none */
	private String mstrProxyUser;
	/** specified Proxy-Server-Password - e.g. "secret"; default none */
	private String mstrProxyPassword;
	/** specified Proxy-Server-TCP-port - e.g. 8080; default none */
	private int mnProxyPort;
	
	/** flag for enabling/disabling output of text to the runtime environment console */
	private int mnDebug;
	/** trace a String to the runtime environment console */
	private void debugOut (final String text) {
		switch (mnDebug) {
		case -1:
			// debug output stays off only if "Debug" is given with a value other than "1"
			String strDebug = getParameter("Debug");
			if (null != strDebug && 0 != strDebug.compareTo("1")) {
				mnDebug = 0;
				break;
			}
			mnDebug = 1;
			// fall through: print the first message as well
		case 1:
			System.out.println("com.solvalor.cm.Trigger: " + text);
			System.out.flush();
			break;
		}
	}
	
	// Constant Strings that are used for comparison with events
	/** constant string - with this string the HTML Button calls into triggered applet to load the native library */
	private String INIT_BOXES;
	
	/** true indicates that the native wrapper is loaded */
	private boolean mfLibLoaded;
	
	/** return code/error code from latest operation */
	protected int LastErrorCode;
	/** report message from latest operation */
	protected String LastErrorMessage;
	
	// stored Properties
	/** Search pattern: last selected FirmCode */
	protected long FirmCode;
	/** Search pattern: last selected AgentUrl */
	protected String AgentUrl;
	/** Search pattern: last selected TraderUrl */
	protected String TraderUrl;
	/** Search pattern: last selected PackageName */
	protected String PackageName;
	/** Search pattern: last selected PriceCurrency */
	protected String PriceCurrency;
	/** Search pattern: last selected TransactionId */
	protected String TransactionId;
	/** Search pattern: last selected BoxType mask */
	protected int BoxMask;
	/** Search pattern: last selected BoxSerial */
	protected long BoxSerial;
	/** Result pattern: last returned PriceOffer */
	protected double PriceOffer;
	
	public Trigger() {
		this.mVersion     = new Version(3, 20, 20, 500, 2007, 2, 9);
		this.mWibuCmWebVersion = null;
		this.INIT_BOXES   = "Init Boxes";
		this.mstrProxyHost = "";
		this.mstrProxyExcludes = "";
		this.mstrProxyUser = "";
		this.mstrProxyPassword = "";
		this.mnProxyPort   = 0;
		this.mnDebug       = -1;
		this.mfLibLoaded   = false;
		this.LastErrorCode = 0;
		this.LastErrorMessage = "";
		this.FirmCode = 0;
		this.AgentUrl = "";
		this.TraderUrl = "";
		this.PackageName = "";
		this.PriceCurrency = "";
		this.TransactionId = "";
		this.BoxMask = 0;
		this.BoxSerial = 0;
		this.PriceOffer = 0.0;
	}
	
	/** returns whether the native JNI library hasn't failed loading */
	public boolean isInitialized() {
		return mfLibLoaded;
	}
	
	
	public void init() {
		debugOut("init() Version " + getVersion());
		
		// create button "Init Boxes" with action tag
		String strInitBoxes = getParameter("Action");
		if (null != strInitBoxes) {
			Button button = new Button();
			button.setBounds(new Rectangle(231, 23, 80, 30));
			button.setLabel(strInitBoxes);
			button.setActionCommand(INIT_BOXES);
			button.addActionListener(this);
			this.add(button);
		}
		// show label for this applet
		String strVersionLabel = getParameter("Version");
		if (null != strVersionLabel) {
			Label label = new Label("Example Vendor Trigger");
			this.add(label);
			label = new Label("Version " + getVersion());
			this.add(label);
		}
		
		// load the native library matching the operating system
		loadLibrary();
		
		// the library is loaded now - query its version
		if (true == mfLibLoaded) {
			mWibuCmWebVersion = new Version();
			CmWebCommApi.GetVersion(mWibuCmWebVersion);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		debugOut("actionPerformed()");
		String strEventCommand = e.getActionCommand();
		
		if (strEventCommand.equals(INIT_BOXES)) {
			// this event is sent from HTML Button "INIT_BOXES" 
			// and loads the native library
			debugOut("actionPerformed(INIT_BOXES)");
			loadLibrary();
		}
	}
	   
	protected boolean initWebComm() {
		// initialize here whatever you need to set up the communication before you
		// want to detect or search for boxes or get information about boxes
		
		// some environments needs a proxy to get Internet access 
		// and maybe the proxy needs authentication - here is the right place to define 
		// proxy host name, port, exclusion-list, user-name and password for the environment 
		
		if (!CmWebCommApi.SetProxy(mstrProxyHost, mnProxyPort, mstrProxyExcludes)) {
			return false;
		}
		
		if (!CmWebCommApi.SetProxyAuthentication(mstrProxyUser, mstrProxyPassword)) {
			return false;
		}
		
		return true;
	}
	   
	protected boolean checkResult() {
		this.LastErrorCode = CmWebCommApi.LastErrorCode();
		StringBuffer buff = new StringBuffer("");
		CmWebCommApi.LastErrorText(buff);
		this.LastErrorMessage = new String(buff);
		
		return (this.LastErrorCode == 0);
	}

	public boolean setProxy(String proxyHost, int proxyPort, String proxyExcludes) {
		this.mstrProxyHost = proxyHost;
		this.mnProxyPort = proxyPort;
		this.mstrProxyExcludes = proxyExcludes;
		return true;
	}
	
	// public interface for applet users
	// and main method for JavaScript in HTML page calls
	
	public boolean getPriceOffer() {
		
		if (!initWebComm()) {
			return false;
		}
		
		// Now we select the box which describes our license search 
		debugOut("TraderUrl = '" + TraderUrl.toString() + "'");
		CmWebCommApi.SelectBox(BoxMask, BoxSerial);
		if (!checkResult()) {
			return false;
		}
		
		// in this case we search only for a license in the given firm code
		CmWebCommApi.GetPriceOffer(FirmCode, AgentUrl, TraderUrl, PackageName, PriceCurrency, TransactionId);
		
		if (checkResult()) {
			
			StringBuffer Buff = new StringBuffer();
			CmWebCommApi.GetCurrency(Buff);
			PriceCurrency = Buff.toString();
			PriceOffer = CmWebCommApi.GetPrice();
			// round to two digits
			PriceOffer = (PriceOffer * 100);
			PriceOffer = Math.round(PriceOffer);
			PriceOffer = (PriceOffer / 100);
			
			Buff.delete(0, Buff.length());
			CmWebCommApi.GetPackageName(Buff);
			PackageName = Buff.toString();
			
			
			// maybe we want to put the PriceOffer to an edit box
			// or do something like automatically making a purchase
		}
		return true;
	}
	
	/** checks that the given currency matches the current PriceCurrency */
	public boolean setPrice(double aPrice, String aPriceCurrency) {
		if (this.PriceCurrency == null ? aPriceCurrency != null : !this.PriceCurrency.equals(aPriceCurrency)) {
			return false;
		}
		return true;
	}
	/** store DataField */
	public boolean setCreditCardData(String CardNumber,
									String CardHolder,
									String SecurityCode,
									short ExpirationMonth,
									short ExpirationYear) {
		
		CmWebCommApi.SetCreditCardData(CardNumber, 
								CardHolder, 
								SecurityCode, 
								ExpirationMonth, 
								ExpirationYear);
		return this.checkResult();
	}
	/** store DataField: Transaction-Id for further CmApi controlled operations */
	public boolean setTransactionId(String TAID) {
		CmWebCommApi.SetTransactionId(TAID);
		return this.checkResult(); 
	}
	
	/** in this case we want to update the selected license in a CodeMeter Box */
	public boolean getBoxUpdate() {
		
		// to avoid mismatches (other licenses are installed in the meantime) 
		// we give also the PriceOffer and PriceCurrency and expect to get error
		// if something has changed
		CmWebCommApi.GetBoxUpdate(PriceOffer, PriceCurrency);
		
		// checkResult() returns "false" in case of errors 
		return this.checkResult();
	}
	
	/** for the user interface */
	public boolean releaseSession() {
		CmWebCommApi.ReleaseSession();
		return true;
	}
	/** - following methods introduce the accessorial Methods for the Box list */
    public boolean firstBox() {
    	if (false == CmWebCommApi.FirstBox()) {
			// set mask and serial to zero to let the javascript know 
    		// that there is nothing left. 
    		// Only call "firstBox" without setting "BoxMask" or "BoxSerial" 
    		// which allows you to iterate over all boxes with "firstBox"/"nextBox"
    		BoxMask = 0;
			BoxSerial = 0;
			checkResult();
    	    return false;
		}
		// assume no error state in this case:
		LastErrorCode = 0;
		
    	BoxMask = CmWebCommApi.CurrentBoxMask();
		BoxSerial = CmWebCommApi.CurrentBoxSerial();
		return true;
    }
    public boolean nextBox() {
    	if (false == CmWebCommApi.NextBox()) {
    		// end of list reached or error - record the state
    		checkResult();
    	    return false;
		}
		// assume no error state in this case:
    	LastErrorCode = 0;
		
    	BoxMask = CmWebCommApi.CurrentBoxMask();
		BoxSerial = CmWebCommApi.CurrentBoxSerial();
		return true;
    }
    public boolean restore(String ticket, String pass) {
    	CmWebCommApi.Restore(ticket, pass);
    	this.checkResult();
    	return true;
    }
    
	/** - following methods expose the Properties,
	 * standard getter/setter pattern for all Property values is used */
    public int getLastErrorCode() {
        return LastErrorCode;
    }
    public String getLastErrorMessage() {
        return LastErrorMessage;
    }
    public boolean setFirmCode(long fc) {
        FirmCode = fc;
        return true;
    }
    public boolean setAgentUrl(String url) {
        AgentUrl = url;
        return true;
    }
    public boolean setTraderUrl(String url) {
        TraderUrl = url;
        return true;
    }
    public boolean setPackageName(String package_name) {
        PackageName = package_name;
        return true;
    }
    public String getPackageName() {
        return PackageName;
    }
    public boolean setPriceCurrency(String price_currency) {
        PriceCurrency = price_currency;
        return true;
    }
    public String getPriceCurrency() {
        return PriceCurrency;
    }
    public boolean setBoxMask(int _BoxMask) {
        BoxMask = _BoxMask;
        return true;
    }
    public int getBoxMask() {
        return BoxMask;
    }
    public boolean setBoxSerial(long serial_number) {
        BoxSerial = serial_number;
        return true;
    }
    public long getBoxSerial() {
        return BoxSerial;
    }
    public double getPriceOfferValue() {
    	return this.PriceOffer;
    }
    
    protected void detectProxy(String pCodeMeterURL) {
		// Try to retrieve proxy settings from plugin manager  
		debugOut("detectProxy(" + pCodeMeterURL + ")");		
		
		try {
			ProxyInfo pInfo[] = ProxyService.getProxyInfo(new URL(pCodeMeterURL));
			if ((pInfo != null) && (pInfo.length > 0)) {
				mstrProxyHost = pInfo[0].getHost();
				mnProxyPort   = pInfo[0].getPort();
				debugOut("PROXY = " + mstrProxyHost  + ":" + mnProxyPort);
			}
		} catch (Exception e) {
			// something went wrong retrieving the proxy, this 
			// is not fatal
			debugOut(e.getMessage());
			System.out.println("Failed to read proxy settings - running without!");
		}
	}
    
    /** read proxy-settings */
	public boolean getProxySettings(StringBuffer proxyHost, StringBuffer proxyPort) {
		proxyHost.append(mstrProxyHost);
		proxyPort.append(String.valueOf(mnProxyPort));
		return true;
	}
	
    /** detect/assign proxy settings automatically 
	 * - returns true if the native library provides custom proxy settings 
	 */
	public boolean setAutoProxy(String pCodeMeterURL) {
		debugOut("SetAutoProxy()");
		if (!this.mfLibLoaded) {
			// native library not available
			return false;
		}
		LastErrorCode = 0;
		
		try {
			
			StringBuffer strProxy = new StringBuffer("");
			StringBuffer strUser = new StringBuffer("");
			StringBuffer strPass = new StringBuffer("");
			StringBuffer strExcludeList = new StringBuffer("");
			// the native library returns the proxy port, 0 if no proxy is configured
			mnProxyPort = CmWebCommApi.GetProxyInformation(
				strProxy, strUser, strPass, strExcludeList
				);
			if (0 != mnProxyPort) {
				mstrProxyHost = strProxy.toString();
				mstrProxyExcludes = strExcludeList.toString();
				mstrProxyUser = strUser.toString();
				mstrProxyPassword = strPass.toString();
				return true;
			}
			// fall back to the proxy settings of the browser plugin:
			ProxyInfo pInfo[] = ProxyService.getProxyInfo(new URL(pCodeMeterURL));
			if ((pInfo != null) && (pInfo.length > 0)) {
				// only the first entry is used
				mstrProxyHost = pInfo[0].getHost();
				mnProxyPort   = pInfo[0].getPort();
				debugOut("PROXY = " + mstrProxyHost  + ":" + mnProxyPort);
			}
		} catch (Exception e) {
			// something went wrong retrieving the proxy, this 
			// is not fatal
			debugOut(e.getMessage());
			debugOut("could not retrieve proxy configuration, attempting direct connection.");
		}
		
		return false;
	}

    /** provide proxy authentication settings */
	public boolean setProxyAuthentication(String proxyUser, String proxyPassword) {
		this.mstrProxyUser = proxyUser;
		this.mstrProxyPassword = proxyPassword;
		return true;
	}
	
	/**
	 * Search for a CodeMeter-stick in the root directories 'fRoots'
	 * and load the native library from its runtime directory.
	 * 
	 * @param fRoots - root directories to search in
	 * @param macSubDir - OSX only, otherwise unused.
	 * @param libName - library name to search for
	 * @return - whether the library has been found and succeeded loading. 
	 */
	protected boolean loadLibraryFrom (File[] fRoots, String macSubDir, String libName) {
		try {
			debugOut("Found " + fRoots.length + " root directories.");
    		String strCmStickRoot = null;
    		
    		for (int j = fRoots.length -1; j >= 0 ; j--) {
    			debugOut("Examining root '" + fRoots[j].getAbsolutePath() + "'");
    			File fRoot = fRoots[j];
    			String strRootPath = fRoot.getAbsolutePath();
    			String strCmStickRootDir = strRootPath + File.separator + "CM-Stick";
	    		File fCmStickRoot = new File(strCmStickRootDir);
	    		debugOut("Looking for directory " + fCmStickRoot.getAbsolutePath());
	    		if (false == fCmStickRoot.isDirectory()) {
	    			continue;
	    		}
	    		debugOut("CM-Stick found in " + fCmStickRoot.getAbsolutePath());
	    		
	    		strCmStickRoot = fRoots[j].getAbsolutePath();
	    		
	    		if (false != System.getProperty("os.name").startsWith("Windows")) {
	    			break; // no separator for windows 
	    		} // otherwise, use directory separator also for root:
	    		
	    		strCmStickRoot += File.separator;
	    		break;
    		}
    		// - we are finished with searching ...
    		if (null == strCmStickRoot) {
    			// no CM-Stick found
    			return false;
    		}
    		
    		String strCmPath = "";
    		String strCodeMeterRoot = strCmStickRoot + "CodeMeter" + File.separator;
    		String strAppRoot = strCodeMeterRoot + "App" + File.separator;
    		String strCmRuntime = strAppRoot + "CmRuntime" + File.separator;
    		strCmPath = strCmRuntime;
    		
    		if (macSubDir != null) {
				// sub directory used on Mac OS X
				strCmPath += macSubDir + File.separator;
    		}
    		
    		strCmPath += libName;
    		
    		// CHOOSE NATIVE LIBRARY FROM CM-STICK: 
    		debugOut("loadLibrary...");
    		System.load (strCmPath);
    		debugOut("loadLibrary... succeeded!");
    		return true;
		} catch (Throwable e) {
    		// Error Handling: Exception in CM-Stick search: 
			debugOut("Exception in CM-Stick search: "  + e.getMessage());
		}
    		 
		return false;
	}
	
	
	/**
	 * Search for a CodeMeter-stick and load native library from there.
	 * 
	 * @param rootDir - directory holding the mounted volumes; null to search the file system roots.
	 * @return - whether the library has been found and succeeded loading. 
	 */
	protected boolean loadLibraryFromStick (String rootDir, String macSubDir, String libName) {
		debugOut("loadLibraryFromStick with root="+rootDir);
		try {
			File [] fRoots = null;
			
			if (null == rootDir) {
				// Roots on Windows: List of drives
				fRoots = File.listRoots();
			} else if (null != rootDir) {
				// the mounted filesystems in the given directory:
		        File oVolumes = new File(rootDir);
		        String astrVolumes[] = oVolumes.list();
		        if ((null != astrVolumes) && (0 != astrVolumes.length)) {
		        	fRoots = new File[astrVolumes.length];
		        	for (int i = 0; i < astrVolumes.length; ++i) {
		        		fRoots[i] = new File(rootDir + File.separator + astrVolumes[i]);
		        	}
		        }
		        
			}
			
			return loadLibraryFrom (fRoots, macSubDir, libName);
		} catch (Throwable e) {
			e.printStackTrace();
    		// Error Handling: Exception in CM-Stick search: 
			debugOut("Exception in CM-Stick search: "  + e.getMessage());
		}	
		return false;
	}
	
	
	/**
	 * Load native library.
	 * Please note that a security exception could be thrown from System.loadLibrary(),
	 * System.load() and other / its superclasses classes.
	 */
	protected void loadLibrary() {
		if (true == this.mfLibLoaded) {
			// library is loaded
			return;
		}
		StringBuffer strLibFileName = null;
		String macSubDir = null;
		String rootDir = null;
		try {
			int nUsePath = 0;
			String strLibraryName = "WibuCmWeb";
			strLibFileName = new StringBuffer(strLibraryName);  
			
			StringBuffer strLibraryWithPath;
			
			// Special handling for Mac OS X 
			debugOut("os.name = " + System.getProperty("os.name"));
			if (0 == System.getProperty("os.name").compareTo("Mac OS X")) {
				// the library is loaded from a Framework in an OSX environment.
				nUsePath = 1;
				strLibraryWithPath = new StringBuffer("/Library/Frameworks/WibuCmWebMacX");
				macSubDir = "Library/Frameworks/WibuCmWebMacX.framework";
				rootDir = "/Volumes";
				strLibraryWithPath.append(".framework/");
				strLibraryWithPath.append(strLibraryName);
				strLibraryWithPath.append("MacX");
				strLibFileName.append("MacX");
				
			} else if (0 == System.getProperty("os.name").compareTo("SunOS")) {
				// Special handling accesing CmStick on SUN systems:
				String strCmRuntime = "/usr/lib";
				nUsePath = 1;
				strLibraryWithPath = new StringBuffer(strCmRuntime + "/lib");
				strLibraryWithPath.append(strLibraryName);
				strLibraryWithPath.append("sun");
				strLibFileName.append("sun");
				if (0 == System.getProperty("os.arch").compareTo("sparc")) {
					strLibraryWithPath.append("SPARC.so");
					strLibFileName.append("SPARC.so");
				} else {
					strLibraryWithPath.append("x64.so");
					strLibFileName.append("x64.so");
				}
				rootDir = "/rmdisk";
			} else if (0 == System.getProperty("os.name").compareTo("Linux")) {
				// Special handling accesing CmStick on Linux systems:
				String strCmRuntime  = "/usr/lib";
				nUsePath = 1;
				strLibraryWithPath = new StringBuffer(strCmRuntime + "/lib");
				strLibraryWithPath.append(strLibraryName);
				strLibraryWithPath.append("Lin.so");
				strLibFileName.append("Lin.so");
				rootDir = "/media";
			} else {
				nUsePath = 0;
				strLibraryWithPath = new StringBuffer(strLibraryName);
				// we could test here for Microsoft Windows
				try {
					String strArchSize = System.getProperty("sun.arch.data.model");
					if (0 == strArchSize.compareTo("64")) {
						strLibraryWithPath.append("64");
						strLibFileName.append("64.dll");
					} else {
						strLibraryWithPath.append("32");
						strLibFileName.append("32.dll");
					}
				} catch (Throwable e) {
					strLibraryWithPath.append("32");
					strLibFileName.append("32.dll");
				}
				debugOut("Library name is: " + strLibFileName.toString());
			}
			if (0 != nUsePath) {
				debugOut ("System.load('" + strLibraryWithPath.toString() + "')");
				System.load (strLibraryWithPath.toString());
			} else {
				debugOut ("System.loadLibrary('" + strLibraryWithPath.toString() + "')");
				System.loadLibrary(strLibraryWithPath.toString());
			}
            debugOut("library " + strLibraryWithPath.toString() + " loaded.. ");
		} catch (SecurityException e) {
			if (!this.loadLibraryFromStick (rootDir, macSubDir, strLibFileName.toString())) {
				System.err.print( "Security Error ");
				System.err.println ("[unable to load program library " + strLibFileName + "!]");
				throw e;
			}
		} catch (UnsatisfiedLinkError e) {
			if (!this.loadLibraryFromStick (rootDir, macSubDir, strLibFileName.toString())) {
				System.err.print( "Link Error ");
				System.err.println("[unable to load program library " + strLibFileName + "!]");
				throw e;
			}
		}
		// A library has been found and loaded.
		
		// now set status to true, enabling methods calling into the library
		this.mfLibLoaded = true;
		debugOut("Library successfully loaded.");
	} // loadLibrary()
	
} // Trigger
