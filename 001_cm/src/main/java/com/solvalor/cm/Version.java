/*
 * Holds a version number, build counter and release date, and formats them as text. toString joins
 * getVersion, getBuild and the date, which is formatted in the user's language. The counter
 * msCount both picks the release stage in getBuild and, from 501 to 525, adds a letter suffix in
 * getVersion.
 */
package com.solvalor.cm;

import java.security.AccessControlException;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Version {
	/**
	 * These defaults apply only to the no-argument constructor until set is called.
	 */
	protected int msMajorVersion = 3;
	protected int msMinorVersion = 0;
	protected int msBuild = 1;
	protected int msCount = 500;
	protected int msYear = 2006;
	protected int msMonth = 5;
	protected int msDay = 1;

	Version() { }
 
	Version( int nMajor, int nMinor, int nBuild, int nCount, int nYear, int nMonth, int nDay ) {
		set( nMajor, nMinor, nBuild, nCount, nYear, nMonth, nDay);
	}
 
	/**
	 * Stores the values as given without validation; the month is 1-based.
	 */
	public void set( int nMajor, int nMinor, int nBuild, int nCount, int nYear, int nMonth, int nDay ) {
		msMajorVersion = nMajor;
		msMinorVersion = nMinor;
		msBuild = nBuild;
		msCount = nCount;
		msYear = nYear;
		msMonth = nMonth;
		msDay = nDay;
	}

	/**
	 * For example major 3, minor 5, count 502 and build 7 give "3.05b Build 7 of " followed by the
	 * date.
	 */
	public String toString( ) {
		return getVersion() + getBuild() + " of " + getDate( msYear, msMonth, msDay );
	}

	public String getVersion( ) {
		String strMinorVersion;
		// Pads single-digit minors, so 5 becomes "05" while 12 stays "12".
		if (msMinorVersion < 10) {
			strMinorVersion = "0"+Integer.toString( msMinorVersion );
		} else {
			strMinorVersion =Integer.toString( msMinorVersion );
		}
		String strReturn = Integer.toString( msMajorVersion ) + "." + strMinorVersion;
		// Counts 501 to 525 map to suffixes 'a' to 'y', so 503 gives 'c'.
		if (msCount > 500 && msCount < 526) {
			strReturn += (char)('a'+(msCount - 501));
		}
		return strReturn;
	}

	public String getBuild( ) {
		String strReturn;
		// The hundreds digit selects the stage, so 205 gives " Beta 5". Counts in the 500s show
		// the build number instead. Other hundreds fall to the default, where 450 gives ".350".
		switch( msCount/100 ) {
                        case 1:
		                strReturn = " Alpha " + Integer.toString( msCount - 100 );
				break;
			case 2:
				strReturn = " Beta " + Integer.toString( msCount - 200 );
				break;
			case 3:
				strReturn = " Gamma " + Integer.toString( msCount - 300 );
				break;
			case 5:
				strReturn = " Build " + Integer.toString( msBuild );
				break;
			default:
				strReturn = "." + Integer.toString( msCount - 100 );
				break;
		}
		return strReturn;
	}

	public String getDate( ) {
		return getDate( msYear, msMonth, msDay );
	}

	public String getCopyRight( ) {
		return "Copyright (c) 2005-"+Integer.toString( msYear )+" by Acme Software. All rights reserved.";
	}

	/**
	 * Formats the date in the medium style of the "user.language" locale. If reading that property
	 * is denied, the JVM's default locale is used.
	 */
	private String getDate( int nYear, int nMonth, int nDay ) {
		DateFormat dfDate = null;
		Locale curLocale = null;
		try {
			curLocale = new Locale( System.getProperty("user.language"), "" );
			dfDate = DateFormat.getDateInstance( DateFormat.MEDIUM,
										curLocale );
		}
		catch (AccessControlException e) {
			dfDate = DateFormat.getDateInstance( DateFormat.MEDIUM );
		}
		// Calendar months are 0-based, so month 1 becomes 0.
		GregorianCalendar calDate = new GregorianCalendar( nYear, nMonth-1, nDay );
		dfDate.setCalendar( calDate );
		MessageFormat form = new MessageFormat( "" );
		if (null != curLocale) {
			form.setLocale(curLocale);
		}
		form.applyPattern("{0}");
		// A null format makes "{0}" insert the already formatted date string unchanged.
		Format[] formats = { null };
		form.setFormats( formats );
		Object[] vals = {dfDate.format( calDate.getTime() )};
		return form.format(vals);
	}
}
