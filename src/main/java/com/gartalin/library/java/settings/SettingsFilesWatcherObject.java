package com.gartalin.library.java.settings;

import com.gartalin.library.java.exceptions.FSIExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class will watch different files for system changes
 */
public class SettingsFilesWatcherObject	{
	
	//--- attributes ------------------------------------------------------------------------------
	
	// Watcher service                      
	private final WatchService watcher;         
	// Directory to watch 
	private final Path directoryToWatch;   
	// Map with file to watch for and it's corresponding listener
	private final Map<Path, SettingsFileWatcherInterface> filesToWatchFor;
	// Handle any exceptions from the spawned thread.
	private final FSIExceptionHandler exceptionHandler;
	// Thread listening for file system events
	private Thread watchingThread;
	
	//--- constructors ----------------------------------------------------------------------------
	
	
	/**
	 * @param dirToWatch the directory whose files we are gonna watch for
	 * @param exceptionHandler This callback will handle any uncaught exceptions from the spawned thread
	 * @throws Exception if watching service cannot be attached to directory
	 */
	public SettingsFilesWatcherObject(final Path dirToWatch, FSIExceptionHandler exceptionHandler) throws Exception	{
		if (dirToWatch == null) {
			throw new IllegalArgumentException("Directory To Watch Is Invalid");
		}
		
		if (exceptionHandler == null) {
			throw new IllegalArgumentException("Exception Handler Is Invalid");
		}
		
		this.directoryToWatch = dirToWatch;  
		this.filesToWatchFor = Collections.synchronizedMap(new HashMap<Path, SettingsFileWatcherInterface>());
		this.exceptionHandler = exceptionHandler;
		
		try {
			// register file modify, create and delete events
			watcher =  FileSystems.getDefault().newWatchService();
			// Only direct entries of this one directory are reported, and event contexts are paths
			// relative to it.
			this.directoryToWatch.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY,
													StandardWatchEventKinds.ENTRY_CREATE, 
													StandardWatchEventKinds.ENTRY_DELETE);                
		} catch (IOException e) {
			throw new Exception("Cannot register file system watcher", e);
		}        
	}
	
	//--- getters and setters ---------------------------------------------------------------------
	
	/**
	 * Creates and starts spawning the thread
	 */
	public void StartWatching() {
		// A thread is started only when none exists or the current one has its interrupt flag set.
		// The watch service closed by StopWatching is not reopened here.
		if (watchingThread == null || watchingThread.isInterrupted()) {
			watchingThread = new Thread(new fileChangeListenerRunnable());
			watchingThread.start();
		}
	}
	
	/**
	 * Stops the watching thread and closes the watch service
	 */
	public void StopWatching() {
		if (watchingThread != null)	{
			watchingThread.interrupt();
			try {                                    
				// Closing the service wakes a thread blocked in take() with
				// ClosedWatchServiceException, even if the interrupt was missed.
				watcher.close();
			} catch (IOException e1) {
				// there is not much we can do here
			}                      
		}
	}
	
	/**
	 * Add files that we are gonna watch for
	 * @param listener Listener for when this specific file changes
	 */
	public void AddFileToWatchFor(SettingsFileObject listener) {
		// Entries are keyed by the bare file name because events report names relative to the
		// watched directory. A second listener with the same file name replaces the first.
		Path theFile = new File(listener.FileName).toPath();
		theFile = theFile.getFileName();
		this.filesToWatchFor.put(theFile, listener);
	}
	
	//--- public and private and protected methods ------------------------------------------------
	
	/**
	 * Runnable interface for spawned thread
	 */
	private class fileChangeListenerRunnable implements Runnable {
		public void run() {
			try	{
				Thread.currentThread().setName("Listening for Changes to Settings File");	
				while (true)	{
					WatchKey key;
					try {
						// wait for a key to be available
						key = watcher.take()  ;
					} catch (InterruptedException ex) {                                
						watcher.close();
						// ring...ring....I have been interrupted!
						return;
					} catch (ClosedWatchServiceException wex) {
						watcher.close();
						// our we have a closed watch service 
						return;
					}
					
					try	{
						// Get the events that changed
						List<WatchEvent<?>> watchEvents;
						watchEvents = key.pollEvents();
						for (WatchEvent<?> event : watchEvents) {
							// OVERFLOW means events may have been lost and it carries no usable
							// file name.
							if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
								continue;
							}
							
							try	{
								@SuppressWarnings("unchecked")
								WatchEvent<Path> ev = (WatchEvent<Path>)event;
								Path filename = ev.context();
								
								if(filesToWatchFor.containsKey(filename.getFileName()) ) {
									int pause;
									try {                                    
										// Sleep for a random pause of at least 150 milliseconds before handling the event
										pause = (int) (Math.random() * 1000);
										if (pause < 250) {
											pause += 150;
										}
										
										// An interrupt during this sleep is swallowed and clears
										// the interrupt flag. The thread then keeps running until
										// take() sees the interrupt or the closed service.
										Thread.sleep(pause);
									} catch (InterruptedException e1) {
										// it's ok if we don't sleep
									}  
									
									// The handler runs on the watching thread, so a slow handler
									// delays every later event.
									filesToWatchFor.get(filename.getFileName()).FileSystemEventHappened(ev);
								}
							} catch (Exception e)	{
								// A failure for one event goes to the handler, and the remaining
								// events are still processed.
								exceptionHandler.ExceptionOccured(e);
							}
						}                                
					} finally {
						// The key must be reset to receive further events. False means the
						// directory can no longer be watched, so the thread ends.
						if (!key.reset()) {
							break;
						}
					}
				}
			} catch (Exception e) {
				// Errors outside per-event handling end the thread after being passed to the
				// handler.
				exceptionHandler.ExceptionOccured(e);
			}
		}
	}
	
	//--- Inner Classes ---------------------------------------------------------------------------
	
	/**
	 * Interface for handling file processing events
	 */
	public interface SettingsFileWatcherInterface  {
		/**
		 * Method that will get called when our file is changed
		 * @param e The file system event for the file
		 */
		void FileSystemEventHappened(WatchEvent<Path> e);
	}                
	
}
