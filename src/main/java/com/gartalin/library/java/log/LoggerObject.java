/*
 * Level-filtered file logger: LogMessage drops messages above the current maximum level and queues
 * the rest as "LEVEL: text" lines, and a background writer thread drains the queue into an
 * appended file. Each line gets a date and time stamp as it is written. After each batch the file
 * is closed and cut back if it has grown past the size limit. Nothing reaches the file until
 * StartWritingThread is called, so messages wait in the queue until then. Listeners are told the
 * new level on every SetMaximumLevel call.
 */
package com.gartalin.library.java.log;

import com.gartalin.library.java.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class LoggerObject {
	/**
	 * Severity ranks come from toInt, not from declaration order: EMERGENCY is 0 and VERBOSE is 8.
	 */
	public enum LOGLEVEL { VERBOSE, 
									DEBUG, 
									INFO, 
									NOTICE, 
									WARNING, 
									ERROR, 
									CRITICAL, 
									ALERT, 
									EMERGENCY
										}

	/**
	 * Size in bytes above which the writer cuts the file after a batch. It is atomic because the
	 * writer thread reads it.
	 */
	private final AtomicInteger maxFileSize = new AtomicInteger();
	/**
	 * Length the file is truncated to, always 90% of maxFileSize.
	 */
	private final AtomicInteger shrinkFileSize = new AtomicInteger();
	
	private final String originalFileName;
	
	/**
	 * The path the writer thread opens. It is kept in an AtomicReference so the writer thread sees
	 * the latest value. originalFileName is the fallback when SetLogName gets an empty name.
	 */
	private final AtomicReference<String> fileName;
	private LOGLEVEL currentLevel;
	
	private final List<LogLevelChangedListener> levelListeners;
	/**
	 * Unbounded queue, so offer in writeToFile never blocks or drops a message.
	 */
	private final BlockingQueue<String> messagesToWrite;
	private Thread writingThread;
	
	/**
	 * The writer thread is created here but not started. The level starts at ERROR and the size
	 * limit at 50,000,000.
	 */
	public LoggerObject(String fileName) {
		if(fileName == null || fileName.isEmpty())
			throw new IllegalArgumentException("Log File Name Empty");
		originalFileName = fileName;
		this.fileName = new AtomicReference<>();
		this.fileName.set(fileName);
		currentLevel = LOGLEVEL.ERROR;
		
		levelListeners = new ArrayList<>();
		messagesToWrite = new LinkedBlockingQueue<>();
		
		writingThread = new Thread(new writeRunnable());
		SetMaxFileSize(50000000);
	}
	
	public boolean IsWritingThread(Thread thIn) {
		return thIn == writingThread;
	}
	
	public void StartWritingThread() {
		// A new Thread object is made when the old one was stopped or has ended.
		if(writingThread == null || writingThread.isInterrupted() || !writingThread.isAlive())
			writingThread = new Thread(new writeRunnable());
		
		if(!writingThread.isAlive())
			writingThread.start();
	}
	
	public void StopWritingThread() {
		if(writingThread != null) {
			writingThread.interrupt();
			try { writingThread.join(); } catch(InterruptedException ine) {}
		}
	}
	
	public void SetLogName(String name) {
		if(name == null || name.isEmpty())
			name = originalFileName;
		boolean resetThread = false;
		
		// writingThread is set in the constructor and never cleared, so this branch runs on every
		// call. Renaming therefore also starts a writer that was never started.
		if(writingThread != null) {
			// The stopped writer closes and shrinks the current file before it exits. The new
			// name is set before the restart because run reads fileName only once, when it starts.
			StopWritingThread();
			resetThread = true;
		}
		fileName.set(name);
		if(resetThread) 
			StartWritingThread();
	}

	public void SetMaxFileSize(int fileSize) {
		// Sizes are clamped: anything under 2,000,000 becomes 5,000,000, and anything over
		// 50,000,000 becomes 50,000,000.
		if(fileSize < 2000000) fileSize = 5000000;
		if(fileSize > 50000000) fileSize = 50000000;
		
		maxFileSize.set(fileSize);
		
		// Example: 10,000,000 gives a truncation target of 9,000,000.
		shrinkFileSize.set((int)(0.9d * fileSize));
		
	}
	
	public boolean AddListener(LogLevelChangedListener listener) {
		boolean result;
		
		synchronized(levelListeners) {
			// A listener that is already registered is not added twice, and the call still reports
			// true.
			if(!levelListeners.contains(listener))
				result = levelListeners.add(listener);
			else result = true;
		}
		
		return result;
	}
	
	public boolean RemoveListener(LogLevelChangedListener listener) {
		synchronized(levelListeners) {
			return levelListeners.remove(listener);
		}
	}
	
	public void SetMaximumLevel(LOGLEVEL mode) {
		currentLevel = mode;
		// Listeners run on the caller's thread while the levelListeners lock is held.
		notifyListeners();
	}
	
	public void SetMaximumLevel(String mode) {
		// This throws for names that are not enum constants; see fromString.
		currentLevel = LoggerObject.fromString(mode);
		notifyListeners();
	}
	
	public boolean InMode(LOGLEVEL level) {
		int levelInt = toInt(level);
		int maxInt = toInt(currentLevel);
		// Example: with the maximum at ERROR (3), CRITICAL (2) passes and WARNING (4) is dropped.
		return maxInt >= levelInt;
	}
	
	public String GetCurrentLevelString() {
		return toString(currentLevel);
	}
	
	public LOGLEVEL GetCurrentLevel() {
		return currentLevel;
	}
	
	public void DeleteLogFile() {
		File f = new File(fileName.get());
		if(f.exists()) f.delete();
	}
	
	public void LogMessage(String msg, LOGLEVEL level) {
		writeToFile(msg, level);
	}
	
	private void notifyListeners() {
		synchronized(levelListeners) {
			for(LogLevelChangedListener llcl : levelListeners) 
				llcl.LogLevelChanged(currentLevel);
		}
	}
	
	private void writeToFile(String msg, LOGLEVEL level) {
		if(!InMode(level)) return;
		
		// Stored as, for example, "ERROR: text", with the message trimmed. A null msg throws
		// NullPointerException here.
		messagesToWrite.offer(level.toString() + ": " + msg.trim());
	}
	
	public static LOGLEVEL fromInt(int level) {
		switch(level) {
		case 8:
			return LOGLEVEL.VERBOSE;
		case 7:
			return LOGLEVEL.DEBUG;
		case 6:
			return LOGLEVEL.INFO;
		case 5:
			return LOGLEVEL.NOTICE;
		case 4:
			return LOGLEVEL.WARNING;
		case 3:
			return LOGLEVEL.ERROR;
		case 2:
			return LOGLEVEL.CRITICAL;
		case 1:
			return LOGLEVEL.ALERT;
		case 0:
			return LOGLEVEL.EMERGENCY;
		// Values outside 0 to 8 map to EMERGENCY. Otherwise this is the inverse of toInt.
		default:
			return LOGLEVEL.EMERGENCY;
		}
	}
	
	public static int toInt(LOGLEVEL ll) {
		switch(ll) {
		case ALERT:
			return 1;
		case CRITICAL:
			return 2;
		case DEBUG:
			return 7;
		case EMERGENCY:
			return 0;
		case ERROR:
			return 3;
		case INFO:
			return 6;
		case NOTICE:
			return 5;
		case VERBOSE:
			return 8;
		case WARNING:
			return 4;
		default:
			return 0;
		}
	}
	
	public static LOGLEVEL fromString(String level) {
		// The match ignores case. An unknown name throws IllegalArgumentException from valueOf.
		return LOGLEVEL.valueOf(level.toUpperCase(Locale.getDefault()));
	}
	
	public static String toString(LOGLEVEL loglevel) {
		return StringUtils.toTitleCase(loglevel.name());
	}
	
	private class writeRunnable implements Runnable {
		
		@Override
		public void run() {
			
			Thread.currentThread().setName("Logging to File Thread");
			
			// The path is read once, so a rename takes effect only through a thread restart.
			File f = new File(fileName.get());
			
			while(true) {
				PrintWriter out = null;
				try {
					if(!f.exists()) f.createNewFile();
					// If the file cannot be created or written, the thread ends silently and
					// queued messages stay in the queue.
					if(!f.exists()) return;
					if(!f.canWrite()) return;
					
					// The second argument of FileWriter opens the file in append mode.
					out =  new PrintWriter(new BufferedWriter(
							new FileWriter(f, true)));
					
					String toLog;
					
					// take blocks until a message arrives. An interrupt from StopWritingThread
					// ends the wait here.
					toLog = messagesToWrite.take();
					
					// The whole backlog is written through one open writer before the file is
					// closed.
					do {
						writeMessage(out, toLog);
						toLog = messagesToWrite.poll();
					} while(toLog != null);
					
				} catch(InterruptedException ine) {
					// On interrupt the file is closed and shrunk before the thread exits.
					if(out != null)
						try {
							out.close();
							shrinkLog(f);
						} catch(Exception ex) {}
					return;
				} catch(Exception ex) {
					// Other errors only close the writer, and the loop then reopens the file and
					// tries again.
					if(out != null) 
						try { out.close(); } catch(Exception efd) {}
					
				} finally {
					try {
						// After each batch the file is closed and shrunk, and the next loop pass
						// reopens it.
						if(out != null) {
							out.close();
							shrinkLog(f);
						}
					} catch(Exception ex) {}
					
				}
			}
			
		}
		
		private void shrinkLog(File f) {
			FileChannel outChan = null;
			try {
				// truncate keeps the first shrinkFileSize bytes, which are the oldest lines.
				// Example: with the limit at 50,000,000, a 50,000,100-byte file is cut to
				// 45,000,000 bytes.
				if(f.length() > maxFileSize.get()) {
					// Opening in append mode keeps the file's contents, so only truncate changes
					// its length.
					outChan = new FileOutputStream(f, true).getChannel();
					outChan.truncate(shrinkFileSize.get());
				}
			} catch(Exception ex) { 
			} finally { 
				if(outChan != null)
					try { outChan.close(); } catch(IOException ex) { }
			}
		}
		
		private void writeMessage(PrintWriter out, String msg) {
			// Each line has the form year/MM/dd, a three-letter day, HH:mm:ss, then the message.
			Calendar c = Calendar.getInstance();
			
			out.print(c.get(Calendar.YEAR)  + "/");
			// MONTH counts from 0, so March is 2. It is under 9, so "0" is printed before 3,
			// giving "03".
			if(c.get(Calendar.MONTH) < 9) out.print("0");
			out.print((c.get(Calendar.MONTH) + 1) + "/");
			if(c.get(Calendar.DAY_OF_MONTH) < 10) out.print("0");
			out.print((c.get(Calendar.DAY_OF_MONTH)));
			out.print(" ");
			
			switch(c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				out.print("SUN"); break;
			case Calendar.MONDAY:
				out.print("MON"); break;
			case Calendar.TUESDAY:
				out.print("TUE"); break;
			case Calendar.WEDNESDAY:
				out.print("WED"); break;
			case Calendar.THURSDAY:
				out.print("THU"); break;
			case Calendar.FRIDAY:
				out.print("FRI"); break;
			case Calendar.SATURDAY:
				out.print("SAT"); break;
			}
			out.print(" ");
			if(c.get(Calendar.HOUR_OF_DAY) < 10) out.print("0");
			out.print(c.get(Calendar.HOUR_OF_DAY) + ":");
			if(c.get(Calendar.MINUTE) < 10) out.print("0");
			out.print(c.get(Calendar.MINUTE) + ":");
			if(c.get(Calendar.SECOND) < 10) out.print("0");
			out.print(c.get(Calendar.SECOND) + " ");
			out.println(msg);
		}
	} //eo writeRunnable class;
}
