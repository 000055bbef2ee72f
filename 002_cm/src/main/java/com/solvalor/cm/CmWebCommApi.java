package com.solvalor.cm;

/**
 * Class for CmWebComm native access
 */
public class CmWebCommApi {

/**
 * Read the last error code of CmWebComm external API
 */
public static native int LastErrorCode();

/**
 * Read the last error text of CmWebComm external API
 */
public static native int LastErrorText(
    StringBuffer text);

/**
 * Set proxy settings
 */
public static native boolean SetProxy(
    java.lang.String host,
    int port,
    java.lang.String excludes);


/**
 * Set the timeout in millisecond 
 */
public static native boolean SetConnectionTimeOut(
    long timeout);


/**
 * Set authentication parameters for settings with proxy authentication
 */
public static native boolean SetProxyAuthentication(
    java.lang.String userid,
    java.lang.String passwd);


/**
 * Select first box of the web context
 */
public static native boolean FirstBox();

/**
 * Select next box of the web context
 */
public static native boolean NextBox();

/**
 * Read the current box mask of the web context
 */
public static native int CurrentBoxMask();

/**
 * Read the current box serial number of the web context
 */
public static native long CurrentBoxSerial();

/**
 * Select a certain CodeMeter box of the web context specified by mask
 * and serial number
 */
public static native boolean SelectBox(
    int mask,
    long serial);

/**
 * Get price offer from firm code, package name/id and currency of a
 * certain box, an extended web wizard, an optional web trader URL and
 * optional proxy address.
 */
public static native int GetPriceOffer(
    long firm, 
    java.lang.String packageName, 
    java.lang.String currency, 
    java.lang.String traderUrl, 
    java.lang.String wizUrl,
    java.lang.String proxy);

/**
 * Get box update content of a temporary context for remote update or
 * activate a time limited box update of a physical box.
 */
public static native int GetBoxUpdate(
    double price, 
    java.lang.String proxy);

/**
 * Release the session of the whole context
 */
public static native int ReleaseSession();

/**
 * Provide credit card data of current price offer
 */
public static native int SetCreditCardData(
    java.lang.String CCNo,
    java.lang.String holder,
    java.lang.String mail,
    short month,
    short year);

/**
 * Set transaction ID of current price offer
 */
public static native int SetTransactionId(
    java.lang.String transaction);

/**
 * Read currency of current price offer
 */
public static native void GetCurrency(
    StringBuffer curr);

/**
 * Read package name of current price offer
 */
public static native void GetPackageName(
    StringBuffer pack);

/**
 * Read price of current price offer
 */
public static native double GetPrice();

/**
 * Read backup content of a remote backup context back into a temporary
 * context
 */
public static native boolean Restore(
    java.lang.String backup,
    java.lang.String transaction);


/**
 * Read current proxy settings and authentication parameters
 */
public static native int GetProxyInformation(
    StringBuffer server,
    StringBuffer userid,
    StringBuffer passwd,
    StringBuffer excludes);


/**
 * Read version of CmWebComm library
 */
public static native int GetVersion(
    Version info);


}
