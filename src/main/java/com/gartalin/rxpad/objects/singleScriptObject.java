package com.gartalin.rxpad.objects;

import android.database.Cursor;
import android.util.Log;

import com.gartalin.rxpad.constants;
import com.gartalin.rxpad.diagnostics.diagnostics;

/**
 * Abstracted scriptObject that also has the patientObject attached.
 *
 */
public class singleScriptObject
	{
	public scriptObject Script = new scriptObject();
	public patientObject Patient = new patientObject();

	/**
	 * Gets the complete string of data for debugging.
	 * 
	 * @param delim Delimiter
	 * @return String of data
	 */
	public String ToString (String delim)
		{
		// The Script and Patient strings are joined by a newline; delim only separates fields
		// within each object.
		return Script.toString(delim) + "\n" + Patient.toString(delim);
		}
	
	/**
	 * Get the data in a nicer format for human reading purposes.
	 * 
	 * @param delim Delimiter
	 * @return String of data
	 */
	public String ToNiceString (String delim)
		{
		// The Rx number always leads. The name and phone are appended only when present, and the
		// phone is shown in NicePhone form.
		String ret = Script.Num();
		if (Patient != null)
			{
			if (Patient.Name != null)
				ret += delim + Patient.Name;
			if (Patient.Phone() != null)
				ret += delim + Patient.NicePhone();
			}
		return ret;
		}
	
	/**
	 * Fills in the class fields based on the passed in cursor.
	 * 
	 * @param cursor Cursor containing valid Patient/Script data
	 */
	public void fromCursor (Cursor cursor)
		{
		// Both objects are rebuilt from the same cursor row, replacing the previous Script and
		// Patient.
		Script = scriptObject.FromCursor(cursor);
		Patient = patientObject.FromCursor(cursor);
		}
	
	/**
	 * Sets up everything for a single Script/Patient using the
	 * Rx Pad Pickup 1.00 Server
	 */
	public static final singleScriptObject fromTcp_1_00 (String TCPPiece)
		{
		Log.d("FSI-Debug", "Getting Script from version 1.00");
		String position = new String();
		singleScriptObject PS = new singleScriptObject();
		
		try
			{
			// The last field read is charAt(168), so a 1.00 record needs at least 169 chars. A
			// shorter record returns null. A failure after this check still returns the partly
			// filled object.
			if (TCPPiece.length() < constants.FPACKET.NEED_1_00)
				return null;

			// position names the field being parsed, so the catch can report where the record
			// broke.
			position = "patrecnum";
			PS.Patient.PatRecNum = TCPPiece.substring(0, 8);			// PatRecNum
			position = "num";
			PS.Script.Num(TCPPiece.substring(8, 16));					// Num
			position = "fillnum";
			PS.Script.FillNum(TCPPiece.substring(16, 18));				// FillNum
			position = "drug";
			PS.Script.Drug = CleanThis(TCPPiece.substring(18, 36));		// Drug
			position = "amount";
			// The amount is six digits plus two implied decimals, e.g. "000012" + "." + "50" gives
			// "000012.50".
			PS.Script.Amount = TCPPiece.substring(36, 42) + "." + TCPPiece.substring(42, 44);
			// If both amount parts are blank, the result "      .  " trims to "." and becomes
			// "0.00".
			if (PS.Script.Amount.trim().length() == 1)
				PS.Script.Amount = "0.00";
			position = "Days Supply";
			// A 1.00 record carries no days supply or quantity, so both are set empty rather than
			// left at their defaults.
			PS.Script.DaysSupply = "";
			position = "Quantity";
			PS.Script.Quantity = "";
			position = "name";
			PS.Patient.Name = CleanThis(TCPPiece.substring(44, 70));		// Name
			position = "address";
			PS.Patient.Address = CleanThis(TCPPiece.substring(70, 96));		// Address
			position = "address 2";
			PS.Patient.Address2 = CleanThis(TCPPiece.substring(96, 122));	// Address2
			position = "city";
			PS.Patient.City = CleanThis(TCPPiece.substring(122, 138));		// City
			position = "state";
			PS.Patient.State = CleanThis(TCPPiece.substring(138, 140));		// State
			position = "zip";
			PS.Patient.Zip = CleanThis(TCPPiece.substring(140, 150));		// Zip
			position = "phone";
			PS.Patient.Phone(CleanThis(TCPPiece.substring(150, 162)));		// Phone
			position = "ltcfcode";
			PS.Patient.LTCFCode = CleanThis(TCPPiece.substring(162, 168));	// LTCF Code
			
			position = "hipaapuid";
			// One flag char drives three settings: 'b' sets all three, 'B' sets HIPAA and ID, 'P'
			// sets ID only, 'H' sets HIPAA only, and 'p' sets ID qualifier only. Any other char
			// leaves all three false.
			char sPickupID = TCPPiece.charAt(168);
			if (sPickupID == 'p' || sPickupID == 'b')
				PS.Script.IDQualRequired = true;
			if (sPickupID == 'H' || sPickupID == 'B' || sPickupID == 'b')
				PS.Patient.HipaaRequired = true;
			if (sPickupID == 'P' || sPickupID == 'B' || sPickupID == 'b')
				PS.Script.IDRequired = true;
			}
		catch (Exception ex)
			{
			Log.e("FSI-Debug", "Error position: "+position);
			ex.printStackTrace();
			diagnostics.DispException(null, "singleScriptClass.fromTcp", ex.toString(), position, ex);
			}
			
		return PS;
		}

	/**
	 * Sets up everything for a single Script/Patient using the
	 * Rx Pad Pickup 1.03 Server
	 */
	public static final singleScriptObject fromTcp_1_03 (String TCPPiece)
		{
		Log.d("FSI-Debug", "Getting Script from version 1.03");
		String position = new String();
		singleScriptObject PS = new singleScriptObject();
		
		try
			{
			// The last field read is charAt(353), so a 1.03 record needs at least 354 chars.
			if (TCPPiece.length() < constants.FPACKET.NEED_1_03)
				return null;

			position = "patrecnum";
			// From here on, substr takes (start, length) rather than (start, end) as in the 1.00
			// parser.
			PS.Patient.PatRecNum = substr(TCPPiece, 0, 8);		// PatRecNum
			position = "site num";
			PS.Script.SiteNum = substr(TCPPiece, 8, 4);			// SiteNum
			position = "Rx Num";
			PS.Script.Num(substr(TCPPiece, 12, 8));				// Num
			position = "fillnum";
			PS.Script.FillNum(substr(TCPPiece, 20, 2));			// FillNum
			position = "partialNum";
			PS.Script.PartialNum(substr(TCPPiece, 22, 2));		// PartialNum

			position = "drug";
			// Drug is built from name, strength and form, e.g. "AMOXICILLIN", "500MG", "CAP" gives
			// "AMOXICILLIN 500MG CAP". Strength and form are used only when a name is present.
			String sDrug = CleanThis(substr(TCPPiece, 24, 40)).trim();
			String sStrength = CleanThis(substr(TCPPiece, 64, 15)).trim();
			String sForm = CleanThis(substr(TCPPiece, 79, 5)).trim();
			StringBuilder sbdrug = new StringBuilder();
			if (!sDrug.isEmpty())
				{
				sbdrug.append(sDrug);
				if (!sStrength.isEmpty())
					sbdrug.append(" ").append(sStrength);
				if (!sForm.isEmpty())
					sbdrug.append(" ").append(sForm);
				}
			PS.Script.Drug = sbdrug.toString().trim();			// Drug
			position = "Quantity";
			PS.Script.Quantity = CleanThis(substr(TCPPiece, 84, 4));		// Quantity
			position = "Days Supply";
			PS.Script.DaysSupply = CleanThis(substr(TCPPiece, 88, 3));      // Day Supply
			position = "amount";
			// Unlike 1.00, a blank amount is kept as is and is not replaced by "0.00".
			PS.Script.Amount = substr(TCPPiece, 91, 6) + "." + substr(TCPPiece, 97, 2);

			position = "name";
			PS.Patient.Name = CleanThis(substr(TCPPiece, 99, 40));			// Name
			position = "address";
			PS.Patient.Address = CleanThis(substr(TCPPiece, 139, 40));		// Address
			position = "address 2";
			PS.Patient.Address2 = CleanThis(substr(TCPPiece, 179, 40));		// Address2
			position = "city";
			PS.Patient.City = CleanThis(substr(TCPPiece, 219, 40));			// City
			position = "state";
			PS.Patient.State = CleanThis(substr(TCPPiece, 259, 2));			// State
			position = "zip";
			PS.Patient.Zip = CleanThis(substr(TCPPiece, 261, 10));			// Zip
			position = "phone";
			PS.Patient.Phone(CleanThis(substr(TCPPiece, 271, 12)));			// Phone
			position = "cellPhone";
			PS.Patient.CellPhone(CleanThis(substr(TCPPiece, 283, 12)));		// CellPhone
			position = "ltcfcode";
			PS.Patient.LTCFCode = CleanThis(substr(TCPPiece, 295, 6));		// LTCF Code
			position = "email";
			PS.Patient.Email = CleanThis(substr(TCPPiece, 301, 50));		// Email
			
			position = "PickupID";
			// Each flag is true only for an uppercase 'Y'.
			PS.Script.IDRequired = TCPPiece.charAt(351) == 'Y';
			position = "PickupIDQual";
			PS.Script.IDQualRequired = TCPPiece.charAt(352) == 'Y';
			position = "HIPAA";
			PS.Patient.HipaaRequired = TCPPiece.charAt(353) == 'Y';
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			diagnostics.DispException(null, "singleScriptClass.fromTcp", ex.toString(), position, ex);
			}
			
		return PS;
		}

	/**
	 * Sets up everything for a single Script/Patient using the
	 * Rx Pad Pickup 1.04 Server
	 */
	public static final singleScriptObject fromTcp_1_04 (String TCPPiece)
		{
		Log.d("FSI-Debug", "Getting Script from version 1.04");
		String position = new String();
		singleScriptObject PS = new singleScriptObject();
		
		try
			{
			// This is the 1.03 layout with Num widened from 8 to 10 chars. Every later offset
			// shifts by 2, and the minimum length becomes 356.
			if (TCPPiece.length() < constants.FPACKET.NEED_1_04)
				return null;

			position = "patrecnum";
			PS.Patient.PatRecNum = substr(TCPPiece, 0, 8);		// PatRecNum
			position = "site num";
			PS.Script.SiteNum = substr(TCPPiece, 8, 4);			// SiteNum
			position = "Rx Num";
			PS.Script.Num(substr(TCPPiece, 12, 10));				// Num
			position = "fillnum";
			PS.Script.FillNum(substr(TCPPiece, 22, 2));			// FillNum
			position = "partialNum";
			PS.Script.PartialNum(substr(TCPPiece, 24, 2));		// PartialNum

			position = "drug";
			String sDrug = CleanThis(substr(TCPPiece, 26, 40)).trim();
			String sStrength = CleanThis(substr(TCPPiece, 66, 15)).trim();
			String sForm = CleanThis(substr(TCPPiece, 81, 5)).trim();
			StringBuilder sbdrug = new StringBuilder();
			if (!sDrug.isEmpty())
				{
				sbdrug.append(sDrug);
				if (!sStrength.isEmpty())
					sbdrug.append(" ").append(sStrength);
				if (!sForm.isEmpty())
					sbdrug.append(" ").append(sForm);
				}
			PS.Script.Drug = sbdrug.toString().trim();			// Drug
			position = "Quantity";
			PS.Script.Quantity = CleanThis(substr(TCPPiece, 86, 4));		// Quantity
			position = "Days Supply";
			PS.Script.DaysSupply = CleanThis(substr(TCPPiece, 90, 3));      // Day Supply
			position = "amount";
			PS.Script.Amount = substr(TCPPiece, 93, 6) + "." + substr(TCPPiece, 99, 2);

			position = "name";
			PS.Patient.Name = CleanThis(substr(TCPPiece, 101, 40));			// Name
			position = "address";
			PS.Patient.Address = CleanThis(substr(TCPPiece, 141, 40));		// Address
			position = "address 2";
			PS.Patient.Address2 = CleanThis(substr(TCPPiece, 181, 40));		// Address2
			position = "city";
			PS.Patient.City = CleanThis(substr(TCPPiece, 221, 40));			// City
			position = "state";
			PS.Patient.State = CleanThis(substr(TCPPiece, 261, 2));			// State
			position = "zip";
			PS.Patient.Zip = CleanThis(substr(TCPPiece, 263, 10));			// Zip
			position = "phone";
			PS.Patient.Phone(CleanThis(substr(TCPPiece, 273, 12)));			// Phone
			position = "cellPhone";
			PS.Patient.CellPhone(CleanThis(substr(TCPPiece, 285, 12)));		// CellPhone
			position = "ltcfcode";
			PS.Patient.LTCFCode = CleanThis(substr(TCPPiece, 297, 6));		// LTCF Code
			position = "email";
			PS.Patient.Email = CleanThis(substr(TCPPiece, 303, 50));		// Email
			
			position = "PickupID";
			PS.Script.IDRequired = TCPPiece.charAt(353) == 'Y';
			position = "PickupIDQual";
			PS.Script.IDQualRequired = TCPPiece.charAt(354) == 'Y';
			position = "HIPAA";
			PS.Patient.HipaaRequired = TCPPiece.charAt(355) == 'Y';
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			diagnostics.DispException(null, "singleScriptClass.fromTcp", ex.toString(), position, ex);
			}
			
		return PS;
		}

	/**
	 * Strips all extra spaces from the end of a string.
	 * 
	 * @param data String to be cleaned
	 * @return Cleaned up string
	 */
	private static String CleanThis (String data)
		{
		// Only trailing spaces are removed. Leading spaces and other whitespace stay.
		while (data.endsWith(" "))
			data = data.substring(0, data.length() - 1);
		return data;
		}

	/**
	 * Custom substring method that uses a given length instead
	 * of an end position.
	 * 
	 * @param data String to take the substring of
	 * @param start Starting position
	 * @param len Length to include
	 * @return Substring of the given data
	 */
	private static String substr (String data, int start, int len)
		{
		// If start + len runs past the end, substring throws, and the calling parser's catch
		// handles it.
		return data.substring(start, start + len);
		}
	}
