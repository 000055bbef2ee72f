/*
 * Applet front end for a native library reached through CmWebCommApi, used to request a price
 * offer for a selected box, submit card data and apply a box update. init loads the library,
 * trying a platform path first and a removable-stick search second. It also adds optional buttons
 * and labels from applet parameters. Setters only store values in protected fields. The request
 * methods push proxy settings, select a box, call the native API and then use checkResult to copy
 * its error code and text into LastErrorCode and LastErrorMessage. getPriceOffer's outputs feed
 * later calls: getBoxUpdate sends the rounded PriceOffer and the returned currency.
 */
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

public class Trigger extends Applet 
implements ActionListener {
    private static final long serialVersionUID = 8394974819509082090L;

	// version information
	private Version mVersion = new Version( 3, 30, 24, 500, 2008, 1, 18 );
	/**
	 * Stays null until init has loaded the library, so getWibuCmWebVersion shows "<unknown>"
	 * before then.
	 */
	private Version mWibuCmWebVersion = null;
	// proxy variables
	private String mstrProxyHost = "", mstrProxyExcludes = "", mstrProxyUser = "", mstrProxyPassword = ""; 
	/**
	 * Proxy settings are held here and pushed to the native layer only by initWebComm.
	 */
	private int mnProxyPort = 0;
	// action variables
	private String INIT_BOXES = "Init Boxes";
	// debug variables
	private int mnDebug = -1;
	// library variables
	private boolean mfLibLoaded = false;
	// member variables
	protected int LastErrorCode = 0;
	/**
	 * Refreshed by checkResult after native calls; firstBox and nextBox set the code to zero
	 * directly on success.
	 */
	protected String LastErrorMessage = "";
	/**
	 * Inputs to the native price-offer request; they keep their values until a setter changes
	 * them.
	 */
	protected long FirmCode = 0; 
	/**
	 * PackageName and PriceCurrency are inputs to the offer request and are overwritten with the
	 * values the offer returns.
	 */
	protected String AgentUrl = "", TraderUrl = "", PackageName = "", PriceCurrency = "";
	/**
	 * Passed to GetPriceOffer but never assigned here, because setTransactionId forwards its value
	 * to the API without storing it.
	 */
	protected String TransactionId = "";
	/**
	 * Box selection sent with SelectBox; filled by firstBox or nextBox, or by the setters.
	 */
	protected int BoxMask = 0;
	protected long BoxSerial = 0;

	/**
	 * Holds the last offer rounded to two decimals, and is the amount getBoxUpdate sends.
	 */
	protected double PriceOffer = 0;

	public String getVersion( ) {
		return mVersion.toString();
	}
	public String getWibuCmWebVersion( ) {
		if (null == mWibuCmWebVersion) {
			return "<unknown>";
		}
		return mWibuCmWebVersion.toString();
	}
	/**
	 * mnDebug starts at -1 (undecided) and is fixed on the first call from the "Debug" parameter.
	 * With no parameter or "1" it becomes 1 and prints; with "0" it becomes 0 and every later call
	 * is silent. The inner switch prints the message that triggered the decision.
	 */
	private void debugOut(String strMessage) {
		switch( mnDebug ) {
			case -1:
				{
					// debug output stays on unless the parameter is given with a value other than "1"
					String strDebug = getParameter("Debug");
					if (null != strDebug && strDebug.compareTo("1") != 0) {
						mnDebug = 0;
					} else {
						mnDebug = 1;
					}
				}
				switch( mnDebug ) {
					case 1:
						System.out.println("[com.solvalor.cm.Trigger] Info: " + strMessage );
						System.out.flush();
				}
				break;
			case 1:
				System.out.println("[com.solvalor.cm.Trigger] Info: " + strMessage );
				System.out.flush();
		}
	}

	/**
	 * Becomes true once loadLibrary succeeds, either from the platform path or from the stick
	 * search.
	 */
	public boolean isInitialized( ) {
		return mfLibLoaded;
	}

	/**
	 * Buttons and labels are added before the library load, so they appear even if loading throws
	 * out of init.
	 */
	public void init( ) {
		debugOut("Started Version " + getVersion() + ".");
		String strText = getParameter("Action");
		if (null != strText) {
			Button InitBoxesButton = new Button();
			InitBoxesButton.setBounds( new Rectangle(231, 23, 80, 30) );
			InitBoxesButton.setLabel(strText);
			InitBoxesButton.setActionCommand(INIT_BOXES);
			InitBoxesButton.addActionListener(this);
			add(InitBoxesButton);
		}
		strText = getParameter("Version");
		if (null != strText) {
			add (new Label("Acme Software Trigger"));
			add (new Label( "Version " + getVersion())); }
		// load your library
		loadLibrary();
		// The native version is read only after a successful load; the native call fills the empty
		// Version passed to it.
		if (true == mfLibLoaded) {
			mWibuCmWebVersion = new Version();
			CmWebCommApi.GetVersion(mWibuCmWebVersion);
		}
	}

	/**
	 * Lets the user retry the library load from the button; once the library is loaded,
	 * loadLibrary returns at once.
	 */
	public void actionPerformed( ActionEvent e ) {
		debugOut("actionPerformed()");
		if( e.getActionCommand().equals( INIT_BOXES )) {
			debugOut("actionPerformed(INIT_BOXES)");
			// reload your library
			loadLibrary();
		} 
	}

	/**
	 * Sends the stored host, port, excludes and credentials to the native layer, stopping at the
	 * first call that reports false.
	 */
	protected boolean initWebComm() {
		// proxy settings
		if( CmWebCommApi.SetProxy( mstrProxyHost, mnProxyPort, mstrProxyExcludes ) != true )
			return false;
		if( CmWebCommApi.SetProxyAuthentication( mstrProxyUser, mstrProxyPassword ) != true )
			return false;

		return true;
	}

	/**
	 * Copies the native error code and text into the fields and treats code 0 as success. Call it
	 * right after the native call it checks, so the fields describe that call.
	 */
	protected boolean checkResult() {
		LastErrorCode = CmWebCommApi.LastErrorCode();
		StringBuffer szBuffer = new StringBuffer( "" );
		CmWebCommApi.LastErrorText( szBuffer );
		LastErrorMessage = new String( szBuffer );
		return (0 == LastErrorCode);
	}

	/**
	 * Stores the values without contacting the native layer.
	 */
	public boolean setProxy( String strProxyHost, int nProxyPort, String strProxyExcludes ) {
		mstrProxyHost = strProxyHost;
		mnProxyPort = nProxyPort;
		mstrProxyExcludes = strProxyExcludes;
		return true;
	}

	/**
	 * Steps run in order: proxy setup, box selection, offer request. Only proxy or selection
	 * failures return false. A failed offer still returns true and leaves the outputs unchanged,
	 * with the error in LastErrorCode.
	 */
	public boolean getPriceOffer() {
		if (false == initWebComm()) {
			return false;
		}

		debugOut( "TraderUrl = '"+TraderUrl.toString()+"'" );
		// input
		CmWebCommApi.SelectBox( BoxMask, BoxSerial );
		if( !checkResult() )
			return false;

		CmWebCommApi.GetPriceOffer( FirmCode, AgentUrl, TraderUrl, PackageName, PriceCurrency, TransactionId );
		if (checkResult()) {
			// output
			StringBuffer szCurrency = new StringBuffer();
			CmWebCommApi.GetCurrency(szCurrency );
			PriceCurrency =  szCurrency.toString();
			// Rounds to cents, for example 19.996 * 100 = 1999.6, rounded to 2000, divided by 100
			// gives 20.0.
			PriceOffer = Math.round(CmWebCommApi.GetPrice() * 100.0) / 100.0;
			// Empties the buffer so the package name is not appended to the currency text.
			szCurrency.delete(0, szCurrency.length( ) );
			CmWebCommApi.GetPackageName(szCurrency);
			PackageName = szCurrency.toString();
		}
		return true;
	}

	/**
	 * Compares the currency with the one held from the last offer, treating two nulls as equal.
	 */
	public boolean setPrice( double Price, String Currency ) {
		if( !(null == PriceCurrency ? null == Currency : PriceCurrency.equals(Currency)) )
			return false;
		return true;
	}

	public boolean setCreditCardData( String cardNumber, String cardHolder, String cardSecurityCode, short cardExpiryMonth, short cardExpiryYear ) {
		CmWebCommApi.SetCreditCardData( cardNumber, cardHolder, cardSecurityCode, cardExpiryMonth, cardExpiryYear );
		return checkResult();
	}

	/**
	 * The id goes straight to the native layer; the TransactionId field is not changed.
	 */
	public boolean setTransactionId( String txtId ) {
		CmWebCommApi.SetTransactionId(txtId);
		return checkResult();
	}

	/**
	 * Sends the PriceOffer and PriceCurrency left by the last getPriceOffer, so that call, or the
	 * setters, must come first.
	 */
	public boolean getBoxUpdate() {
		CmWebCommApi.GetBoxUpdate( PriceOffer, PriceCurrency );
		return checkResult();
	}

	public boolean releaseSession() {
		CmWebCommApi.ReleaseSession();
		return true;
	}

	/**
	 * On failure the box fields are cleared to zero before the error is recorded, so a stale
	 * selection does not remain.
	 */
	public boolean firstBox() {
		if( CmWebCommApi.FirstBox() != true ) {
			BoxMask = 0;
			BoxSerial = 0;
			checkResult();
			return false;
		}
		LastErrorCode = 0;
		BoxMask = CmWebCommApi.CurrentBoxMask();
		BoxSerial = CmWebCommApi.CurrentBoxSerial();
		return true;
	}

	/**
	 * Unlike firstBox, a failure here leaves the last box mask and serial in place.
	 */
	public boolean nextBox() {
		if( CmWebCommApi.NextBox() != true ) {
			checkResult();
			return false;
		}
		LastErrorCode = 0;
		BoxMask = CmWebCommApi.CurrentBoxMask();
		BoxSerial = CmWebCommApi.CurrentBoxSerial();
		return true;
	}

	/**
	 * Returns true whatever happens; the native result is visible only through the error fields.
	 */
	public boolean restore( String strRestoreMACAddress, String strTicket ) {
	   	CmWebCommApi.Restore( strRestoreMACAddress, strTicket );
		checkResult();
	   	return true;
	}

	public int getLastErrorCode() {
		return LastErrorCode;
	}

	public String getLastErrorMessage() {
		return LastErrorMessage;
	}

	public boolean setFirmCode( long FirmCode ) {
		this.FirmCode = FirmCode;
		return true;
	}

	public boolean setAgentUrl( String AgentUrl ) {
		this.AgentUrl = AgentUrl;
		return true;
	}

	public boolean setTraderUrl( String TraderUrl ) {
		this.TraderUrl = TraderUrl;
		return true;
	}
        
	public boolean setPackageName( String strPackageName ) {
		PackageName = strPackageName;
		return true;
	}
        
	public String getPackageName( ) {
		return PackageName;
	}
        
	public boolean setPriceCurrency( String strPriceCurrency ) {
		PriceCurrency = strPriceCurrency;
		return true;
	}

	public String getPriceCurrency( ) {
		return PriceCurrency;
	}

	public boolean setBoxMask( int BoxMask ) {
		this.BoxMask = BoxMask;
		return true;
	}

	public int getBoxMask( ) {
		return BoxMask;
	}

	public boolean setBoxSerial( long BoxSerial ) {
		this.BoxSerial = BoxSerial;
		return true;
	}

	public long getBoxSerial( ) {
		return BoxSerial;
	}

	public double getPriceOfferValue( ) {
		return PriceOffer;
	}

	/**
	 * Takes the first proxy the browser service reports for the URL; on any exception the current
	 * host and port stay as they were.
	 */
	protected void detectProxy( String strURL ) {
		debugOut( "detectProxy("+strURL+")" );

		try {
		    ProxyInfo[] pinfos = ProxyService.getProxyInfo(new URL(strURL));
		    if( pinfos != null && pinfos.length > 0 )
		    {
			    mstrProxyHost = pinfos[0].getHost();
			    mnProxyPort = pinfos[0].getPort();
			    debugOut( "PROXY = " + mstrProxyHost + ":" + mnProxyPort );
		    }
		} catch( Exception e ) {
			debugOut( e.getMessage() );
			System.out.println( "Failed to read proxy settings - running without!" );
		}
	}

	/**
	 *  Get the Proxy Settings.
	 *
	 *  @param  strProxyHost receives the Address of the Proxy Host.
	 *  @param  strProxyPort receives the Port Number of the Proxy Host.
	 *  @return				always true.
	 */
	public boolean getProxySettings( StringBuffer strProxyHost, StringBuffer strProxyPort ) {
		// Appends to the caller's buffers instead of replacing their contents, so pass empty
		// buffers.
		strProxyHost.append(mstrProxyHost);
		strProxyPort.append(Integer.toString(mnProxyPort));
		return true;
	}

	/**
	 *  Query the environment for the proxy settings
	 *  and set them to the internal ones.
	 *
	 *  @param  strURL URL to detect the proxy for.
	 *  @return				true if the native library reported a proxy, false otherwise.
	 */
	public boolean setAutoProxy( String strURL ) {
		boolean fReturn = false;
		debugOut("SetAutoProxy()");
		if( false == mfLibLoaded ) {
			return fReturn;
		}
		// Clears the error code first, so a code left from an earlier call is not reported after a
		// successful lookup.
		LastErrorCode = 0;
		try {
			StringBuffer strHost = new StringBuffer(""), strUser = new StringBuffer(""), strPassword = new StringBuffer(""), strExcludes = new StringBuffer("");
			// The returned port also serves as the found flag: 0 means the native layer reported
			// no proxy. In that case the fallback sets only host and port, leaving user, password
			// and excludes untouched.
			mnProxyPort = CmWebCommApi.GetProxyInformation(strHost, strUser, strPassword, strExcludes);
			if( 0 != mnProxyPort ) {
				mstrProxyHost = strHost.toString();
				mstrProxyExcludes = strExcludes.toString();
				mstrProxyUser = strUser.toString();
				mstrProxyPassword = strPassword.toString();
				fReturn = true;
			} else {
   
				// this part will be used if proxy detection using a native library is not possible.
				ProxyInfo[] pinfos = ProxyService.getProxyInfo(new URL(strURL));
				if( pinfos != null && pinfos.length > 0 ) {
					mstrProxyHost = pinfos[0].getHost();
					mnProxyPort = pinfos[0].getPort();
					debugOut( "PROXY = " + mstrProxyHost + ":" + mnProxyPort );
					fReturn = false;
				}
			}
		} catch( Exception e ) {
			debugOut( e.getMessage() );
			debugOut( "could not retrieve proxy configuration, attempting direct connection.");
			fReturn = false;
		}
		return fReturn;
	}

	/**
	 *  Set Proxy Authentication username and password.
	 *
	 *  @param  strUser Username.
	 *  @param  strPassword Password.
	 *  @return				always true.
	 */
	public boolean setProxyAuthentication( String strUser, String strPassword ) {
		mstrProxyUser = strUser;
		mstrProxyPassword = strPassword;
		return true;
	}

	/**
	 * Scans the roots from last to first and uses the first one that has a "CM-Stick" directory.
	 * The library path is built under that root and loaded with System.load. A load failure there
	 * is caught and returns false without trying the remaining roots. A null roots array throws
	 * inside the try and also yields false.
	 */
	protected boolean loadLibraryFrom(File[] roots, String strMiddlePart, String strLibDllName) {
		try {
			debugOut("Found " + roots.length + " root directories.");
			for (int iRoot = roots.length-1; iRoot >= 0; iRoot-- ) {
				debugOut("Examining root '" + roots[iRoot].getAbsolutePath()+"'");
				String strRoot = roots[iRoot].getAbsolutePath();
				String strProbe = strRoot + File.separator + "CM-Stick";
				// detect CM-Stick.
				File ProbeRoot = new File(strProbe);
				debugOut("Looking for directory " + ProbeRoot.getAbsolutePath());
				if (ProbeRoot.isDirectory() == true) {
					debugOut("CmStick found in " + ProbeRoot.getAbsolutePath());
					String strRoot_app		= roots[iRoot].getAbsolutePath();
					// On non-Windows systems the root path does not end in a separator, so one is
					// added before the fixed subdirectories.
					if (false == System.getProperty("os.name").startsWith("Windows")) {
						strRoot_app += File.separator;
					}
					String strDirSep = File.separator;
					String strCM_app = strRoot_app + "CodeMeter" + strDirSep;
					String strCM_Stick_app = strCM_app + "App" + strDirSep;
					String strCM_RT_app = strCM_Stick_app + "CmRuntime" + strDirSep;
					if (null != strMiddlePart) {
						strCM_RT_app += strMiddlePart + strDirSep;
					}
					String strLoadString = strCM_RT_app + strLibDllName;
					debugOut("loadLibrary...");
					System.load(strLoadString);
					debugOut("loadLibrary... succeeded!");
					return true;
				}
			}
			return false;
		}
		catch (Throwable e1) {
			debugOut("Exception in CmStick search: " + e1.getMessage());
			return false;
		}
	}

	/**
	 * With a null strDrive every filesystem root is scanned. Otherwise each entry inside strDrive
	 * becomes a root, for example "/media" holding "usb0" gives "/media/usb0".
	 */
	protected boolean loadLibraryFromStick(String strDrive, String strMiddlePart, String strLibDllName) {
		debugOut("loadLibraryFromStick with root=" + strDrive);
		try {
			File[] roots;
			if (null == strDrive) {
				roots = File.listRoots();
			}
			else {
				String strRoot[] = new File(strDrive).list();
				if (null == strRoot || 0 == strRoot.length) {
					// An empty or unreadable directory gives null roots, which loadLibraryFrom
					// turns into false.
					roots = null;
				}
				else {
					roots = new File[strRoot.length];
					for (int iRoot=0; iRoot<strRoot.length; iRoot++) {
						roots[iRoot] = new File(strDrive +File.separator + strRoot[iRoot]);
					}
				}
			}
			return loadLibraryFrom(roots,strMiddlePart,strLibDllName);
		}
		catch (Throwable e1) {
			e1.printStackTrace();
			debugOut("Exception in CmStick search: " + e1.getMessage());
			return false;
		}
	}

	/**
	 * Loads the native library once. Mac OS X, SunOS and Linux use a fixed absolute path with
	 * System.load. Other systems use System.loadLibrary with the base name plus "64" or "32". If
	 * that throws a SecurityException or UnsatisfiedLinkError, the stick search is tried. The
	 * original error is rethrown only if the stick search also fails.
	 */
	protected void loadLibrary() {
		if (true == mfLibLoaded) {
			return;
		}
		SecurityException exSave = null;
		UnsatisfiedLinkError exSave2 = null;
		StringBuffer szLibDllPath = null;
		String strLibDllName = null;
		String strUserHomePart = null;
		String strRootPart = null;
		try {
			String strLibPath;
			boolean fSystemLoad = false;
			String strLibBaseName = "WibuCmWeb";
			String osName = System.getProperty("os.name");
			szLibDllPath = new StringBuffer(strLibBaseName);
			strLibDllName = strLibBaseName;
			debugOut( "os.name = " + osName );
	
			// strUserHomePart becomes the middle directory for the stick search on this platform
			// only; on the others it stays null.
			if(osName.compareTo("Mac OS X") == 0) {
				fSystemLoad = true;
				szLibDllPath = new StringBuffer("/Library/Frameworks/WibuCmWebMacX.framework/");
				strLibDllName += "MacX";
				szLibDllPath.append(strLibDllName);
				strUserHomePart = "Library/Frameworks/WibuCmWebMacX.framework";
				strRootPart = "/Volumes";
			}
			else {
				if(osName.compareTo("SunOS") == 0) {
					fSystemLoad = true;
					szLibDllPath = new StringBuffer("/usr/lib/lib");
					strLibDllName += "sun.so";
					szLibDllPath.append(strLibDllName);
					strRootPart = "/rmdisk";
				}
				else {
					if(osName.compareTo("Linux") == 0) {
						fSystemLoad = true;
						szLibDllPath = new StringBuffer("/usr/lib/lib");
						strLibDllName += "Lin.so";
						szLibDllPath.append(strLibDllName);
						strRootPart = "/media";
					}
					else {
						// Here strRootPart stays null, so the stick search scans every filesystem
						// root.
						fSystemLoad = false;
						try {
							String strBitsystem = System.getProperty("sun.arch.data.model");
							if (strBitsystem.compareTo("64") == 0) {
								szLibDllPath.append( "64" );
							} else {
								szLibDllPath.append( "32" );
							}
						} catch (Throwable e2) {
							// data model unknown, fall back to the 32 bit library
							szLibDllPath.append( "32" );
						}
						// loadLibrary takes the bare name and adds the platform suffix itself. The
						// stick search uses System.load with a full file name, so it needs the
						// ".dll" form.
						strLibDllName = szLibDllPath.toString() + ".dll";
						debugOut("Library name is: " + strLibDllName);
					}
				}
			}
			strLibPath = szLibDllPath.toString();

			if (true == fSystemLoad) {
				debugOut( "System.load('"+strLibPath+"')" );
				System.load( strLibPath );
			} else {
				debugOut( "System.loadLibrary('"+strLibPath+"')" );
				System.loadLibrary( strLibPath );
			}
			debugOut( "library " + strLibPath + " loaded.. ");
		} catch (SecurityException e1) {
			exSave = e1;
		} catch (UnsatisfiedLinkError e2) {
			exSave2 = e2;
		}
		// Reached only after a failed primary load. A successful stick load falls through and
		// marks the library as loaded.
		if (null != exSave) {
			if (false == loadLibraryFromStick(strRootPart,strUserHomePart, strLibDllName)) {
				System.err.print("Security Error ");
				System.err.println("[unable to load program library " + strLibDllName + "!]");
				throw exSave;
			}
		} else if (null != exSave2) {
			if (false == loadLibraryFromStick(strRootPart,strUserHomePart, strLibDllName)) {
				System.err.print("Link Error ");
				System.err.println("[unable to load program library " + strLibDllName + "!]");
				throw exSave2;
			}
		}
		// Also reached after a successful stick fallback, so both load paths end in the loaded
		// state.
		mfLibLoaded = true;
		debugOut( "Library successfully loaded.");
	}
}
