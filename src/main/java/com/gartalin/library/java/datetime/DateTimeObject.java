package com.gartalin.library.java.datetime;

import java.util.Calendar;

/**
 * Date and time wrapper around a Calendar.
 */
public class DateTimeObject
{
    private Calendar date;

    /**
     * Set up with the current date and time
     */
    public DateTimeObject()
    {
    	date = Calendar.getInstance();
    }
    
    /**
     * Set up per date
     */
    public DateTimeObject(Calendar calendar)
    {
    	date = calendar;
    }
    
    public boolean isBefore(DateTimeObject d)
    {
    	return this.date.compareTo(d.date) < 0;
    }

    public boolean isAfter(DateTimeObject d)
    {
    	return this.date.compareTo(d.date) > 0;
    }
    
    public void setCalendar(Calendar c)
    {
    	// Validate the Calendar
    	if(c == null)
        {
        	throw new IllegalArgumentException("Date is null!");
        }

    	date = c;
    }

    /**
     * Sets the Date using a MMDDYYCC String Format
     * @param dateInfo - string date to convert into date time.
     */
    public void setSTRDATE(String dateInfo)
    {
        if (dateInfo == null || dateInfo.trim().length() < 8) {
		    date = null;
        }
        else
        {
        	if(date == null)
        		date = Calendar.getInstance();

             //Build month, day, and year.
            int month   = Integer.valueOf(dateInfo.substring(0, 2));
            int day     = Integer.valueOf(dateInfo.substring(2, 4));
            int year    = Integer.valueOf(dateInfo.substring(4, 6));
            int century = Integer.valueOf(dateInfo.substring(6, 8));

            year += (century * 100);

             //Stuff the info into date.
            date.set(year, month - 1, day);

        }
    }
    
    /**
     * Sets the Date using a CCYYMMDD String Format
     * @param dateInfo - string date to convert into date time.
     */
    public void setSTRDATE3(String dateInfo)
    {
        if (dateInfo == null || dateInfo.trim().length() < 8) {
		    date = null;
        }
        else
        {
        	if(date == null)
        		date = Calendar.getInstance();

             //Build month, day, and year.
            int year    = Integer.valueOf(dateInfo.substring(0, 4));
            int month   = Integer.valueOf(dateInfo.substring(4, 6));
            int day     = Integer.valueOf(dateInfo.substring(6));

             //Stuff the info into date.
            date.set(year, month - 1, day);

        }
    }

    /**
     * Sets the hour of day and the minute
     * @param hour - hour of day (0-23)
     * @param min - minute
     */
    public void setTime(int hour, int min)
    {
    	date.set(Calendar.HOUR_OF_DAY, hour);
    	date.set(Calendar.MINUTE, min);
    }
    
    /**
     * Set the date and time
     * @param dateTimeInfo - string date and time, in CCYYMMDDHHMM format
     */
    public void setSTRDATE3andTIME(String dateTimeInfo)
    {
        if (dateTimeInfo == null || dateTimeInfo.trim().length() < 12) {
		    throw new IllegalArgumentException("Date & Time is not long enough or is null");
        }
        else
        {
            try {
                int hour = Integer.valueOf(dateTimeInfo.substring(8, 10));
                int min = Integer.valueOf(dateTimeInfo.substring(10, 12));

                setSTRDATE3(dateTimeInfo.substring(0,8));
                setTime(hour, min);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Date & Time is invalid");
            }
        }
    }
     
    public String getMonth()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            String CalString = String.valueOf(date.get(Calendar.MONTH) + 1);

            if(CalString.length() == 1)
            {
                return "0" + CalString;
            }
            else
            {
                return CalString;
            }
        }
    }

     //Returns the day.
    public String getDay()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            String CalString = String.valueOf(date.get(Calendar.DAY_OF_MONTH));

            if(CalString.length() == 1)
            {
                return "0" + CalString;
            }
            else
            {
                return CalString;
            }
        }
    }

     //Returns the year.
    public String getYear()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            // Return the last two digits of the year
            return String.valueOf(date.get(Calendar.YEAR)).substring(2,4);
        }
    }

     //Returns the year 2 char century
    public String getCentury()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            // Return the Year - Get first Two Characters
            return String.valueOf(date.get(Calendar.YEAR)).substring(0,2);
        }
    }

 
    public String getTime(){
    	if (date == null) {
			return "";
		}else{
			return getHour() + getMin();
		}
    }
    
    public String getHour()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            String CalString = String.valueOf(date.get(Calendar.HOUR_OF_DAY));

            if(CalString.length() == 1)
            {
                return "0" + CalString;
            }
            else
            {
                return CalString;
            }
        }
    }

    // 12 hour time format
    public String get12Hour()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            return String.valueOf(date.get(Calendar.HOUR) == 0 ? 12 : date.get(Calendar.HOUR));
        }
    }

    // Specify AM/PM
    public String getAMPM()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            // 0 = AM
            // 1 = PM
            int am_pm = date.get(Calendar.AM_PM);
    
            if (am_pm == Calendar.AM) {
            	return "am";
            }
            else
            {
            	return "pm";
            }
        }
    }

    // minutes
    public String getMin()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
            String CalString = String.valueOf(date.get(Calendar.MINUTE));

            if(CalString.length() == 1)
            {
                return "0" + CalString;
            }
            else
            {
                return CalString;
            }
        }
    }

     //Returns the second.
    public String getSecond()
    {
        // Make sure date is initialized
        if (date == null)
        {
            return "";
        }
        else
        {
        	String CalString = String.valueOf(date.get(Calendar.SECOND));

            if(CalString.length() == 1)
            {
                return "0" + CalString;
            }
            else
            {
                return CalString;
            }
        }
    }

     //Creates the return string in a MM/DD/YY format
    public String getSDATE2()
    {
        if (date == null)
        {
            return "";
        }
        else
        {
    		return getMonth() + "/" + getDay() + "/" + getYear();
        }
    }

     //Creates the return string in a CCYYMMDD format
    public String getSDATE3()
    {
        if (date == null)
        {
            return "";
        }
        else
        {
    		return getCentury() + getYear() + getMonth() + getDay();
        }
    }

     //Creates the return string in a MMDDYYCC format
    public String getSDATE4()
    {
        if (date == null)
        {
            return "";
        }
        else
        {
    		return getMonth() + getDay() + getYear() + getCentury();
        }
    }

     //Creates the return string in a MM/DD/CCYY format
    public String getSDATE6()
    {
        if (date == null)
        {
            return "";
        }
        else
        {
    		return getMonth() + "/" + getDay() + "/" + getCentury() + getYear();
        }
    }

    public int getWKDAY()
    {
    	if (date == null)
    	{
            return 0;
    	}
    	else
        {
    		return date.get(Calendar.DAY_OF_WEEK);
        }
    }

    public String getWEEKDAY()
    {
        if (date == null)
        {
            return "";
        }
        else
        {
        	switch(getWKDAY())
        	{
        		case Calendar.SUNDAY:
        			return "Sun";
        		case Calendar.MONDAY:
        			return "Mon";
	    		case Calendar.TUESDAY:
	    			return "Tue";
    			case Calendar.WEDNESDAY:
	    			return "Wed";
				case Calendar.THURSDAY:	
	    			return "Thu";
    			case Calendar.FRIDAY:
	    			return "Fri";
				case Calendar.SATURDAY:
					return "Sat";
        	}
        	
        	return "Sun";
        }
    }

     //Creates the return string in a double argument CC YY MM DD format
    public double getFFJDATE()
    {
        if (date == null)
        {
            return 0;
        }
        else
        {
            return Double.parseDouble(getSDATE3());
        }
    }

    public String getSDATE3withTIME()
    {
        return getSDATE3() + getHour() + getMin(); 
    }

    public Calendar getCalendar()
    {
    	return date;
    }
    /**
    * Overrides the toString() Method to return a value.
    * @return operator string - String of date
    */
    @Override
    public String toString()
    {
        return getSDATE6() + " " + get12Hour() + ":" + getMin() + " " + getAMPM();
 
    }
}
