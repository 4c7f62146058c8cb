package com.gartalin.rxpad.objects;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure to hold a delivery (prescription pickup) signature: who picked the scripts up, their
 * ID, their relation to the patient, whether counseling was given, and the signature points.
 * Every string field starts as an empty string; the points start as an empty list and are kept in
 * the signature file, not in the database row.
 */
public class signatureObject
{
	/**
	 * Labels of the relation spinner. The code stored in RelationToPat and sent to the server is
	 * the RELATION_CODES entry at the same position (see FSHPALRelation).
	 */
	public static final String[] RELATIONS = {
		"Patient", "Spouse", "Parent", "Child", "Other Family", "Caregiver", "Friend", "Other"
	};
	private static final String[] RELATION_CODES = {
		"PT", "SP", "PR", "CH", "FM", "CG", "FR", "OT"
	};

	/**
	 * Counseling choices. Index 0, 1 and 2 are sent to the server as N, R and Y, and shown as
	 * "Counseling was X.".
	 */
	public static final String[] COUNSEL = { "Not Given", "Refused", "Given" };

	/**
	 * ID types of the pickup ID. Types 0, 2, 3 and 5 take an issuer from IDISSUER 0-2, types 1
	 * and 4 one from IDISSUER 3 on (delivery.java). The last entry is the default.
	 */
	public static final String[] IDTYPE = {
		"Driver's License", "Unique System ID", "State ID", "Military ID", "Other ID", "Passport", "None"
	};
	/**
	 * The 2-character code sent for each IDTYPE entry (see FSHPALIDType); "None" has no code.
	 */
	private static final String[] IDTYPE_CODES = { "06", "03", "02", "01", "99", "05", "  " };

	/**
	 * Issuers of the pickup ID. Entries 0-2 are government issuers, the rest are not. The last
	 * entry is the default.
	 */
	public static final String[] IDISSUER = {
		"State", "U.S. Government", "Foreign Government", "Pharmacy", "Other", "None"
	};

	public long ID;
	public String PickupId;
	public String PickupName;
	/**
	 * The 2-character relation code made by FSHPALRelation; FriendlyRelation gives its label.
	 */
	public String RelationToPat;
	/**
	 * MMDDCCYY, as dateObject.FSHPALDate makes it.
	 */
	public String Date;
	/**
	 * HHMM, as dateObject.FSHPALTime makes it.
	 */
	public String Time;
	/**
	 * Index into COUNSEL.
	 */
	public int Counseling;
	/**
	 * Index into IDTYPE; defaults to the last entry.
	 */
	public int IDType;
	/**
	 * Index into IDISSUER; defaults to the last entry.
	 */
	public int IDIssuer;
	public List<signaturePoint> Points;

	public signatureObject()
	{
		ID = 0;
		PickupId = "";
		PickupName = "";
		RelationToPat = "";
		Date = "";
		Time = "";
		Counseling = 0;
		IDType = IDTYPE.length - 1;
		IDIssuer = IDISSUER.length - 1;
		Points = new ArrayList<signaturePoint>();
	}
	// Constructor

	/**
	 * The relation code for a position of the RELATIONS spinner, e.g. 0 gives "PT". A position
	 * outside RELATIONS gives "".
	 */
	public static String FSHPALRelation(int spinnerPos)
	{
		if (spinnerPos < 0 || spinnerPos >= RELATION_CODES.length)
			return "";
		return RELATION_CODES[spinnerPos];
	}

	/**
	 * The RELATIONS label of a relation code, e.g. "PT" gives "Patient". Null gives "", and a code
	 * that is not known is given back as it is.
	 */
	public static String FriendlyRelation(String code)
	{
		if (code == null)
			return "";
		String trimmed = code.trim();
		for (int i = 0; i < RELATION_CODES.length; i++)
		{
			if (RELATION_CODES[i].equalsIgnoreCase(trimmed))
				return RELATIONS[i];
		}
		return code;
	}

	/**
	 * The pickup ID as the 20-character field of the R packet: trimmed, padded with spaces or cut
	 * to 20 characters. A null ID gives 20 spaces.
	 */
	public String FSHPALID()
	{
		String id = (PickupId == null) ? "" : PickupId.trim();
		return (id + "                    ").substring(0, 20);
	}

	/**
	 * The 2-character code of IDType for the R packet. Never null: two spaces when there is no
	 * pickup ID, the type is "None" or IDType is out of range.
	 */
	public String FSHPALIDType()
	{
		if (PickupId == null || PickupId.trim().length() == 0)
			return "  ";
		if (IDType < 0 || IDType >= IDTYPE_CODES.length)
			return "  ";
		return IDTYPE_CODES[IDType];
	}

	/**
	 * Never returns false. A missing date or time (not null columns of the signature table) or a
	 * null point list (its point count is a not null column) throws IllegalArgumentException
	 * instead, as patientObject and scriptObject do.
	 */
	public boolean isComplete()
	{
		if (Date == null || Date.length() == 0)
		{
			throw new IllegalArgumentException("Signature date is empty or null");
		}
		if (Time == null || Time.length() == 0)
		{
			throw new IllegalArgumentException("Signature time is empty or null");
		}
		if (Points == null)
		{
			throw new IllegalArgumentException("Signature points are null");
		}
		return true;
	}
	// isComplete

	//Make Object From Database Entry
	public final static signatureObject FromCursor(Cursor cursor)
	{
		// A closed cursor gives null rather than an object.
		if (cursor.isClosed()) return null;
		signatureObject ret = new signatureObject();

		int index = -1;
		// A column missing from the cursor (the plain table has no id_type or id_issuer) leaves
		// its field at the constructor default, and so does a NULL text. Only the current row is
		// read; the cursor is not moved.
		if ((index = cursor.getColumnIndex("_id")) > -1) ret.ID = cursor.getLong(index);
		if ((index = cursor.getColumnIndex("pickupid")) > -1 && !cursor.isNull(index)) ret.PickupId = cursor.getString(index);
		if ((index = cursor.getColumnIndex("pickupname")) > -1 && !cursor.isNull(index)) ret.PickupName = cursor.getString(index);
		if ((index = cursor.getColumnIndex("counceling")) > -1) ret.Counseling = cursor.getInt(index);
		if ((index = cursor.getColumnIndex("reltopat")) > -1 && !cursor.isNull(index)) ret.RelationToPat = cursor.getString(index);
		if ((index = cursor.getColumnIndex("date")) > -1 && !cursor.isNull(index)) ret.Date = cursor.getString(index);
		if ((index = cursor.getColumnIndex("time")) > -1 && !cursor.isNull(index)) ret.Time = cursor.getString(index);
		if ((index = cursor.getColumnIndex("id_type")) > -1 && !cursor.isNull(index)) ret.IDType = cursor.getInt(index);
		if ((index = cursor.getColumnIndex("id_issuer")) > -1 && !cursor.isNull(index)) ret.IDIssuer = cursor.getInt(index);

		// Points are not read from the cursor, so the list is empty here.
		return ret;
	}
}
