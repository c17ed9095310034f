/*
 * Loads the content server's system date format and time zone once, at class initialization, by
 * running the LOAD_USER_LOCALIZATION service through LWFacade. It keeps them in static fields that
 * every method shares. df formats timestamps, sdf parses date strings, and tz supplies the zone
 * for the current-time stamp. getRelativeDate is separate: it turns the distance between a date
 * and now into a coarse phrase such as "3 weeks".
 */
package com.torletec.utils.stellent;

import com.torletec.utils.Log;

import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;

import intradoc.common.IdcDateFormat;
import intradoc.common.IdcTimeZone;
import intradoc.common.LocaleResources;
import intradoc.common.ParseStringException;
import intradoc.data.DataBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

public class DateFormatter {

		static String LOCALISATION_SERVICE = "LOAD_USER_LOCALIZATION";
	
		static String systemFormat, systemTimeZone;
		static SimpleDateFormat sdf;
		static IdcDateFormat df;
		static IdcTimeZone tz;

		static {
		
			LWFacade f = new LWFacade();
			LWDataBinder b = new LWDataBinder();
			
			try {
				
				b.putLocal("IdcService", LOCALISATION_SERVICE);
				b.putLocal("IsJava", "1");
				LWDataBinder r = f.executeService(b);

				systemFormat = r.get("SystemDateFormat");
				systemTimeZone = r.get("SystemTimeZone");
	            // Drops a leading "IDF:" tag so only the pattern itself reaches IdcDateFormat.
	            if (systemFormat.startsWith("IDF:"))
	            	systemFormat = systemFormat.substring(4);
				System.out.println("systemFormat:" + systemFormat + "    systemTimeZone:" + systemTimeZone);
				
	            TimeZone timeZ = TimeZone.getTimeZone(systemTimeZone);
	            
	            df = new IdcDateFormat();
	            df.initWithDefaultTimezone(systemFormat, timeZ);
	            // sdf mirrors df's pattern in the same zone; BinderUtils parses binder dates with
	            // it.
	            sdf = new SimpleDateFormat(df.toSimplePattern());
	            sdf.setTimeZone(timeZ);

	            LWResultSet timezones = r.getResultSet("SystemTimeZones");
	            timezones.first();
	            // Every row is scanned. tz takes the zone of the row whose lcTimeZone equals the
	            // system zone, with the last such row winning, and stays null if no row matches.
	            while (timezones.isRowPresent()) {
	                Properties props = timezones.getCurrentRowProps();
	                if(props.get("lcTimeZone").equals(systemTimeZone))
	                	tz = LocaleResources.parseTimeZone(props);
	                timezones.next();
	            }

			} catch (Throwable e) {
				e.printStackTrace();
	            Log.error("Unable to initialise date/time handling (" + e.getMessage() + ")" , e);
			} 
		
		}

		public static void main(String[] args) throws Exception {


			System.out.println(getTimeStamp());
	        
			String x = getTimeStamp("MM/dd/yyyy {H:mm:ss [zzz]}!tAmerica/New_York", new Date());
			
			System.out.println(x);
			
			// Test relative dates
			GregorianCalendar cal = new GregorianCalendar();
			// For 750 days back, getRelativeDate computes 750/365 = 2 and prints "2 years".
			cal.add(GregorianCalendar.DAY_OF_YEAR, -750);
			Date d1 = cal.getTime();
			
			String fd = getRelativeDate(d1);
			
			System.out.println("Difference: " + fd);
			
			System.out.println(getTimeStamp());
	        
		}

		

        /**
         * @return the system date format
         */
        public static String getSystemDateFormat() {
        	return systemFormat;
        }

        
        /**
         * @return the system date format object
         */
        public static IdcDateFormat getIdcDateFormat() {
            return df;
        }

        public static SimpleDateFormat getSystemSimpleDateFormat() {
        	return sdf;
        }

        
        public static void setInputDateFormatToSystem(DataBinder b) {
        	b.putLocal("blDateFormat", systemFormat);
        }


        public static void setInputAndOutputDateFormatToSystem(DataBinder b) {
            b.putLocal("UserDateFormat", systemFormat);
            // Removing blDateFormat leaves UserDateFormat as the only format set here, for both
            // input and output.
            b.removeLocal("blDateFormat");
        }


        /**
         * @return the current date/time in system format
         */
        public static String getTimeStamp() {
        	// Only this overload passes tz; getTimeStamp(Date) calls df without a zone argument.
        	return df.format(new Date(), tz);
        }
        
        /**
         * @param d
         * @return d in system format
         */
        public static String getTimeStamp(Date d) {
        	return df.format(d);
        }

        
        /**
         * @param d
         * @return d in passed-in format
         */
        public static String getTimeStamp(String format, Date d) throws ParseStringException {
        	IdcDateFormat ldf = new IdcDateFormat();
        	// A fresh IdcDateFormat per call leaves the shared df untouched; a bad pattern throws
        	// ParseStringException from init.
        	ldf.init(format);
        	return ldf.format(d);
        }

        
	    /** 
	     * Returns a human-readable string representation of the elapsed time between date and now.
	     * @param date start or end time of interval
	     * @return human readable string representation
	     */
	    public static String getRelativeDate(Date date) {
	    	
	    	Date now = new Date();
	    	
	    	long delta = now.getTime() - date.getTime();
	    	// Takes the absolute difference, so future and past dates read alike.
	    	if (delta<0)
	    		delta = -delta;
	    	// Delta is now in milliseconds
	        delta = delta/1000;  // Number of seconds.
	        // Integer division truncates at each step: 119 seconds gives 1 minute, and 59 seconds
	        // gives 0.
	        delta = delta/60;
	    
	        // Delta is now in minutes
	        if (delta < 60) {
	            return(getIntervalString(delta, "minute"));
	        }
	        delta = delta/60;

	        // Delta is now in hours
	        if (delta < 24) {
	            return(getIntervalString(delta, "hour"));
	        }
	        delta = delta/24;
	        
	        // Delta is now in days
	        if (delta < 7) {
	            return(getIntervalString(delta, "day"));
	        }
	        
	        // 7 to 29 days become weeks, e.g. 20/7 = 2 weeks.
	        if (delta < 30) {
	            return(getIntervalString(delta/7, "week"));
	        }

	        if (delta < 365) {
	            // 30 to 364 days become months of 30 days, so 364 days gives 12 months.
	            return(getIntervalString(delta/30, "month"));
	        }

	        return(getIntervalString(delta/365, "year"));

	    }


	    
		private static String getIntervalString(long amount, String unit) {
			
		    int i = (int) amount;
		    
		    // Zero reaches here only as minutes, since each later unit is entered at a value of at
		    // least one.
		    if(i == 0 && unit.equals("minute")) {return("less than a minute");}
		    
		    // Only 1 is singular; every other count gets a plural s.
		    if (i==1) {
		        return(i + " " + unit);
		    }
		    else {
		        return(i + " " + unit + "s");
		    }
		
		}
		
}
