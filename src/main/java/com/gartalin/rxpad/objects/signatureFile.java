/*
 * Stores a signature, or a hipaa capture, as a text file in the app's private files directory,
 * named from a prefix, a row id and ".txt". writeSig writes one "x,y,isFirst" line per point, and
 * readSig parses those lines back into signaturePoint objects. write stores plain text under the
 * same name. Exists and Delete resolve that name under getFilesDir, which is where openFileOutput
 * places the file.
 */
package com.gartalin.rxpad.objects;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class signatureFile {
	private final String fileName;
	private Context ctx;
	private static final String DELIM = ",";
	
	public static final String FILE_EXTENSION = ".txt";
	public static final String SIG_FILE = "sig";
	public static final String HIPAA_FILE = "hipaa";
	
	/**
	 * Row id 42 gives "sig42.txt", or "hipaa42.txt" when isHipaa is true. The same row and kind
	 * always map to the same file.
	 */
	public signatureFile(Context ctx, long rowId, boolean isHipaa) {
		this.ctx = ctx;
		if (isHipaa) {
			fileName = HIPAA_FILE + String.valueOf(rowId) + FILE_EXTENSION;
		} else {
			fileName = SIG_FILE + String.valueOf(rowId) + FILE_EXTENSION;
		}
	}
	// Constructor
	
	public String FileName() {
		return fileName;
	}
	// FileName
	
	public void write(String text) throws Exception {
		// MODE_PRIVATE replaces any earlier contents. The text is encoded with the platform
		// default charset.
		FileOutputStream outStream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
		outStream.write(text.getBytes());
		outStream.close();
	}
	// write
	
	public boolean writeSig(List<signaturePoint> points) throws Exception {
		// The file is overwritten, with one line per point such as "10,20,true". An empty list
		// leaves an empty file. The method returns true or throws.
		FileOutputStream outStream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
		for (signaturePoint sp : points) {
			outStream.write(String.valueOf(sp.x).getBytes());
			outStream.write(DELIM.getBytes());
			outStream.write(String.valueOf(sp.y).getBytes());
			outStream.write(DELIM.getBytes());
			outStream.write(String.valueOf(sp.isFirst).getBytes());
			outStream.write('\n');
		}
		outStream.close();
		return true;
	}
	// writeSig
	
	public List<signaturePoint> readSig() throws Exception {
		List<signaturePoint> points = new ArrayList<signaturePoint>();
		// A missing file gives null, while an existing empty file gives an empty list.
		if (!Exists()) {
			return null;
		}
		
		DataInputStream inStream = new DataInputStream(ctx.openFileInput(fileName));
		String text;
		try {
			// Each line is split on commas and needs at least three fields. Integer.valueOf throws
			// on text that is not an integer, and Boolean.valueOf gives true only for "true",
			// ignoring case.
			while((text = inStream.readLine()) != null) {
				signaturePoint sp = new signaturePoint();
				String values[] = text.split(DELIM);
				sp.x = Integer.valueOf(values[0]);
				sp.y = Integer.valueOf(values[1]);
				sp.isFirst = Boolean.valueOf(values[2]);
				points.add(sp);
			}
		} finally {
			// The finally block closes the stream even when a line fails to parse.
			inStream.close();
		}
		
		return points;
	}
	// readSig
	
	public boolean Exists() {
		File f = new File(ctx.getFilesDir(), fileName);
		return f.exists();
	}
	// Exists
	
	public boolean Delete() {
		// When there is no file this returns true; it returns false only when deleteFile fails.
		boolean success = true;
		if (Exists()) {
			success = ctx.deleteFile(fileName);
		}
		return success;
	}
	// Delete
}
