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
 * CodeMeter class for Java. It provides easy access to basic CodeMeter
 * functions and some remote support.
 */
public class Trigger extends Applet implements ActionListener
{
	/** version */
	private static final long serialVersionUID = 8394974819509082090L;

	// version of this interface
	private Version mVersion = new Version(4, 30, 400, 500, 2011, 2, 25);

	/**
	 * Action command of the button added in init; actionPerformed compares against it to trigger
	 * loadLibrary.
	 */
	private String INIT_BOXES = "Init Boxes";

	// remote context and remote update
	private StringBuffer mstrRemoteContext = new StringBuffer("");
	private String mstrRemoteUpdate = "";
	private int mnDebug = -1;

	// files
	private RandomAccessFile in;
	private FileOutputStream out;
	private String strRaCFile, strRaUFile;
	// has CodeMeter buffer functions
	private boolean mfHasBufferFuncs = false;

	// current box
	public String BoxName = null;

	// available boxes
	private CodeMeter.CMBOXINFO[] boxList = null;
	private String[] boxNames = null;
	/**
	 * Index into both boxList and boxNames, which are parallel arrays of the same length;
	 * readBoxes resets it to 0.
	 */
	private int boxIndex = 0;

	// last function's errorCode
	protected int ErrorCode = 0;
	protected String LastErrorMessage = "";

	// connection and price data
	protected long FirmCode = 0;
	protected String AgentUrl = "";
	protected String TraderUrl = "";
	protected String PackageName = "";
	protected String PriceCurrency = "";
	protected String TransactionId = "";

	// properties that describe the currently used box
	protected int BoxMask = 0;
	/**
	 * Kept as an unsigned 32-bit value in the range 0 to 4294967295; negative inputs are shifted
	 * up by 2^32 wherever it is assigned.
	 */
	protected long BoxSerial = 0;
	protected double PriceOffer = 0;

	// log levels
	public final int eLogError = 0;
	public final int eLogWarning = 1;
	public final int eLogInfo = 2;
	public final int eLogDebug = 3;

	// current log level
	public int LogLevel = eLogInfo;

	/**
	 * returns the version of this class
	 */
	public String getVersion()
	{
		return mVersion.toString();
	}

	/**
	 * Console test routine that lists boxes, waits for a key, then lists them again.
	 */
	public static void main(String[] args)
	{
		System.out.println("WibuCmTrigger test routine");
		Trigger trigger = new Trigger();
		// Setting the debug flag before any output means debugOut never calls getParameter, which
		// needs an applet context.
		trigger.mnDebug = 1;
		trigger.debugOut("WibuCmTrigger Version " + trigger.getVersion());
		trigger.loadLibrary();
		trigger.Refresh();

		// read CodeMeter version
		long lResult = CodeMeter.cmGetVersion(0);
		// A result of 0 means the runtime gave no version info, so nothing below can work.
		if (0 == lResult)
		{
			trigger.errorOut("No CodeMeter Version Info available.");
			return;
		}
		trigger.debugOutCmVersion(lResult);

		int box = 0;
		trigger.debugOut("Listing Boxes:");
		if (false == trigger.firstBox())
		{
			trigger.debugOut("No Boxes found.");
			return;
		}
		// nextBox sets ErrorCode 201 after the last box, which ends this loop.
		while (0 == trigger.getLastErrorCode())
		{
			box++;
			trigger.getBoxMask();
			trigger.debugOut("Box #" + box + ": " + trigger.getSerialString() + " (" + trigger.BoxName + ")");
			trigger.nextBox();
		}
		trigger.debugOut("Total: " + box + " Box(es).");

		// wait for key press
		System.out.println("Remove CmStick");
		try
		{
			System.in.read();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// firstBox re-reads the box list, so a stick removed during the pause no longer appears.
		if (false == trigger.firstBox())
		{
			trigger.debugOut("No Boxes found.");
			return;
		}

		// The box counter is not reset, so numbering in this pass continues from the first pass.
		while (0 == trigger.getLastErrorCode())
		{
			box++;
			trigger.getBoxMask();
			trigger.debugOut("Box #" + box + ": " + trigger.getSerialString() + " (" + trigger.BoxName + ")");
			trigger.nextBox();
		}
		System.out.println("Done");
	}

	/**
	 * returns the WibuCmWeb version, which is unknown here
	 */
	public String getWibuCmWebVersion()
	{
		return "<unknown>";
	}


	// pseudo debug
	private void errorOut(String msg)
	{
		// Always printed, independent of the Debug parameter.
		System.err.println("[com.solvalor.cm.Trigger] Error: " + msg);
		System.err.flush();
	}

	// pseudo debug
	private void debugOut(String msg)
	{
		switch (mnDebug)
		{
		case -1: // has not been initialized
			String s = getParameter("Debug");
			// A missing Debug parameter or the value "1" enables output; any other value disables
			// it for the lifetime of the object.
			if ((null != s) && (0 != s.compareTo("1")))
			{
				mnDebug = 0;
				return;
			}
			mnDebug = 1;
			// fall through
		case 1: // was initialized
			System.out.println("[com.solvalor.cm.Trigger] Info: " + msg);
			System.out.flush();
			break;
		default: // debug output disabled
			break;
		}
	}

	// API overwrite
	public boolean isInitialized()
	{
		return true;
	}

	public void stop(){
	}
	
	/**
	 * closes and deletes the temporary files
	 */
	public void destroy()
	{

		try
		{
			// close and delete temp files
			if ((null != strRaUFile) && (null != out))
			{
				out.close();
				out = null;
				File outFile = new File(strRaUFile);
				debugOut("Deleting temporary file '" + strRaUFile + "'.");
				outFile.delete();
			}
			if ((null != strRaCFile) && (null != in))
			{
				in.close();	
				in = null;
				File outFile = new File(strRaCFile);
				debugOut("Deleting temporary file '" + strRaCFile + "'.");
				outFile.delete();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * init routine API overwrite
	 */
	public void init()
	{
		debugOut("Started Version " + getVersion() + ".");

		String actionLabel = getParameter("Action");
		// The button is only added when an Action parameter is given, and its label is that
		// parameter's text.
		if (null != actionLabel)
		{
			Button but = new Button();
			but.setBounds(new Rectangle(231, 23, 80, 30));
			but.setLabel(actionLabel);
			but.setActionCommand(INIT_BOXES);
			but.addActionListener(this);
			add(but);
		}

		if (null != getParameter("Version"))
		{
			// simple applet test
			add(new Label("Example Vendor Trigger"));
			add(new Label("Version " + getVersion()));
		}

		// create temp files if necessary
		String s = getParameter("FileExtension");
		debugOut("Extension=" + s);
		// Temp files are only needed in compatibility mode, i.e. when a FileExtension is given and
		// the runtime is older than 4.1.
		if (null != s)
		{
			debugOut("Loading CodeMeter.");
			// check for CodeMeter buffer functions
			long versionInt = CodeMeter.cmGetVersion(0);
			// The version is packed as major<<24 | minor<<16 | build, so 0x04010000 is 4.1 build 0
			// and anything at or above it has the buffer functions.
			if (versionInt >= 0x04010000)
				mfHasBufferFuncs = true;	// CodeMeter 4.1 or newer
			if (!mfHasBufferFuncs)
			{
				debugOut("Using compatibility mode for older CodeMeter version.");
				
				// generate filename for rac file
				// with prefix and extension
				try
				{
					File temp = File.createTempFile("TempTrigger", ".WibuCmRaC");
					temp.createNewFile();
					strRaCFile = temp.getAbsoluteFile().toString();
					debugOut("Created temporary file '" + strRaCFile + "'.");
					in = new RandomAccessFile(strRaCFile, "r");
					// generate filename for ru file
					if (0 != s.compareToIgnoreCase("WibuCmRaC"))
					{
						temp = File.createTempFile("TempTrigger", ".WibuCmRaU");
						strRaUFile = temp.getAbsoluteFile().toString();
						debugOut("Created temporary file '" + strRaUFile + "'.");
						out = new FileOutputStream(strRaUFile);
					}
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
		// Box discovery runs last, after the file setup.
		readBoxes();
	}

	/**
	 * refreshes the number of available CmSticks. The library must have been
	 * loaded before.
	 * 
	 * @return true if successful, otherwise false
	 */
	public boolean Refresh()
	{
		boolean result;
		// Shares the object lock with firstBox so a refresh and a restart of the enumeration do
		// not interleave.
		synchronized (this)
		{
			// reset some variables
			ErrorCode = 0;
			result = readBoxes();
		}
		return result;
	}

	/**
	 * callback for when button is clicked
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (event.getActionCommand().equals(INIT_BOXES))
			loadLibrary();
	}

	/*
	 * The following methods are meant to be overwritten
	 */

	/**
	 * for overwrite
	 */
	protected boolean initWebComm()
	{
		return true;
	}

	/**
	 * for overwrite
	 */
	protected boolean checkResult()
	{
		return (0 == ErrorCode);
	}

	// The following functions are here for overwriting only

	public boolean setProxy(String host, int port, String excludes)
	{
		// Base-class placeholder: records error 305 in the runtime and copies its text, so
		// getLastErrorMessage reports it. Subclasses override these.
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	public boolean getPriceOffer()
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	public boolean setPrice(double value, String currency)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	public boolean setCreditCardData(String holder, String creditCardNumber, String securityCode, short month, short year)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	public boolean setTransactionId(String value)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	public boolean getBoxUpdate()
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	public boolean releaseSession()
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	// The following functions allow simple
	// access to boxes independent from
	// a memory layout. Access does not need
	// to be released again.

	/**
	 * selects one CmStick
	 */
	private void selectBox()
	{
		// Precondition: boxList is non-null and boxIndex is in range; firstBox and nextBox check
		// this before calling.
		this.BoxMask = boxList[boxIndex].boxMask;
		// cast as unsigned long
		this.BoxSerial = boxList[boxIndex].serialNumber;
		// Converts a negative value to its unsigned 32-bit form, e.g. -1 becomes 4294967295.
		if (this.BoxSerial < 0)
			this.BoxSerial += 0x100000000l;
		this.BoxName = boxNames[boxIndex];

		log(eLogDebug, "CmStick: " + Integer.toString(this.BoxMask) + "-" + Long.toString(this.BoxSerial) + " (" + this.BoxName + ")");
	}

	/**
	 * gets the first CmStick
	 */
	public boolean firstBox()
	{
		synchronized (this)
		{
			// ErrorCode is cleared after the re-read, so a failed readBoxes shows up only as error
			// 201 below.
			readBoxes();
			this.ErrorCode = 0;
			traceFunction("FirstBox");
			boxIndex = 0;
			if ((null != boxList) && (0 != boxList.length))
			{
				selectBox();
				return true;
			}
			log(eLogInfo, "No CmStick available!");
			this.ErrorCode = 201;
			return false;
		}
	}

	/**
	 * gets the next CmStick
	 */
	public boolean nextBox()
	{
		// Runs without the lock and does not re-read; it walks the list from the last firstBox,
		// Refresh or init.
		traceFunction("NextBox");
		this.ErrorCode = 0;
		if ((null != boxList) && (0 != boxList.length))
		{
			// Stays on the last box when the end is reached, so BoxMask and BoxSerial keep its
			// values.
			if (boxIndex + 1 < boxList.length)
			{
				boxIndex++;
				selectBox();
				return true;
			}
			log(eLogDebug, "No more CmStick(s) available.");
			this.ErrorCode = 201;
			return false;
		}
		log(eLogInfo, "No CmStick available!");
		this.ErrorCode = 201;
		return false;
	}

	/**
	 * 
	 * @param licenseName
	 *            Name of license to restore
	 * @param licenseQualifier
	 *            qualifier of the license to restore
	 * @return "true" if successful, otherwise "false"
	 */
	public boolean restore(String licenseName, String licenseQualifier)
	{
		// not implemented in this class
		return false;
	}

	/**
	 * 
	 * @return error code of the last function
	 */
	public int getLastErrorCode()
	{
		return this.ErrorCode;
	}

	/**
	 * 
	 * @return error message of the last function
	 */
	public String getLastErrorMessage()
	{
		return this.LastErrorMessage;
	}

	/**
	 * 
	 * @param firmCode
	 *            firmcode for todays operation
	 * @return true if successful, otherwise false
	 */
	public boolean setFirmCode(long firmCode)
	{
		this.FirmCode = firmCode;
		debugOut("Firm Code set to " + Long.toString(this.FirmCode) + ".");
		return true;
	}

	/**
	 * 
	 * @param firmCode
	 *            firmcode for todays operation
	 * @return true if successful, otherwise false
	 */
	public boolean setFirmCodeString(String firmCode)
	{
		// Long.parseLong throws NumberFormatException on null or non-numeric text; it is not
		// caught here.
		return setFirmCode(Long.parseLong(firmCode));
	}

	/**
	 * set agent to use
	 * 
	 * @param agent
	 * @return true if successful, otherwise false
	 */
	public boolean setAgentUrl(String agent)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * 
	 * @param traderUrl
	 * @return true if successful, otherwise false
	 */
	public boolean setTraderUrl(String traderUrl)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * 
	 * @param packageName
	 *            package name
	 * @return true if successful, otherwise false
	 */
	public boolean setPackageName(String packageName)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * 
	 * @return package name or null
	 */
	public String getPackageName()
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return null;
	}

	/**
	 * 
	 * @param isoCurrency
	 *            USD, EUR, GBP, ...
	 * @return true if successful, otherwise false
	 */
	public boolean setPriceCurrency(String isoCurrency)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * 
	 * @return USD, EUR, GBP, ...
	 */
	public String getPriceCurrency()
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return null;
	}

	/**
	 * 
	 * @param boxMask
	 *            boxMask to operate
	 * @return true if successful, otherwise false
	 */
	public boolean setBoxMask(int boxMask)
	{
		this.BoxMask = boxMask;
		debugOut("Box Mask set to " + Integer.toString(this.BoxMask) + ".");
		return true;
	}

	/**
	 * 
	 * @return boxMask
	 */
	public int getBoxMask()
	{
		return this.BoxMask;
	}

	/**
	 * 
	 * @param boxSerial
	 *            serialnumber to operate
	 * @return true if successful, otherwise false
	 */
	public boolean setBoxSerial(long boxSerial)
	{
		this.BoxSerial = boxSerial;
		// Same unsigned conversion as in selectBox.
		if (this.BoxSerial < 0)
			this.BoxSerial += 0x100000000l;
		debugOut("Box Serial set to " + Long.toString(this.BoxSerial) + ".");

		return true;
	}

	/**
	 * 
	 * @param boxSerial
	 *            serialnumber to operate
	 * @return true if successful, otherwise false
	 */
	public boolean setBoxSerialString(String boxSerial)
	{
		return setBoxSerial(Long.parseLong(boxSerial));
	}

	/**
	 * 
	 * @return serialnumber
	 */
	public long getBoxSerial()
	{
		return this.BoxSerial;
	}

	/**
	 * 
	 * @return serial number as in mask-serial
	 */
	public String getSerialString()
	{
		return Integer.toString(this.BoxMask) + "-" + Long.toString(this.BoxSerial);
	}

	/**
	 * 
	 * @return offer value
	 */
	public double getPriceOfferValue()
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return 0.0;
	}

	/**
	 * 
	 * @param testUrl
	 */
	protected void detectProxy(String testUrl)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
	}

	/**
	 * 
	 * @param testUrl
	 * @param combinedProxySetting
	 * @return true if successful, otherwise false
	 */
	public boolean getProxySettings(String testUrl, String combinedProxySetting)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * 
	 * @param autoProxy
	 *            auto proxy script url
	 * @return true if successful, otherwise false
	 */
	public boolean setAutoProxy(String autoProxy)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * 
	 * @param user
	 *            proxy user name
	 * @param password
	 *            proxy user password
	 * @return true if successful, otherwise false
	 */
	public boolean setProxyAuthentication(String user, String password)
	{
		this.ErrorCode = 305;
		CodeMeter.cmSetLastErrorCode(this.ErrorCode);
		this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
		return false;
	}

	/**
	 * Creates Remote Context.
	 * 
	 * @return true if successful, otherwise false
	 */
	public boolean createRemoteContext()
	{
	    long lResult = CodeMeter.cmGetVersion(0);
	    boolean result = true;

		debugOut("Creating Remote Context.");
		debugOutCmVersion(lResult);
		this.ErrorCode = 0;
		mstrRemoteContext = new StringBuffer("");
		// Returns true with ErrorCode 105, so callers must check getLastErrorCode and not just the
		// return value.
		if (0 == this.FirmCode)
		{
			this.ErrorCode = 105;
			this.LastErrorMessage = "Firm Code not set.";
			debugOut(this.LastErrorMessage);
			return true;
		}

		// create access
		long lHandle = createHandle(false);
		// A failed access also returns true; the runtime's error code is copied into ErrorCode.
		if (0 == lHandle)
		{
			this.ErrorCode = CodeMeter.cmGetLastErrorCode();
			this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
			debugOut(CodeMeter.cmGetLastErrorText());
			return true;
		}


		// Box masks of 127 and above go through CmAct, masks below that through the classic
		// runtime, either with buffers or with temp files.
		if (127 <= this.BoxMask)
		{
			CodeMeterAct.CMACTREQUEST request = new CodeMeterAct.CMACTREQUEST();
			// use CmAct for box masks of 127 and above
			CodeMeterAct codeMeterAct = new CodeMeterAct();
			request.licensorData = getVersion().getBytes();
			request.productSubType = 0;
			byte[] rcXml = codeMeterAct.cmActLicenseControl(lHandle, 25L, request);
			// Only this branch reports failure via the return value without setting ErrorCode.
			if (null != rcXml)
			{
				mstrRemoteContext = new StringBuffer(new String(rcXml));
				result = true;
			} else
				result = false;
		} else if (mfHasBufferFuncs)
		{
			// use buffer function for CodeMeter 4.1 or newer versions
			long[] firmCodes = new long[1];
			firmCodes[0] = this.FirmCode;
			// unused id for remote context		
			if (0 == CodeMeter.cmGetRemoteContextBuffer(lHandle, 0, firmCodes, mstrRemoteContext))
			{
				result = false;
				this.ErrorCode = CodeMeter.cmGetLastErrorCode();
				this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
				debugOut(CodeMeter.cmGetLastErrorText());
			}
		} else
			try
			{
				long[] firmCodes = new long[1];
				firmCodes[0] = this.FirmCode;
				// unused id for remote context		
				if (0 == CodeMeter.cmGetRemoteContext(strRaCFile, 0, lHandle, firmCodes))
				{
					result = false;
					this.ErrorCode = CodeMeter.cmGetLastErrorCode();
					this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
					debugOut(CodeMeter.cmGetLastErrorText());
				} else
				{
					// read back file
					String s;
					// Each line is re-terminated with "\n", so the context always ends in a
					// newline even if the file did not.
					while ((s = in.readLine()) != null)
					{
						mstrRemoteContext.append(s);
						mstrRemoteContext.append("\n");
					}
					in.close();
				}
			} catch (Exception excp)
			{
				this.ErrorCode = 255;
				this.LastErrorMessage = excp.getLocalizedMessage();
				debugOut(excp.getLocalizedMessage());
			}

		// release session
		CodeMeter.cmRelease(lHandle);

		if (true == result)
			debugOut("Remote Context successfully created.");
		else
			debugOut("Remote Context creation failed!");
		return result;
	}

	/**
	 * prints the CodeMeter version as major.minor and build
	 */
	private void debugOutCmVersion(long lResult)
	{
		// Example: 0x041E0190 gives major 4, minor 30 and build 400, printed as "4.30 Build 400";
		// a build of 0 is omitted.
		long major = lResult >> 24;
		long minor = (lResult & 0x00ff0000) >> 16;
		long build = (lResult & 0x0000ffff);
		debugOut("Using CodeMeter " + major + "."	+ minor + ((0 != build) ? (" Build "+ build) : ""));
	}

	/**
	 * returns the created remote context
	 */
	public String getRemoteContext()
	{
		return mstrRemoteContext.toString();
	}

	/**
	 * sets the remote update data to import
	 */
	public boolean setRemoteUpdate(String remoteUpdate)
	{
		this.mstrRemoteUpdate = remoteUpdate;
		return true;
	}

	/**
	 * creates an access handle
	 */
	protected long createHandle(boolean afNetwork)
	{
		// A network handle carries no box selection; a local handle is pinned to the current
		// BoxSerial and BoxMask, with the mask narrowed to short.
		CodeMeter.CMACCESS sessionData = new CodeMeter.CMACCESS();
		if (afNetwork)
		{
			sessionData.ctrl = 524288L;
		} else
		{
			sessionData.ctrl = 65792L;
			sessionData.cmBoxInfo.serialNumber = this.BoxSerial;
			sessionData.cmBoxInfo.boxMask = (short) this.BoxMask;
		}
		sessionData.firmCode = 0L;
		sessionData.productCode = 0L;

		long lHandle = CodeMeter.cmAccess(0, sessionData);
		if (0 == lHandle)
		{
			debugOut("Access failed: " + CodeMeter.cmGetLastErrorText());
		}
		return lHandle;
	}

	/**
	 * imports remote update to CmStick
	 */
	public boolean importRemoteUpdate()
	{
		boolean result = true;
		this.ErrorCode = 0;
		debugOut("Importing Remote Update.");
		// An empty update is rejected with error 105 before any handle is opened.
		if (0 == this.mstrRemoteUpdate.length())
		{
			this.ErrorCode = 105;
			this.LastErrorMessage = "Remote Update Data not set.";
			return false;
		}

		// CmAct boxes (mask 127 and above) use the network access mode, all others local access to
		// the current box.
		long lHandle = this.createHandle(127 <= this.BoxMask);

		if (0 == lHandle)
		{
			debugOut(CodeMeter.cmGetLastErrorText());
			return false;
		}

		if (127 <= this.BoxMask)
		{
			try
			{
				// use CmAct for box masks of 127 and above
				CodeMeterAct codeMeterAct = new CodeMeterAct();
				byte[] xmlBytes = this.mstrRemoteUpdate.getBytes();
				// First imports the update, then reads the file info back to learn which box the
				// license landed on.
				result = codeMeterAct.cmActLicenseControl(lHandle, 21L, xmlBytes);
				if (result)
				{
					CodeMeterAct.CMACTFILEINFO info = new CodeMeterAct.CMACTFILEINFO();
					result = codeMeterAct.cmActLicenseControl(lHandle, 30L, xmlBytes, info);
					if (result)
					{ 
						this.BoxMask = info.boxMask;
						this.BoxSerial = info.serialNumber;
				        if (this.BoxSerial < 0)
				            this.BoxSerial += 0x100000000l;
						// Writes the new identity into the current entry so a later selectBox
						// returns it; this needs a box list from an earlier successful read.
						boxList[boxIndex].boxMask = (short)this.BoxMask;
						boxList[boxIndex].serialNumber = this.BoxSerial;

						debugOut("Activated License: " + Integer.toString(this.BoxMask) + "-" + Long.toString(this.BoxSerial) + ".");
					}
				} else
				{
					this.ErrorCode = CodeMeter.cmGetLastErrorCode();
					this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
					xmlBytes[0] = 0;
					debugOut(CodeMeter.cmGetLastErrorText());
					result = false;
				}
			} catch (Exception e)
			{
				debugOut("Exception caught: " + e.getMessage());
			}
		} else if (mfHasBufferFuncs)
		{
			// use buffer function for CodeMeter 4.1 or newer version
			if (!CodeMeter.cmSetRemoteUpdateBuffer(lHandle, 0, this.mstrRemoteUpdate))
			{
				result = false;
				this.ErrorCode = CodeMeter.cmGetLastErrorCode();
				this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
				debugOut(CodeMeter.cmGetLastErrorText());
			}
		} else
		{
			// write the update to the temporary file
			try
			{
				// The stream is closed right after writing, so it holds data for one import only;
				// a later write on it throws and ends in error 255.
				out.write(this.mstrRemoteUpdate.getBytes());
				out.close();
			} catch (IOException excp)
			{
				debugOut(excp.getLocalizedMessage());
				CodeMeter.cmRelease(lHandle);
				this.ErrorCode = 255;
				this.LastErrorMessage = excp.getLocalizedMessage();
				debugOut(this.LastErrorMessage);
				return false;
			}
			// Only a return value of exactly 1 counts as success.
			if (1 != CodeMeter.cmSetRemoteUpdate(strRaUFile, lHandle))
			{
				result = false;
				this.ErrorCode = CodeMeter.cmGetLastErrorCode();
				this.LastErrorMessage = CodeMeter.cmGetLastErrorText();
				debugOut(CodeMeter.cmGetLastErrorText());
			}
		}
		// release session
		CodeMeter.cmRelease(lHandle);
		if (result)
			debugOut("Remote Update successfully imported.");
		return result;
	}

	/**
	 * tries to load the CmStick library from each of the given parent
	 * directories
	 */
	protected boolean loadLibraryFrom(File[] aParentDirs, String apBaseName, String aLibName)
	{
		try
		{
			debugOut("Found " + aParentDirs.length + " root directories.");

			// search the parent dirs
			for (int i = aParentDirs.length - 1; i >= 0; i--)
			{
				debugOut("Examining root '" + aParentDirs[i].getAbsolutePath() + "'");

				String pBaseDir = aParentDirs[i].getAbsolutePath();
				// look for a CM-Stick directory in the path:
				String pPath = pBaseDir + File.separator + "CM-Stick";

				File pTestDir = new File(pPath);
				debugOut("Looking for directory " + pTestDir.getAbsolutePath());
				if (false == pTestDir.isDirectory())
					continue;

				debugOut("CmStick found in " + pTestDir.getAbsolutePath());
				// CmStick found (search for CodeMeter):
				String pRootDir = aParentDirs[i].getAbsolutePath();
				String osName = System.getProperty("os.name");
				// check if on a Windows PC
				if (false == osName.startsWith("Windows"))
					pRootDir += File.separator;
				// build path to CmRuntime
				String pDir = pRootDir + "CodeMeter" + File.separator;
				pPath = pDir + "App" + File.separator;
				pPath += "CmRuntime" + File.separator;
				if (apBaseName != null)
					pPath += apBaseName + File.separator;

				// build file name
				pPath += aLibName;

				// try to load the module from that path.
				debugOut("loadLibrary...");
				// System.load needs an absolute path; failures are caught below as Throwable and
				// reported as false.
				System.load(pPath);
				debugOut("loadLibrary... succeeded!");
				return true;

			}
		} catch (Throwable e)
		{
			debugOut("Exception in CmStick search: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Searches all sub-directories for the CmStick library and loads it.
	 * 
	 * @param pInRootPath
	 *            to start the search (Example: D:/Temp) or null for all disks
	 * @param pBaseName
	 *            to use when searching (Example: html/java)
	 * @param pLibName
	 *            of the library to use (Example: WibuCm.dll)
	 */
	protected boolean loadLibraryFromStick(String pInRootPath, String pBaseName, String pLibName)
	{
		boolean fReturn = false;
		debugOut("loadLibraryFromStick with root=" + pInRootPath);
		try
		{
			File[] parentDirs = null;
			// With no root path, the file system roots are searched; otherwise the immediate
			// entries of that path serve as roots.
			if (null == pInRootPath)
				parentDirs = File.listRoots();
			else
			{
				String paRoots[] = new File(pInRootPath).list();
				if ((null != paRoots) && (0 != paRoots.length))
				{

					parentDirs = new File[paRoots.length];
					for (int i = 0; i < paRoots.length; i++)
						parentDirs[i] = new File(pInRootPath + File.separator + paRoots[i]);
				}
			}
			// parentDirs is null if the path is empty or unreadable; the resulting exception in
			// loadLibraryFrom is caught there and gives false.
			fReturn = loadLibraryFrom(parentDirs, pBaseName, pLibName);
		} catch (Throwable e)
		{
			e.printStackTrace();
			debugOut("Exception in CmStick search: " + e.getMessage());
		}
		return fReturn;
	}

	/**
	 * library loading, for overwrite
	 */
	protected void loadLibrary()
	{
	}

	/**
	 * reads all boxes
	 */
	private boolean readBoxes()
	{
		CodeMeter.CMACCESS sessionData = new CodeMeter.CMACCESS();
		long lHandle;
		int n, nbBoxes;

		// avoid old data
		boxList = null;
		boxNames = null;
		boxIndex = 0;
		// create local access
		sessionData.ctrl = 65792L;
		sessionData.productCode = 0;
		sessionData.firmCode = 0;
		lHandle = CodeMeter.cmAccess(0, sessionData);
		if (0 == lHandle)
		{
			// no such box, stop here
			this.ErrorCode = CodeMeter.cmGetLastErrorCode();
			logCmError("CmAccess");
			return false;
		}
		// get boxes info
		nbBoxes = CodeMeter.cmGetBoxes(lHandle, 0, null);
		if (0 == nbBoxes)
		{
			// no such box, stop here
			this.ErrorCode = CodeMeter.cmGetLastErrorCode();
			logCmError("CmGetBoxes");
			CodeMeter.cmRelease(lHandle);
			return false;
		}
		boxList = new CodeMeter.CMBOXINFO[nbBoxes];
		boxNames = new String[nbBoxes];
		nbBoxes = CodeMeter.cmGetBoxes(lHandle, 0, boxList);
		// The box count is taken from the second call, so the loop covers only the entries
		// actually filled.
		if (0 == nbBoxes)
		{
			// no such box, stop here
			this.ErrorCode = CodeMeter.cmGetLastErrorCode();
			logCmError("CmGetBoxes");
			CodeMeter.cmRelease(lHandle);
			return false;
		}
		CodeMeter.cmRelease(lHandle);
		// access each box to read its name
		sessionData.ctrl = 65792L;
		// loops on boxes
		for (n = 0; n < nbBoxes; n++)
		{
			// Each box is opened on its own to read its name from the firm item text.
			sessionData.cmBoxInfo = boxList[n];
			lHandle = CodeMeter.cmAccess(0, sessionData);
			if (0 == lHandle)
			{
				this.ErrorCode = CodeMeter.cmGetLastErrorCode();
				logCmError("CmAccess");
				// An early return here leaves boxList set, with names for boxes not yet reached
				// still null.
				return false;
			}
			// find box string
			CodeMeter.CMBOXENTRY boxEntry = new CodeMeter.CMBOXENTRY();
			if (false == CodeMeter.cmGetInfo(lHandle, 5L, boxEntry))
			{
				this.ErrorCode = CodeMeter.cmGetLastErrorCode();
				logCmError("CmGetInfo");
				return false;
			}
			boxNames[n] = new String(boxEntry.firmItemText);
			CodeMeter.cmRelease(lHandle);
		}
		// clean box info
		CodeMeter.cmRelease(lHandle);
		log(eLogInfo, Integer.toString(nbBoxes) + " CmStick(s) found.");
		return true;
	}

	/**
	 * logs a function call at debug level
	 * 
	 * @param traceString
	 */
	private void traceFunction(String traceString)
	{
		log(eLogDebug, traceString);
	}

	/**
	 * logs the last CodeMeter error for the given call
	 * 
	 * @param traceString
	 */
	private void logCmError(String traceString)
	{
		String err = CodeMeter.cmGetLastErrorText();
		// Falls back to the numeric ErrorCode when the runtime gives no text.
		if (null == err)
			err = Integer.toString(ErrorCode);
		log(eLogError, "Error calling '" + traceString + "': " + err);
	}

	/**
	 * prints a message if its level is within the current log level
	 * 
	 * @param level
	 * @param traceString
	 */
	private void log(int level, String traceString)
	{
		// Higher levels are more verbose; with the default eLogInfo, debug messages are dropped.
		if (level > LogLevel)
			return;
		System.out.print("[com.solvalor.cm.Trigger] ");
		switch (level)
		{
		case eLogError:
			System.out.print("Error: ");
			break;
		case eLogWarning:
			System.out.print("Warning: ");
			break;
		case eLogInfo:
			System.out.print("Info: ");
			break;
		case eLogDebug:
			System.out.print("Debug: ");
			break;
		}
		System.out.println(traceString);
	}

}
