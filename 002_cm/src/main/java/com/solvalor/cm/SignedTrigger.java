/*
 * Exposes the operations inherited from Trigger under capitalized names. Each method passes its
 * arguments unchanged to the inherited method of matching lower-case name and returns that result
 * as is. No state is kept here: every value lives in the parent class, so a Set call here has the
 * same effect as calling the parent's setter directly, and any call order the parent needs applies
 * unchanged.
 */
package com.solvalor.cm;

/**
 * Small utility class to call the CodeMeter Web remote context to CodeMeter Runtime
*/
public class SignedTrigger extends Trigger {

  /**
   * Fixed serialization identifier; if instances are serialized, changing it makes previously
   * written forms unreadable by this class.
   */
  private static final long serialVersionUID = 8394974819509082091L;


  public boolean SetProxy(String host,int port,String excludes) {
    return setProxy(host,port,excludes);
  }

  public boolean GetPriceOffer() {
    return getPriceOffer();
  }

  public boolean SetPrice(double p,String s) {
    return setPrice(p,s);
  }

  public boolean SetCreditCardData(
    String num,
    String holder,
    String email,
    short month,
    short year) {
    return setCreditCardData(num,holder,email,month,year);
  }

  public boolean GetBoxUpdate() {
    return getBoxUpdate();
  }

  public boolean ReleaseSession() {
    return releaseSession();
  }

  public boolean FirstBox() {
    return firstBox();
  }

  public boolean NextBox() {
    return nextBox();
  }

  public boolean Restore(String file,String trans) {
    return restore(file,trans);
  }

  /**
   * The boolean methods here add no error handling of their own, so a false result is explained
   * only by what this and GetLastErrorMessage pass back from the parent.
   */
  public int GetLastErrorCode() {
    return getLastErrorCode();
  }

  public String GetLastErrorMessage() {
    return getLastErrorMessage();
  }

  public boolean SetFirmCode(long firmCode) {
    return setFirmCode(firmCode);
  }

  public boolean SetAgentUrl(String agent) {
    return setAgentUrl(agent);
  }

  public boolean SetTraderUrl(String trader) {
    return setTraderUrl(trader);
  }

  public boolean SetPackageName(String pack) {
    return setPackageName(pack);
  }

  public String GetPackageName() {
    return getPackageName();
  }

  public boolean SetPriceCurrency(String currency) {
    return setPriceCurrency(currency);
  }

  public String GetPriceCurrency() {
    return getPriceCurrency();
  }

  public boolean SetBoxMask(int boxMask) {
    return setBoxMask(boxMask);
  }

  public int GetBoxMask() {
    return getBoxMask();
  }

  public boolean SetBoxSerial(long boxSerial) {
    return setBoxSerial(boxSerial);
  }

  public long GetBoxSerial() {
    return getBoxSerial();
  }

  public double GetPriceOfferValue() {
    return getPriceOfferValue();
  }

  public boolean SetAutoProxy(String url) {
    return setAutoProxy(url);
  }

  public boolean SetProxyAuthentication(String user,String passwd) {
    return setProxyAuthentication(user,passwd);
  }

  public boolean CreateRemoteContext() {
    return createRemoteContext();
  }

  public boolean ImportRemoteUpdate() {
    return importRemoteUpdate();
  }

}
