/*
 * Holds one prescription record: a number, fill and partial counters kept as zero-padded strings,
 * the drug, price and quantity, and ids linking it to a patient row and a signature row.
 * FromCursor builds a default object from the cursor's current row, padding the numbers through
 * their setters and reformatting the amount to two decimals. Any exception during that read turns
 * the result into null. FullNum and FriendlyNum render the numbers either padded or with leading
 * zeros dropped. The Int helpers parse the padded strings and return 0 when parsing fails.
 */
package com.gartalin.rxpad.objects;

import android.database.Cursor;

import java.util.Calendar;
import java.util.Locale;

public class scriptObject {
	public long ID;
	/**
	 * The reference never changes, and FromCursor sets the time in place. Until then the field
	 * holds the creation time from Calendar.getInstance.
	 */
	public final Calendar Date;
	/**
	 * These are private so they change only through their setters, which pad Num to ten characters
	 * and the other two to two.
	 */
	private String Num, FillNum, PartialNum;
	public String SiteNum, Drug, Amount, Quantity, DaysSupply, DoctorName;
	public boolean IDRequired, IDQualRequired;
	public long Pat_ID, Sig_ID;
	
	public scriptObject() {
		ID = 0;
		Date = Calendar.getInstance();
		Num = "";
		FillNum = "";
		// "00" parses to 0, so FullNum leaves out the partial part until a nonzero value is set.
		PartialNum = "00";
		SiteNum = "";
		Drug = "";
		Amount = "";
		Quantity = "";
		DaysSupply = "";
		DoctorName = "";
		IDRequired = false;
		IDQualRequired = false;
		Pat_ID = 0;
		Sig_ID = 0;
	}
	// Constructor
	
	public String FullNum(boolean friendly) {
		// With Num "0000012345", FillNum "03" and PartialNum "01", friendly output is "12345
		// Fill 3   Part 1" and raw output is "0000012345.03.01". A partial of 0 drops the last
		// part in both forms.
		StringBuilder full = new StringBuilder();
		
		if (friendly) {
			full.append(FriendlyNum());
			full.append("   Fill " + FillNumInt());
			if (PartialNumInt() > 0)
				full.append("   Part " + PartialNumInt());
		} else {
			full.append(Num);
			full.append("." + FillNum);
			if (PartialNumInt() > 0)
				full.append("." + PartialNum);
		}
		
		return full.toString();
	}
	// FullNum
	
	public String Num(String newNum) {
		// Null or empty input returns null and keeps the old number. Shorter input is left-padded
		// with zeros to ten characters, so "12345" becomes "0000012345"; longer input is stored
		// unchanged and its characters are not checked.
		if (newNum == null || newNum.length() == 0) {
			return null;
		}
		
		while (newNum.length() < 10) {
			newNum = "0".concat(newNum);
		}
		Num = newNum;
		
		return Num;
	}
	// set
	
	public String Num() {
		return Num;
	}
	// get
	
	public String FriendlyNum() {
		// All leading zeros are stripped: "0000012345" gives "12345", and an all-zero or empty Num
		// gives "".
		String friendlyNum = Num;
		while (friendlyNum.startsWith("0")) {
			friendlyNum = friendlyNum.substring(1);
		}
		return friendlyNum;
	}
	
	/**
	 * This uses the same rule as Num(String) with a width of two: "3" becomes "03". Null or empty
	 * input keeps the old value and returns null.
	 */
	public String FillNum(String newFillNum) {
		if (newFillNum == null || newFillNum.length() == 0) {
			return null;
		}
		
		while (newFillNum.length() < 2) {
			newFillNum = "0".concat(newFillNum);
		}
		FillNum = newFillNum;
		return FillNum;
	}
	// set
	
	public String FillNum() {
		return FillNum;
	}
	// get
	
	public int FillNumInt() {
		// Integer.valueOf reads "03" as 3. An empty or non-numeric value falls to 0 through the
		// catch.
		int intValue;
		try {
			intValue = Integer.valueOf(FillNum);
		} catch (Exception e) {
			intValue = 0;
		}
		
		return intValue;
	}
	// FillNumInt
	
	public String PartialNum(String newPartialNum) {
		// This pads to two characters the same way FillNum(String) does.
		if (newPartialNum == null || newPartialNum.length() == 0) {
			return null;
		}
		
		while (newPartialNum.length() < 2) {
			newPartialNum = "0".concat(newPartialNum);
		}
		PartialNum = newPartialNum;
		return PartialNum;
	}
	// set
	
	public String PartialNum() {
		return PartialNum;
	}
	// get
	
	public int PartialNumInt() {
		int intValue;
		try {
			intValue = Integer.valueOf(PartialNum);
		} catch (Exception e) {
			intValue = 0;
		}
		
		return intValue;
	}
	// PartialNumInt
	
	public int QuantityInt() {
		// Quantity is free text, so any value that is not a whole number, such as "30.5", gives 0.
		int intValue;
		try {
			intValue = Integer.valueOf(Quantity);
		} catch (Exception e) {
			intValue = 0;
		}
		
		return intValue;
	}
	// QuantityInt
	
	public String FriendlyAmount() {
		// Amount is shown as stored, with "$ " in front: "12.50" gives "$ 12.50".
		return "$ " + Amount;
	}
	
	/**
	 * Only the ID and the two flags carry labels. Date, PartialNum, SiteNum and DoctorName are not
	 * included. String + writes a null field as "null".
	 */
	public String toString(String delimiter) {
		return Num + delimiter +
				FillNum + delimiter +
				Drug + delimiter +
				Amount + delimiter +
				Quantity + delimiter +
				DaysSupply + delimiter +
				"IDReq: " + String.valueOf(IDRequired) + delimiter +
				"ID: " + String.valueOf(ID) + delimiter +
				"IDQualReq: " + String.valueOf(IDQualRequired) + delimiter +
				String.valueOf(Pat_ID) + delimiter +
				String.valueOf(Sig_ID);
	}
	// toString
	
	public boolean isComplete() {
		// This follows the same contract as the patient's isComplete: it returns true or throws.
		// PartialNum is not checked.
		if (Num == null || Num.length() == 0) {
			throw new IllegalArgumentException("Script Number is empty or null");
		}
		if (FillNum == null || FillNum.length() == 0) {
			throw new IllegalArgumentException("Script Fill Number is empty or null");
		}
		return true;
	}
	// isComplete
	
	public static final scriptObject FromCursor(Cursor c) {
		// A closed cursor gives null. Otherwise the current row is read, and absent columns keep
		// their defaults.
		if (c.isClosed())
			return null;
		scriptObject script = new scriptObject();
		
		int x;
		// any failure while reading the cursor yields null instead of an exception
		try {
			x = c.getColumnIndex("_id");
			if (x > -1) script.ID = c.getLong(x);
			x = c.getColumnIndex("date");
			// The column is read as epoch milliseconds into the existing Calendar.
			if (x > -1) script.Date.setTimeInMillis(c.getLong(x));
			x = c.getColumnIndex("rxnum");
			if (x > -1) script.Num(c.getString(x));
			x = c.getColumnIndex("fillnum");
			if (x > -1) script.FillNum(c.getString(x));
			x = c.getColumnIndex("partialnum");
			if (x > -1) script.PartialNum(c.getString(x));
			x = c.getColumnIndex("drug");
			if (x > -1) script.Drug = c.getString(x);
			x = c.getColumnIndex("amount");
			if (x > -1) {
				// The text is parsed and written back with two decimals in Locale.US, so the
				// separator is always a period: "12.5" becomes "12.50". Null or non-numeric text
				// throws, and the catch then makes the whole result null.
				Float floatValue = Float.parseFloat(c.getString(x));
				if (floatValue == null)
					floatValue = 0F;
				script.Amount = String.format(Locale.US, "%1.2f", floatValue);
			}
			x = c.getColumnIndex("quantity");
			if (x > -1) script.Quantity = c.getString(x);
			x = c.getColumnIndex("dayssupply");
			if (x > -1) script.DaysSupply = c.getString(x);
			x = c.getColumnIndex("pickidreq");
			// Each flag is true only when its column holds exactly 1.
			if (x > -1) script.IDRequired = (c.getInt(x) == 1 ? true : false);
			x = c.getColumnIndex("pickidqualreq");
			if (x > -1) script.IDQualRequired = (c.getInt(x) == 1 ? true : false);
			x = c.getColumnIndex("pat_id");
			if (x > -1) script.Pat_ID = c.getLong(x);
			x = c.getColumnIndex("sig_id");
			if (x > -1) script.Sig_ID = c.getLong(x);
		}
		catch (Exception e) { e.printStackTrace(); script = null; }
		return script;
	}
	// FromCursor
}
