/*
 * Wraps a Calendar and formats its fields as zero-padded strings, and turns stored date and time
 * strings back into readable text. FSHPALDate and FSHPALTime build the eight-digit MMDDYYYY and
 * four-digit HHMM strings that the static NiceDate and NiceTime parse.
 */
package com.gartalin.rxpad.objects;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class dateObject {
    private final Calendar date;
    private final Time time;

    public dateObject() {
	// Current moment in the device's default time zone.
	date = Calendar.getInstance(TimeZone.getDefault());
	time = new Time();
    }

    public dateObject(Calendar date) {
	// Keeps the given Calendar itself, so later changes to it show in every formatter.
	this.date = date;
	time = new Time();
	time.set(this.date.getTimeInMillis());
    }

    public String Month() {
	// Calendar.MONTH counts from 0, hence the +1; single digits get a leading zero, so March gives
	// 03.
	String month = String.valueOf(date.get(Calendar.MONTH) +1);
	if (month.length() == 1)
	    month = "0" + month;
	return month;
    }

    public String Day() {
	String day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
	if (day.length() == 1)
	    day = "0" + day;
	return day;
    }

    public String Year() {
	String year = String.valueOf(date.get(Calendar.YEAR));
	// Last two digits of a four-digit year; Century returns the first two.
	return year.substring(2, 4);
    }

    public String Century() {
	String year = String.valueOf(date.get(Calendar.YEAR));
	return year.substring(0, 2);
    }

    public String Hour() {
	String hour = String.valueOf(date.get(Calendar.HOUR_OF_DAY));
	if (hour.length() == 1)
	    hour = "0" + hour;
	return hour;
    }

    public String Min() {
	String min = String.valueOf(date.get(Calendar.MINUTE));
	if (min.length() == 1)
	    min = "0" + min;
	return min;
    }


    public String FSHPALDate() {
   	return (Month() + Day() + Century() + Year());
       }
   
    public String FSHPALTime() {
   	return (Hour() + Min());
       }
    
    public static String NiceDate(String date){
	String month = new String();
	// The first two characters pick the month. A value of 0 or anything from 13 up gives ???, and
	// non-digits throw NumberFormatException.
	switch (Integer.valueOf(date.substring(0, 2))){
	case (1):
	    month = "Jan";
	    break;
	case (2):
	    month = "Feb";
	    break;
	case (3):
	    month = "Mar";
	    break;
	case (4):
	    month = "Apr";
	    break;
	case (5):
	    month = "May";
	    break;
	case (6):
	    month = "Jun";
	    break;
	case (7):
	    month = "Jul";
	    break;
	case (8):
	    month = "Aug";
	    break;
	case (9):
	    month = "Sep";
	    break;
	case (10):
	    month = "Oct";
	    break;
	case (11):
	    month = "Nov";
	    break;
	case (12):
	    month = "Dec";
	    break;
	default:
	    month = "???";
	}
	// Integer.valueOf strips the day's leading zero, and the rest of the string follows the comma,
	// so input starting 0307 gives Mar 7 followed by the year part.
	return month + " " + Integer.valueOf(date.substring(2, 4)) +", " +  date.substring(4);
    }

       public static String NiceTime(String time){
   	int hour = Integer.valueOf(time.substring(0, 2));
   	String am = "am";
   	// Hours 12 to 23 become pm, minus 12. For example, 1430 gives 2:30 pm and 0905 gives 9:05 am,
   	// with the minutes copied as written.
   	if (hour > 11){
   	    hour -= 12;
   	    am = "pm";
   	}
   	// 12-hour clock: hour 0 (noon or midnight) shows as 12
   	if (hour == 0){
   	    hour = 12;
   	}
   	return String.valueOf(hour) + ":" + time.substring(2) + " " + am;
       }
}
