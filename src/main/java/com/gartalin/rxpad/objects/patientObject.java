/*
 * Holds one patient record loaded from a database cursor: name, address, contact details, a record
 * number and a few flags and ids. FromCursor fills a default object column by column and routes
 * both phone numbers through setters that keep only digits. NicePhone, NiceCellPhone and
 * NiceAddress then build display text from those stored values, and toString(delimiter) joins most
 * fields into one line. LastName and FirstName split Name at its first comma, or at its first
 * space when there is no comma. isComplete reports a missing name or record number by throwing.
 */
package com.gartalin.rxpad.objects;

import android.database.Cursor;

public class patientObject {
	public long ID;
	public String Name, PatRecNum, LTCFCode;
	public String Address, Address2, City, State, Zip, Email;
	/**
	 * These are private so they change only through Phone(String) and CellPhone(String), which
	 * store digits alone; the Nice formatters pick their layout from that digit count.
	 */
	private String Phone, CellPhone;
	public boolean HipaaRequired;
	public long HSIG_ID;
	
	/**
	 * Every String field starts as "" and every id as 0, so a fresh object can be split, formatted
	 * or joined before any column is loaded.
	 */
	public patientObject() {
		ID = 0;
		Name = "";
		Address = "";
		Address2 = "";
		City = "";
		State = "";
		Zip = "";
		Phone = "";
		CellPhone = "";
		Email = "";
		PatRecNum = "";
		HipaaRequired = false;
		LTCFCode = "";
		HSIG_ID = 0;
	}
	// Constructor
	
	public String LastName() {
		// Examples: "Doe, Ann" has a comma at 3 and gives "Doe"; "Ann Doe" has no comma, so the
		// first space at 3 gives "Ann"; "Doe" has neither, so the whole name is returned.
		int end = Name.indexOf(",");
		if (end == -1)
			end = Name.indexOf(" ");
		if (end == -1)
			end = Name.length();
		
		return Name.substring(0, end);
	}
	
	public String FirstName() {
		// The first name is the word after the comma, or without a comma after the first space,
		// as LastName splits the name: "Doe, Ann Marie" and "DOE,ANN" give "Ann" and "ANN", and
		// a single word gives "".
		int start = Name.indexOf(",");
		if (start == -1)
			start = Name.indexOf(" ");
		if (start == -1)
			return "";
		// Skipping the separator and trimming lets "Doe,   Ann" still give "Ann".
		String rest = Name.substring(start + 1).trim();
		int end = rest.indexOf(" ");
		// After the trim, -1 means only one word remains, and it is returned whole.
		if (end < 1)
			end = rest.length();
		
		return rest.substring(0, end);
	}
	
	/**
	 * The stored value is cleared first, so null or empty input leaves an empty number. Only the
	 * characters 0 to 9 are kept: "(555) 123-4567" is stored as "5551234567". The stored digits
	 * are also returned.
	 */
	public String Phone(String newPhone) {
		Phone = new String();
		if (newPhone == null || newPhone.length() == 0)
			return Phone;
		for (char c : newPhone.toCharArray()) {
			boolean isDigit = false;
			isDigit |= (c == '0' || c == '1' || c == '2');
			isDigit |= (c == '3' || c == '4' || c == '5');
			isDigit |= (c == '6' || c == '7' || c == '8');
			isDigit |= (c == '9');
			if (isDigit)
				Phone = Phone.concat(String.valueOf(c));
		}
		return Phone;
	}
	
	public String Phone() {
		return Phone;
	}
	
	/**
	 * The layout is chosen by digit count: 7 digits give "123-4567", 10 give "(555) 123-4567" and
	 * 11 give "1 (555) 123-4567". Any other length is returned as the bare digits, and an empty
	 * number gives "".
	 */
	public String NicePhone() {
		String niceString = new String();
		if (Phone == null || Phone.length() <= 0) {
			return niceString;
		} else {
			switch(Phone.length()) {
			case 7:
				niceString = Phone.substring(0, 3).concat("-").concat(Phone.substring(3));
				break;
			case 10:
				niceString = "(".concat(Phone.substring(0, 3)).concat(") ").concat(Phone.substring(3, 6)).concat("-").concat(Phone.substring(6));
				break;
			case 11:
				niceString = Phone.substring(0, 1).concat(" (").concat(Phone.substring(1, 4)).concat(") ").concat(Phone.substring(4, 7)).concat("-").concat(Phone.substring(7));
				break;
			default:
				niceString = Phone();
				break;
			}
		}
		return niceString;
	}
	
	/**
	 * This follows the same rules as Phone(String): it clears the stored value, keeps only the
	 * digits 0 to 9 and returns the result.
	 */
	public String CellPhone(String newPhone) {
		CellPhone = new String();
		if (newPhone == null || newPhone.length() == 0)
			return CellPhone;
		for (char c : newPhone.toCharArray()) {
			boolean isDigit = false;
			isDigit |= (c == '0' || c == '1' || c == '2');
			isDigit |= (c == '3' || c == '4' || c == '5');
			isDigit |= (c == '6' || c == '7' || c == '8');
			isDigit |= (c == '9');
			if (isDigit)
				CellPhone = CellPhone.concat(String.valueOf(c));
		}
		return CellPhone;
	}
	
	public String CellPhone() {
		return CellPhone;
	}
	
	/**
	 * The cell number uses the same 7-, 10- and 11-digit layouts as NicePhone. Other lengths come
	 * back as bare digits.
	 */
	public String NiceCellPhone() {
		String niceString = new String();
		if (CellPhone == null || CellPhone.length() <= 0) {
			return niceString;
		} else {
			switch(CellPhone.length()) {
			case 7:
				niceString = CellPhone.substring(0, 3).concat("-").concat(CellPhone.substring(3));
				break;
			case 10:
				niceString = "(".concat(CellPhone.substring(0, 3)).concat(") ").concat(CellPhone.substring(3, 6)).concat("-").concat(CellPhone.substring(6));
				break;
			case 11:
				niceString = CellPhone.substring(0, 1).concat(" (").concat(CellPhone.substring(1, 4)).concat(") ").concat(CellPhone.substring(4, 7)).concat("-").concat(CellPhone.substring(7));
				break;
			default:
				niceString = CellPhone();
				break;
			}
		}
		return niceString;
	}
	
	/**
	 * Each part has its trailing spaces removed, but leading spaces stay, and empty parts are
	 * skipped. Address and Address2 each end with a newline, and the last line is city, ", state",
	 * " zip". Example: "12 Main St  ", "", "Springfield", "IL", "62701" gives "12 Main
	 * St\nSpringfield, IL 62701".
	 */
	public String NiceAddress() {
		String niceString = new String();
		if (Address != null && Address.length() > 0) {
			String address = Address;
			// This removes one trailing space per pass. A value made only of spaces ends up empty
			// and is left out.
			while (address.length() > 0 && address.substring(address.length() - 1).equals(" ")) {
				if (address.length() == 1) {
					address = "";
				} else {
					address = address.substring(0, address.length() - 1);
				}
			}
			if (address.length() > 0)
				niceString = niceString + address + "\n";
		}
		if (Address2 != null && Address2.length() > 0) {
			String address2 = Address2;
			while (address2.length() > 0 && address2.substring(address2.length() - 1).equals(" ")) {
				if (address2.length() == 1) {
					address2 = "";
				} else {
					address2 = address2.substring(0, address2.length() - 1);
				}
			}
			if (address2.length() > 0)
				niceString = niceString + address2 + "\n";
		}
		if (City != null && City.length() > 0) {
			String city = City;
			while (city.length() > 0 && city.substring(city.length() - 1).equals(" ")) {
				if (city.length() == 1) {
					city = "";
				} else {
					city = city.substring(0, city.length() - 1);
				}
			}
			if (city.length() > 0)
				niceString = niceString + city;
		}
		if (State != null && State.length() > 0) {
			String state = State;
			while (state.length() > 0 && state.substring(state.length() - 1).equals(" ")) {
				if (state.length() == 1) {
					state = "";
				} else {
					state = state.substring(0, state.length() - 1);
				}
			}
			if (state.length() > 0)
				niceString = niceString + ", " + state;
		}
		if (Zip != null && Zip.length() > 0) {
			String zip = Zip;
			while (zip.length() > 0 && zip.substring(zip.length() - 1).equals(" ")) {
				if (zip.length() == 1) {
					zip = "";
				} else {
					zip = zip.substring(0, zip.length() - 1);
				}
			}
			if (zip.length() > 0)
				niceString = niceString + " " + zip;
		}
		return niceString;
	}
	
	/**
	 * The fields are joined in a fixed order, and ID and CellPhone are not included. Phone is
	 * written as its stored digits. String.concat throws on a null argument, so the delimiter and
	 * every String field joined here must be non-null.
	 */
	public String toString(String delimiter) {
		return Name.concat(delimiter).
				concat(Address).concat(delimiter).
				concat(Address2).concat(delimiter).
				concat(City).concat(delimiter).
				concat(State).concat(delimiter).
				concat(Zip).concat(delimiter).
				concat(Phone()).concat(delimiter).
				concat(Email).concat(delimiter).
				concat(PatRecNum).concat(delimiter).
				concat(String.valueOf(HipaaRequired)).concat(delimiter).
				concat(String.valueOf(LTCFCode)).concat(delimiter).
				concat(String.valueOf(HSIG_ID));
	}
	
	/**
	 * This either returns true or throws an IllegalArgumentException naming the first gap; it
	 * never returns false. The name is checked before the record number.
	 */
	public boolean isComplete() {
		if (Name == null || Name.length() == 0) {
			throw new IllegalArgumentException("Patient name is empty or null");
		}
		if (PatRecNum == null || PatRecNum.length() == 0) {
			throw new IllegalArgumentException("Patient record number is empty or null"); 
		}
		return true;
	}
	// isComplete
	
	public static final patientObject FromCursor(Cursor c) {
		// A closed cursor gives null. Otherwise the current row is read without moving the cursor.
		// getColumnIndex returns -1 for an absent column, which leaves the constructor default in
		// place.
		if (c.isClosed())
			return null;
		
		patientObject pat = new patientObject();
		
		int x;
		x = c.getColumnIndex("_id");
		if (x > -1) pat.ID = c.getLong(x);
		x = c.getColumnIndex("patname");
		if (x > -1) pat.Name = c.getString(x);
		x = c.getColumnIndex("address");
		if (x > -1) pat.Address = c.getString(x);
		x = c.getColumnIndex("address2");
		if (x > -1) pat.Address2 = c.getString(x);
		x = c.getColumnIndex("city");
		if (x > -1) pat.City = c.getString(x);
		x = c.getColumnIndex("state");
		if (x > -1) pat.State = c.getString(x);
		x = c.getColumnIndex("zip");
		if (x > -1) pat.Zip = c.getString(x);
		x = c.getColumnIndex("phone");
		// Both phone columns go through their setters, so only digits are stored; a null column
		// value clears the number.
		if (x > -1) pat.Phone(c.getString(x));
		x = c.getColumnIndex("cellphone");
		if (x > -1) pat.CellPhone(c.getString(x));
		x = c.getColumnIndex("email");
		if (x > -1) pat.Email = c.getString(x);
		x = c.getColumnIndex("patrecnum");
		if (x > -1) pat.PatRecNum = c.getString(x);
		x = c.getColumnIndex("hipaa");
		// Only an integer value of exactly 1 counts as true; 0, 2 or an absent column give false.
		if (x > -1) 
			pat.HipaaRequired = (c.getInt(x) == 1 ? true : false);
		else 
			pat.HipaaRequired = false;
		x = c.getColumnIndex("ltcf_code");
		if (x > -1) pat.LTCFCode = c.getString(x);
		x = c.getColumnIndex("hsig_id");
		if (x > -1)
			pat.HSIG_ID = c.getLong(x);
		else
			pat.HSIG_ID = 0;
		return pat;
	}
	// FromCursor
}
