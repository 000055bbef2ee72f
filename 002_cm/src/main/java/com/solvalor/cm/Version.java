/*
 * Holds a version number, a build counter and a release date, and turns them into display text.
 * getVersion renders the major and minor numbers with an optional letter suffix, getBuild picks a
 * stage label from the counter, and toString joins both with a localized date from the private
 * getDate. Both constructors fill the fields through set, so the string methods read whatever set
 * last stored.
 */
package com.solvalor.cm;

import java.security.AccessControlException;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Class to interpret the version.
 */
public class Version
{
    protected int msMajorVersion = 4; 
    protected int msMinorVersion = 10; 
    protected int msBuild = 26;
    /**
     * Counter that encodes the release stage and the letter suffix: its hundreds digit picks the
     * label in getBuild, and values 501 to 525 add a letter in getVersion.
     */
    protected int msCount = 500;

    protected int msYear = 2009;
    /**
     * Month is 1-based here; getDate subtracts one before building the calendar.
     */
    protected int msMonth = 7;
    protected int msDay = 2;
    
    Version() {
    	set(msMajorVersion, msMinorVersion,
    			msBuild, msCount,
    			msYear, msMonth, msDay);
    }
    
    Version(int Major, int Minor,
    		int Build, int Count,
    		int Year, int Month, int Day ) {
    	set(Major, Minor,
    			Build, Count,
    			Year, Month, Day);
    }


    
    public void set(
    		int Major, int Minor,
    		int Build, int Count,
    		int Year, int Month, int Day )
    {
    	 msMajorVersion = Major;
    	 msMinorVersion = Minor;
    	 msBuild = Build;
    	 msCount = Count;
    	 
        msYear = Year;
        msMonth = Month;
        msDay = Day;
    }
   
    
    public String toString()
    {
    	return getVersion() + getBuild() + " of " + getDate(msYear, msMonth, msDay);
    }
    
    public String getVersion()
    {
    	String siSmallMinor;
    	// Pads the minor number to two digits, so major 4 with minor 5 gives "4.05", while minor
    	// 10 gives "4.10".
    	if( msMinorVersion < 10 )
    	{
    		siSmallMinor = new StringBuffer()
    			.append("0")
    			.append( Integer.toString( msMinorVersion ))
    			.toString();
    	}
    	else
    	{
    		siSmallMinor = Integer.toString( msMinorVersion );
    	}
    	String siVersion = new StringBuffer()
    		.append( Integer.toString( msMajorVersion ))
    		.append(".")
    		.append( siSmallMinor )
    		.toString();
    	if( msCount > 500 && msCount < 526 )
        {
        	// Maps counts 501 to 525 onto the letters a to y, e.g. count 503 gives 'c' and so
        	// "4.10c".
        	char cVersion = (char)('a' + ( msCount - 500 - 1 ));
        	siVersion = new StringBuffer()
        		.append( siVersion )
        		.append( cVersion )
        		.toString();
        }    	
    	return siVersion;
    }
    
    public String getBuild()
    {
        String siBuild;
        // The hundreds digit of the count selects the label; stages 1 to 3 show the count minus
        // that stage's base, e.g. count 205 gives " Beta 5", while stage 5 shows msBuild instead,
        // e.g. " Build 26".
        switch( msCount / 100 )
        {
            case 1:
            	siBuild = new StringBuffer()
            		.append(" Alpha ")
            		.append( Integer.toString( msCount - 100 ))
            		.toString();
                break;
            case 2:
            	siBuild = new StringBuffer()
            		.append(" Beta ")
            		.append( Integer.toString( msCount - 200 ))
                	.toString();
                break;
            case 3:
            	siBuild = new StringBuffer()
            		.append(" Gamma ")
            		.append( Integer.toString( msCount - 300 ))
            		.toString();
                break;
            case 5:
            	siBuild = new StringBuffer()
            		.append(" Build ")
            		.append( Integer.toString( msBuild ))
            		.toString();
                break;
            // Any other hundreds digit, including 0 and 4, shows the count minus 100 after a dot,
            // e.g. 450 gives ".350".
            default:
            	siBuild = new StringBuffer()
            		.append(".")        		
            		.append( Integer.toString( msCount - 100 ))
            		.toString();
                break;
        }
        return siBuild;
    }
    
    public String getDate()
    {
    	return getDate(msYear, msMonth, msDay);
    }

    public String getCopyRight()
    {
    	String siCopyRight = new StringBuffer()
    		.append("Copyright (c) 2005-")
    		.append( Integer.toString( msYear ))
    		.append(" by WIBU-SYSTEMS AG. All rights reserved.")
    		.toString();
    	return siCopyRight;
    }
    
    private String getDate(int Year, int Month, int Day)
    {
        DateFormat dateFormatter;
        Locale aloc = null; // dummy declaration to own the variable outside of the try block.
        try
        {
            // Builds a language-only locale from the user.language property; if reading the
            // property is denied, the default locale is used and aloc stays null.
            aloc = new Locale( System.getProperty("user.language"), "" );
            dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM,aloc);
        }
        catch (AccessControlException ace)
		{
			// user doesn't have permission for getProperty. Using the default locale.
			dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
        GregorianCalendar calendar = new GregorianCalendar(Year, Month-1, Day);
        dateFormatter.setCalendar(calendar);
        // Passing the preformatted date as argument {0} with a null format returns that string
        // unchanged, so the result is the medium-style date text.
        MessageFormat formatter =  new MessageFormat("");
        if (null != aloc)
            formatter.setLocale(aloc);

        formatter.applyPattern("{0}");
        formatter.setFormats(new Format[]{null});

        Object[] testArgs = {null};
        testArgs[0] = dateFormatter.format(calendar.getTime());

        return formatter.format(testArgs);
    }

}
