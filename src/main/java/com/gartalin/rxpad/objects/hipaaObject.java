/*
 * Holds one HIPAA signature: its row id, the patient it belongs to, its date and time strings and
 * its pen points. FromCursor fills the ids and strings from the cursor's current row, leaving
 * absent columns at their defaults and Points empty. AddPoint appends points, and
 * toString(separator) flattens the fields with the point count.
 */
package com.gartalin.rxpad.objects;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

//Structure To Hold a HIPAA Signature Object
public class hipaaObject
{
    public long ID = 0;
    public long Pat_ID = 0;

    public String Time = "";
    public String Date = "";

    public List<signaturePoint> Points = new ArrayList<signaturePoint>();

    //Add A Point Of Signature
    public void AddPoint(short loc_x, short loc_y, boolean first, boolean last)
    {
        signaturePoint temp = new signaturePoint();
        temp.x = loc_x;
        temp.y = loc_y;
        temp.isFirst = first;
        Points.add(temp);
    }

    /**
     * Joins patient id, date, time and point count, e.g. "," gives "7,D,T,3".
     */
    public String toString(String separator)
    {
        return String.valueOf(Pat_ID).concat(separator)
                .concat(Date).concat(separator)
                .concat(Time).concat(separator)
                .concat(String.valueOf(Points.size()));
    }

    //Make Object From Database Entry
    public final static hipaaObject FromCursor(Cursor cursor)
    {
        // A closed cursor yields null; otherwise only the current row is read.
        if(cursor.isClosed()) return null;
        hipaaObject ret = new hipaaObject();

        int index = -1;
        if ((index = cursor.getColumnIndex("_id")) > -1) ret.ID= cursor.getLong(index);
        if ((index = cursor.getColumnIndex("patkeyid")) > -1) ret.Pat_ID = cursor.getLong(index);

        if ((index = cursor.getColumnIndex("time")) > -1) ret.Time = cursor.getString(index);
        if ((index = cursor.getColumnIndex("date")) > -1) ret.Date = cursor.getString(index);

        return ret;
    }
}
