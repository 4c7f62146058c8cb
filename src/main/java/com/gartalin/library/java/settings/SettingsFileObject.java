/*
 * Keeps a list of SettingObject values in step with an XML file, reading, rewriting or merging
 * them on a worker thread started per request. Each public file operation first joins the worker
 * still held in fileThread, then starts a new one, and with synchronously=true also waits for it.
 * All workers share the settings list, the two listener lists and the optional cryptoObject, and
 * fire the listener callbacks around their file access. File-system events and single setting
 * changes route back into these workers: a delete rewrites the file from memory, other events
 * re-read it, and a changed setting is merged alone. Subclasses register their settings with
 * AddSetting or AddSettings before StartUpdatingOnChanges.
 */
package com.gartalin.library.java.settings;

import com.gartalin.library.java.crypto.CryptoFailedException;
import com.gartalin.library.java.crypto.CryptoObject;
import com.gartalin.library.java.exceptions.FSIException;
import com.gartalin.library.java.exceptions.FSIExceptionHandler;
import com.gartalin.library.java.utils.Base64Utils;
import com.gartalin.library.java.utils.StringUtils;
import com.sun.crypto.provider.SunJCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class SettingsFileObject
		implements SettingsFilesWatcherObject.SettingsFileWatcherInterface, SettingObject.SettingChangedListener, Cloneable
{	
	/**
	 * Fired around each updateRunnable and readOnlyRunnable pass on the worker's thread;
	 * writeOnlyRunnable and updateOneSettingRunnable never fire it, and a read that gives up after
	 * its retries fires only SettingsWillBeUpdated.
	 */
	public interface SettingsUpdateListener
	{		
		public abstract void SettingsWillBeUpdated(SettingsFileObject currentFile);		
		public abstract void SettingsWereUpdated(SettingsFileObject currentFile);
	}
	/**
	 * updateRunnable passes willWaitForWrite=false and then reports either written or read;
	 * writeOnlyRunnable passes true and reports written only when the transform succeeds.
	 */
	public interface SettingsFileRWListener
	{
		public abstract void SettingsFileAboutToBeRead(SettingsFileObject currentFile);
		public abstract void SettingsFileAboutToBeWritten(SettingsFileObject currentFile, boolean willWaitForWrite);
		public abstract void SettingsFileWasRead(SettingsFileObject currentFile);
		public abstract void SettingsFileWasWritten(SettingsFileObject currentFile);
	}
	
	/**
	 * Last worker started; each file operation joins it before replacing it, which keeps
	 * operations started through those methods one after another.
	 */
	private Thread fileThread;
	/**
	 * True while this object is registered as change listener on its settings; writeOnlyRunnable
	 * reads it to restore that registration after writing.
	 */
	private final AtomicBoolean listenForChanges;
	public final String FileName;
	private final List<SettingsFileRWListener> fileListeners;
	private final List<SettingsUpdateListener> updateListeners;
	/**
	 * Order matters: SettingChanged hands the setting's index to updateOneSettingRunnable, which
	 * looks it up again with settings.get when it runs.
	 */
	private final List<SettingObject> settings;
	private final FSIExceptionHandler exceptionHandler;
	/**
	 * Null when no usable password was given; otherwise handed to every added setting and used to
	 * decrypt file values marked encrypted="true".
	 */
	private CryptoObject cryptoObject;
	/**
	 * Name of the root element created when writeOnlyRunnable rebuilds the file from scratch.
	 */
	private final String rootTag;
	
	public SettingsFileObject(String fileName, String rootTag, FSIExceptionHandler exceptionHandler, String encryptPassword,
			String encryptIV)
	{
		this.listenForChanges = new AtomicBoolean(false);
		if ((!StringUtils.isStringValid(fileName)))
		{
			throw new IllegalArgumentException("File Name is Invalid");
		}
		if (exceptionHandler == null)
		{
			throw new IllegalArgumentException("Exception Handler Is Invalid");
		}		
		this.FileName = fileName;
		this.fileListeners = Collections.synchronizedList(new ArrayList<SettingsFileRWListener>());
		this.updateListeners = Collections.synchronizedList(new ArrayList<SettingsUpdateListener>());
		this.settings = Collections.synchronizedList(new ArrayList<SettingObject>());
		this.exceptionHandler = exceptionHandler;
		
		if (StringUtils.isStringValid(encryptPassword))
		{
			try
			{
				// Password and IV bytes come from getBytes(), so the platform default charset
				// decides the key material.
				this.cryptoObject = new CryptoObject(encryptPassword.getBytes(), encryptIV.getBytes(),
						CryptoObject.KEY_ALGORITHM.TripleDES, CryptoObject.CIPHER_ALGORITHM.TripleDES);
				Security.addProvider(new SunJCE());
			}
			catch (SecurityException | CryptoFailedException e)
			{
				// Both failure kinds surface as one IllegalArgumentException that names the file,
				// with the original as cause.
				throw new IllegalArgumentException("Cannot set up encryption for " + fileName, e);
			}
		}
		else
		{
			this.cryptoObject = null;
		}

		this.rootTag = rootTag;
	}
	
	protected final void AddSettings(SettingObject... newSettings)
	{
		// An empty array is accepted and adds nothing; unlike AddSetting, duplicates are not
		// filtered here.
		if (newSettings != null && (newSettings.length > 0))
		{
			for (SettingObject o : newSettings)
			{
				// The crypto object is set before the setting joins the list, so a worker never
				// sees it without one.
				o.SetCryptoObject(this.cryptoObject);
				this.settings.add(o);
			}
		}
		else if (newSettings == null)
		{
			throw new IllegalArgumentException ("New Settings is null!");
		}
	}
	
	protected final void AddSetting(SettingObject newSetting)
	{
		// A setting already in the list (by equals) is ignored silently; only null is an error.
		if ((newSetting != null) && (!this.settings.contains(newSetting)))
		{
			newSetting.SetCryptoObject(this.cryptoObject);
			this.settings.add(newSetting);
		}
		else if (newSetting == null)
		{
			throw new IllegalArgumentException ("New Setting is null!");
		}		
	}
	
	public void StartUpdatingOnChanges()
	{
		this.listenForChanges.set(true);
		// Only settings present now are registered; any added later need another call to be
		// watched.
		for (SettingObject o : this.settings)
		{
			o.AddChangeListener(this);
		}
	}
	
	public void StopUpdatingOnChanges()
	{
		this.listenForChanges.set(false);
		for (SettingObject o : this.settings)
		{
			o.RemoveChangeListener(this);
		}
	}
	
	public final void AddFileRWListener(SettingsFileRWListener listener)
	{
		// Adding the same listener twice keeps one entry, so it is called once per event.
		if (!this.fileListeners.contains(listener))
		{
			this.fileListeners.add(listener);
		}
	}
	
	public final void RemoveFileRWListener(SettingsFileRWListener listener)
	{
		this.fileListeners.remove(listener);
	}
	
	public final void AddUpdateListener(SettingsUpdateListener listener)
	{
		if (!this.updateListeners.contains(listener))
		{
			this.updateListeners.add(listener);
		}
	}
	
	public final void RemoveUpdateListener(SettingsUpdateListener listener)
	{
		this.updateListeners.remove(listener);
	}

	public final SettingObject GetSetting(String settingsName)
	{
		// Linear search by exact name; the first match wins and null means no setting has that
		// name.
		for (SettingObject s : this.settings)
		{
			if (s.GetName().equals(settingsName))
			{
				return s;
			}
		}
		return null;
	}

	public final void WriteToFile(boolean synchronously)
	{
		if ((this.fileThread != null) && (this.fileThread.isAlive()))
		{
			// An interrupted wait is dropped and the new worker starts anyway.
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}

		this.fileThread = new Thread(new writeOnlyRunnable());
		this.fileThread.start();

		// If we need to synchronously wait, then join thread after starting
		if (synchronously)
		{
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}
	}

	public final void Update(boolean synchronously)
	{
		if ((this.fileThread != null) && (this.fileThread.isAlive()))
		{
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}

		this.fileThread = new Thread(new updateRunnable());
		this.fileThread.start();
		if (synchronously)
		{
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}
	}

	/**
	 * Always waits for its worker, so SettingChanged returns only after that setting has been
	 * merged into the file.
	 */
	private final void updateOneSetting(int settingIndex)
	{
		if ((this.fileThread != null) && (this.fileThread.isAlive()))
		{
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}
		this.fileThread = new Thread(new updateOneSettingRunnable(settingIndex));
		this.fileThread.start();
		try { this.fileThread.join(); } catch (InterruptedException e) {}
	}

	public final void ReadFromFile(boolean synchronously)
	{
		if ((this.fileThread != null) && (this.fileThread.isAlive()))
		{
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}
		
		// Same join-then-start sequence as WriteToFile, with a read worker.
		this.fileThread = new Thread(new readOnlyRunnable());
		this.fileThread.start();
		
		if (synchronously)
		{
			try { this.fileThread.join(); } catch (InterruptedException e) {}
		}
	}

	private Document getDocument(FileInputStream fis) throws ParserConfigurationException, SAXException, IOException
	{
		Document doc;
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;		
		dbFactory = DocumentBuilderFactory.newInstance();
		// Don't resolve external entities or DTDs from the settings file
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dBuilder = dbFactory.newDocumentBuilder();

		// A null stream yields an empty new document; writeOnlyRunnable relies on this to build
		// the file from nothing.
		if (fis != null)
		{
			doc = dBuilder.parse(fis);
		}
		else
		{
			doc = dBuilder.newDocument();
		}
		return doc;
	}

	/**
	 * Runs the worker directly on the calling thread, not through fileThread, so it neither waits
	 * for nor replaces a running worker.
	 */
	@Override
	public final void FileSystemEventHappened(WatchEvent<Path> event)
	{
		// If it was a delete, change it to a write
		// Otherwise if it was any other event, change it to a read
		if (event.kind().equals(StandardWatchEventKinds.ENTRY_DELETE))
		{
			(new writeOnlyRunnable()).run();
		}
		else
		{
			(new readOnlyRunnable()).run();
		}
	}

	@Override
	public final void SettingChanged(SettingObject setting, Object oldValue, Object newValue, boolean firedFromFile)
	{
		// Settings from other files are ignored; only this file's own settings trigger a merge.
		if (!settings.contains(setting))
		{
			return;
		}
		else
		{
			updateOneSetting(settings.indexOf(setting));
		}
	}

	@Override
	public String toString()
	{
		StringBuilder x = new StringBuilder();
		x.append("Settings file " + this.FileName);
		x.append(", has " + this.settings.size() + " settings in it:");
		for (SettingObject o : this.settings)
		{
			x.append("\n" + o.toString());
		}
		return x.toString();
	}

	/**
	 * Returns true only when the document was changed and must be saved. Missing node: attach it,
	 * true. Non-element: false. Same value: false. Local side newer, or no usable date: overwrite
	 * the node, true. File side newer or equal: load the file value into the setting, or throw if
	 * it is invalid; both return false. Any exception goes to the handler and yields false.
	 */
	private final boolean updateOneSetting(SettingObject s, Element el, org.w3c.dom.Document doc)
	{
		try
		{
			Node n = s.FindSettingNode(el);
			
			//If node is not found, then add the setting to the document
			if (n == null)
			{
				s.CreateAndAttachXMLNode(el, doc);
				return true;
			}
			// not an xml element? skip it
			if (n.getNodeType() != Node.ELEMENT_NODE)
			{
				return false;
			}
			Element setting = (Element) n;
			
			//Copy the current value from the setting, and the value in the file
			String currentValue = s.GetValueAsString();
			String valueInFile = setting.getTextContent();
			
			//If there is a cryptoObject and the value is marked encrypted, decrypt the value from the file
			if (this.cryptoObject != null && setting.getAttribute("encrypted").toLowerCase().equals("true"))
			{
				// File text is Base64-decoded, decrypted, and turned into a String with the
				// default charset before any comparison.
				valueInFile = new String(this.cryptoObject.Decrypt(Base64Utils.Decode(valueInFile)));
			}
			
			// check whether the value in the file is valid, and if the setting uses a date,
			// that the date is valid and whether it is newer than what's in the setting
			NamedNodeMap attrs = setting.getAttributes();
		
			// Computed up front but only consulted when the file value is about to be loaded into
			// the setting.
			boolean valIsValid = s.IsStringValidValue(valueInFile);
			
			// Stays true when the setting does not use dates or the node has no date attribute, so
			// the local value wins in that case.
			boolean dateIsNewer = true;
			if (s.UsesDateAttribute())
			{
				Node dateNode = attrs.getNamedItem("date");
				if (dateNode != null)
				{
					String date = dateNode.getTextContent();
					// The date must be exactly 12 characters; non-digit text passes this check but
					// fails in Long.valueOf, and both errors reach the handler below.
					if (date == null || date.length() != 12)
					{
						throw new FSIException("Invalid Date", "Invalid date for setting " + s.GetName() + " in file " + this.FileName, null);
					}
					long longDate = Long.valueOf(date);
	
					// A setting never changed locally counts as 0, so any file date D gives 0 < D
					// and the file value wins.
					long localChange = s.GetDateChanged() == null ? 0 : Long.valueOf(s.GetDateChanged().getSDATE3withTIME());
	
					if (localChange < longDate)
					{
						dateIsNewer = false;
					}
					else if (localChange == longDate)
					{
						// Equal stamps also let the file win, so a tie never rewrites the file.
						dateIsNewer = false;
					}
					else
					{
						dateIsNewer = true;
					}
				}
			}

			if (currentValue.equals(valueInFile))
			{
				// if the value is the same, then don't do anything
				return false;
			}
			else if (dateIsNewer)
			{
				// if the local date is newer, or there is no date, then update the node
				s.CreateAndAttachXMLNode(el, doc);
				return true;
			}
			else
			{
				if (!valIsValid)
				{
					StringBuilder errorText = new StringBuilder();
					errorText.append("Invalid value for setting " + s.GetName() + " in file " + this.FileName + "\n");
					// Shows the raw node text, which for an encrypted setting is the still-encoded
					// value.
					errorText.append("Value in file: " + n.getTextContent() + "\n");
					if (s instanceof StringSettingObject)
					{
						errorText.append("Value must be a valid string\n");
					}
					else if (s instanceof BooleanSettingObject)
					{
						errorText.append("Value must be true or false");
					}
					else if (s instanceof IntegerSettingObject)
					{
						errorText.append("Value must be a number between -2.1 million and 2.1 million");
					}
					throw new FSIException("Invalid Value", errorText.toString(), null);
				}
				else
				{
					s.SetValueFromXML(setting);
				}
			}
		}
		catch (Exception ex)
		{
			// After reporting, control falls to return false, so a failing setting never causes a
			// save on its own.
			this.exceptionHandler.ExceptionOccured(ex);
		}
		
		return false;
	}
	
	private final void settingsWillBeUpdated()
	{
		// Listeners run in registration order on whichever thread runs the worker.
		for (SettingsUpdateListener listener : this.updateListeners)
		{
			listener.SettingsWillBeUpdated(this);
		}
	}
	
	private final void settingsWereUpdated()
	{
		for (SettingsUpdateListener listener : this.updateListeners)
		{
			listener.SettingsWereUpdated(this);
		}
	}
	
	private final void fileWillBeRead()
	{
		for (SettingsFileRWListener listener : this.fileListeners)
		{
			listener.SettingsFileAboutToBeRead(this);
		}
	}
	
	private final void fileWasRead()
	{
		for (SettingsFileRWListener listener : this.fileListeners)
		{
			listener.SettingsFileWasRead(this);
		}
	}
	
	private final void fileWillBeWritten(boolean waitForWrite)
	{
		for (SettingsFileRWListener listener : this.fileListeners)
		{
			listener.SettingsFileAboutToBeWritten(this, waitForWrite);
		}
	}
	
	private final void fileWasWritten()
	{
		for (SettingsFileRWListener listener : this.fileListeners)
		{
			listener.SettingsFileWasWritten(this);
		}
	}

	private class updateOneSettingRunnable implements Runnable
	{
		/**
		 * Index into settings taken when the change fired.
		 */
		private final int sIndex;

		private updateOneSettingRunnable(int settingIndex)
		{
			this.sIndex = settingIndex;
		}

		@Override
		public void run()
		{
			int tries;
			FileInputStream fis = null;

			try
			{
				
				File xmlFile = new File(FileName);
				// With no file yet, every setting is written instead of merging just one.
				if (!xmlFile.exists())
				{
					writeOnlyRunnable wrunnable = new writeOnlyRunnable();
					wrunnable.run();
					return;
				}
				
				Document doc;

				
				// Six attempts in all: tries counts 5 down to 0, and the failure at 0 drops it to
				// -1 and falls back to a full rewrite, after about 600 ms of sleeps.
				tries = 5;
				doc = null;
				while (tries >= 0)
				{
					try
					{
						fis = new FileInputStream(xmlFile);
						doc = getDocument(fis);
						break;
					}
					catch (Exception ex)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}

						if (--tries < 0)
						{
							//If the file still wasn't available
							//Call writeOnlyRunnable, to overwrite the file
							writeOnlyRunnable wrunnable = new writeOnlyRunnable();
							wrunnable.run();
							return;
						}
					}
				}

				Element el = doc.getDocumentElement();
				el.normalize();
				
				// This path fires no listener callbacks, unlike the full update.
				boolean needsSave = SettingsFileObject.this.updateOneSetting(settings.get(sIndex), el, doc);

				if (needsSave)
				{
					// Write the document back to the file
					Source src = new DOMSource(doc);
					Result dest = new StreamResult(xmlFile);
					// The whole document, with its other settings untouched, is written back over
					// the file.
					Transformer xformer = TransformerFactory.newInstance().newTransformer();
					xformer.transform(src, dest);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				exceptionHandler.ExceptionOccured(ex);
			}
			finally
			{
				// If the file input stream was used to read, close it
				if (fis != null)
				{
					try
					{
						fis.close();
						fis = null;
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}

	private class updateRunnable implements Runnable
	{
		@Override
		public void run()
		{
			int tries;

			FileInputStream fis = null;
			
			try
			{
				File xmlFile = new File(FileName);
				if (!xmlFile.exists())
				{
					// A missing file is created by a full write and none of the callbacks below
					// fire.
					writeOnlyRunnable wrunnable = new writeOnlyRunnable();
					wrunnable.run();
					return;
				}

				boolean needsSave = false;

				
				org.w3c.dom.Document doc = null;

				// All three 'will' callbacks fire before the file is opened; a later rewrite
				// through writeOnlyRunnable adds its own write callbacks.
				SettingsFileObject.this.fileWillBeRead();
				SettingsFileObject.this.fileWillBeWritten(false);
				SettingsFileObject.this.settingsWillBeUpdated();
				
				tries = 5;
				doc = null;
				while (tries >= 0)
				{
					try
					{
						fis = new FileInputStream(xmlFile);
						doc = getDocument(fis);
						break;
					}
					catch (Exception ex)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}

						// After six failed parses the file is overwritten from memory and
						// settingsWereUpdated is not fired.
						if (--tries < 0)
						{
							//If the file still wasn't available
							//Call writeOnlyRunnable, to overwrite the file
							writeOnlyRunnable wrunnable = new writeOnlyRunnable();
							wrunnable.run();
							return;
						}
					}
				}
				
				Element el = doc.getDocumentElement();
				el.normalize();
				
				// Every setting is merged even after one needs saving; needsSave is true if any
				// returned true.
				for (int i = 0; i < settings.size(); i++)
				{
					boolean settingNeedsSave = SettingsFileObject.this.updateOneSetting(settings.get(i), el, doc); 
					if (settingNeedsSave)
					{
						needsSave = true;
					}
				}

				// The file is written at most once per pass, and listeners hear either written or
				// read, never both.
				if (needsSave)
				{
					// Write the document back to the file
					Source src = new DOMSource(doc);
					Result dest = new StreamResult(xmlFile);
					Transformer xformer = TransformerFactory.newInstance().newTransformer();
					xformer.transform(src, dest);
					SettingsFileObject.this.fileWasWritten();
				}
				else
				{
					SettingsFileObject.this.fileWasRead();
				}
			
				SettingsFileObject.this.settingsWereUpdated();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				exceptionHandler.ExceptionOccured(ex);
			}
			finally
			{
				// If the file input stream was used to read, close it
				if (fis != null)
				{
					try
					{
						fis.close();
						fis = null;
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}

	private class readOnlyRunnable implements Runnable
	{
		@Override
		public void run()
		{
			FileInputStream fis = null;
			int tries;
			Document doc;

			try
			{
				File xmlFile = new File(FileName);
				// Unlike the other workers this does not return: the freshly written file is then
				// read back.
				if (!xmlFile.exists())
				{
					writeOnlyRunnable wrunnable = new writeOnlyRunnable();
					wrunnable.run();
				}

				SettingsFileObject.this.fileWillBeRead();
				SettingsFileObject.this.settingsWillBeUpdated();				
				
				// Six parse attempts 150 ms apart; on the last failure the read is abandoned
				// silently, without was-callbacks or an error report.
				tries = 5;
				doc = null;
				while (tries >= 0)
				{
					try
					{
						fis = new FileInputStream(xmlFile);
						doc = getDocument(fis);
						break;
					}
					catch (Exception ex)
					{
						try
						{
							Thread.sleep(150);
						}
						catch (InterruptedException e)
						{

						}

						if (--tries < 0)
						{
							//Abort the read, don't change anything
							return;
						}
					}
				}

				// If any SetValueFromXML throws, the whole list is applied again, up to six times,
				// 250 ms apart; settings set before the failure are set again each time.
				tries = 5;
				
				org.w3c.dom.Node node;
				org.w3c.dom.Element currentElement;
				while (tries >= 0)
				{
					try
					{
						currentElement = doc.getDocumentElement();
						currentElement.normalize();

						for (SettingObject s : settings)
						{
							node = s.FindSettingNode(currentElement);
							if (node == null)
							{
								// Setting is not in the file, leave it as it is
								continue;
							}

							// if not an XML element, skip
							if (node.getNodeType() == Node.ELEMENT_NODE)
							{
								s.SetValueFromXML((org.w3c.dom.Element) node);
							}
						}
						break;
					}
					catch (Exception ex)
					{
						try
						{
							Thread.sleep(250);
						}
						catch (InterruptedException e)
						{
						}

						if (--tries < 0)
						{
							// The final error is reported, but the was-read and were-updated
							// callbacks below still fire.
							exceptionHandler.ExceptionOccured(ex);
							//After the last attempt, report the error and continue anyway
							break;
						}
					}
				}
				SettingsFileObject.this.fileWasRead();
				SettingsFileObject.this.settingsWereUpdated();				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				
				// IllegalArgumentException is read as bad data in the file and wrapped in an
				// FSIException naming it.
				if(ex instanceof IllegalArgumentException)
				{
					exceptionHandler.ExceptionOccured(new FSIException("Invalid Data In File "+FileName, ex.getMessage(), ex));
				}
				else
				{
					exceptionHandler.ExceptionOccured(ex);
				}
			}
			finally
			{
				// If the file input stream was used to read, close it
				if (fis != null)
				{
					try
					{
						fis.close();
						fis = null;
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}

	private class writeOnlyRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Saved before StopUpdatingOnChanges clears it, so the finally block knows whether to
			// re-register.
			boolean listenChangeBefore = listenForChanges.get();
			try
			{
				// Unregisters from every setting so SettingChanged is not re-entered while the
				// file is rebuilt.
				StopUpdatingOnChanges();

				SettingsFileObject.this.fileWillBeWritten(true);
				
				
				File xmlFile;
				org.w3c.dom.Document doc;
				org.w3c.dom.Element rootElement;
				
				xmlFile = new File(FileName);
				if (!xmlFile.exists())
				{
					// An empty file is created first; failing to create it aborts the write and is
					// reported to the handler.
					if (!xmlFile.createNewFile())
					{
						throw new Exception("Cannot create settings file " + xmlFile.getAbsolutePath());
					}
				}

				// The document is built from nothing, so anything in the old file that is not a
				// current setting is dropped on write.
				doc = getDocument(null);
				rootElement = doc.createElement(rootTag);
				doc.appendChild(rootElement);
				
				boolean listenInSetting;
				for (SettingObject s : settings)
				{
					// Each setting's own listening state is saved and restored in finally, even if
					// building its node throws.
					listenInSetting = s.IsListeningForChanges();
					s.StopListeningForChanges();
					
					try
					{
						s.CreateAndAttachXMLNode(rootElement, doc);
					}
					finally
					{
						if (listenInSetting)
						{
							s.StartListeningForChanges();
						}
					}
				}

				// Write the document to the file
				Source src = new DOMSource(doc);
				Result dest = new StreamResult(xmlFile);
	
				Transformer xfm = TransformerFactory.newInstance().newTransformer();
				xfm.transform(src, dest);

				SettingsFileObject.this.fileWasWritten();
			}
			catch (Exception e)
			{
				// Same wrapping as readOnlyRunnable: IllegalArgumentException becomes an
				// FSIException naming the file.
				if (e instanceof IllegalArgumentException)
				{
					exceptionHandler.ExceptionOccured(new FSIException("Invalid Data In File " + FileName, e.getMessage(), e));
				}
				else
				{
					exceptionHandler.ExceptionOccured(e);
				}
			}
			finally
			{
				// Listening is restored even when the write fails, so later changes are still saved
				if (listenChangeBefore)
				{
					StartUpdatingOnChanges();
				}
			}
		}
	}
}
