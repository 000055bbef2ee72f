/*
 * Wraps Trigger so that each of its public operations can also be called under a capitalised name.
 * Every wrapper passes its arguments through unchanged and returns the Trigger result, so state,
 * ordering rules and error reporting all come from Trigger. The wrappers add no checks of their
 * own.
 */
package com.solvalor.cm;

public class SignedTrigger extends Trigger {

	
	 private static final long serialVersionUID = 8394974819509082091L;

	    /**
	     * Only stores the proxy values; they reach the native layer when getPriceOffer runs
	     * initWebComm.
	     */
	    public boolean SetProxy(String strProxyHost, int nProxyPort, String strProxyExcludes)
        {
                return setProxy(strProxyHost, nProxyPort, strProxyExcludes);
        }

        /**
         * A true result does not mean an offer was received; read GetLastErrorCode afterwards to
         * learn whether the offer request itself failed.
         */
        public boolean GetPriceOffer()
        {
                return getPriceOffer();
        }

        /**
         * Succeeds only when Currency matches the currency held from the last offer or
         * SetPriceCurrency, with two nulls counting as a match.
         */
        public boolean SetPrice(double Price, String Currency )
        {
                return setPrice(Price, Currency);
        }

        public boolean SetCreditCardData(String cardNumber, String cardHolder, String cardSecurityCode, short cardExpiryMonth, short cardExpiryYear)
        {
                return setCreditCardData(cardNumber, cardHolder, cardSecurityCode, cardExpiryMonth, cardExpiryYear);
        }

        public boolean GetBoxUpdate()
        {
                return getBoxUpdate();
        }

        /**
         * Returns true whatever the native release reports.
         */
        public boolean ReleaseSession()
        {
                return releaseSession();
        }

        /**
         * Call before NextBox; on failure the current box mask and serial are reset to zero.
         */
        public boolean FirstBox()
        {
                return firstBox();
        }

        public boolean NextBox()
        {
                return nextBox();
        }

        /**
         * Returns true even when the restore fails, so check GetLastErrorCode for the outcome.
         */
        public boolean Restore(String strRestoreMACAddress, String strTicket)
        {
                return restore(strRestoreMACAddress, strTicket);
        }

        public int GetLastErrorCode()
        {
                return getLastErrorCode();
        }

        public String GetLastErrorMessage()
        {
                return getLastErrorMessage();
        }

        public boolean SetFirmCode(long FirmCode)
        {
                return setFirmCode(FirmCode);
        }

        public boolean SetAgentUrl(String AgentUrl)
        {
                return setAgentUrl(AgentUrl);
        }

        public boolean SetTraderUrl(String TraderUrl)
        {
                return setTraderUrl(TraderUrl);
        }

        public boolean SetPackageName(String strPackageName)
        {
                return setPackageName(strPackageName);
        }

        public String GetPackageName()
        {
                return getPackageName();
        }

        public boolean SetPriceCurrency(String strPriceCurrency)
        {
                return setPriceCurrency(strPriceCurrency);
        }

        public String GetPriceCurrency()
        {
                return getPriceCurrency();
        }

        public boolean SetBoxMask(int BoxMask)
        {
                return setBoxMask(BoxMask);
        }

        public int GetBoxMask()
        {
                return getBoxMask();
        }

        public boolean SetBoxSerial(long BoxSerial)
        {
                return setBoxSerial(BoxSerial);
        }

        public long GetBoxSerial()
        {
                return getBoxSerial();
        }

        public double GetPriceOfferValue()
        {
                return getPriceOfferValue();
        }

        /**
         * Returns false when the native library is not loaded, and also when the proxy came only
         * from the browser fallback.
         */
        public boolean SetAutoProxy(String strURL)
        {
                return setAutoProxy(strURL);
        }

        public boolean SetProxyAuthentication(String strUser, String strPassword)
        {
                return setProxyAuthentication(strUser, strPassword);
        }

}
