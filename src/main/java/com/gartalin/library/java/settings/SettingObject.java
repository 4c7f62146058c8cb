package com.gartalin.library.java.settings;

import com.gartalin.library.java.crypto.CryptoFailedException;
import com.gartalin.library.java.crypto.CryptoObject;
import com.gartalin.library.java.datetime.DateTimeObject;
import com.gartalin.library.java.exceptions.FSIException;
import com.gartalin.library.java.file.XMLUtils;
import com.gartalin.library.java.utils.Base64Utils;
import com.gartalin.library.java.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of typed settings. It holds the name, the XML location (container path plus matching
 * attributes), optional encryption and change listeners. Subclasses hold the value and parse text.
 */
public abstract class SettingObject<T> {
	
	//--- attributes ------------------------------------------------------------------------------
	
	// The name of this setting
	private final String name;	
	// Encrypts/decrypts the value of this setting, null if not encrypted
	private CryptoObject cryptoObject;
	// The last date this setting was changed
	private final AtomicReference<DateTimeObject> dateChanged;                                  
	// list of classes that want to listen for when this setting changes
	private final List<SettingChangedListener<T>> listeners;                           
	// flag to know if listeners should be notified of value changes
	private final AtomicBoolean listeningForChanges;   
	// Flags when the setting should use a date attribute in the XML file     
	private final AtomicBoolean usesDateAttrib; 	
	//  XML Attribute/Value pairs to find this setting in the xml file
	private final Map<String,String> xmlAttributes; 
	// Names of the xml containers above this setting (in order from parent to child)
	private final List<String> xmlContainers;       
	
	/* XML Attribute keys*/
	final static String XML_ATTR_DATE = "date";                  
	/**
	 * "date" and "encrypted" are written by CreateAndAttachXMLNode itself and are skipped when
	 * matching nodes, so they never identify a setting.
	 */
	final static String XML_ATTR_ENC = "encrypted";              
	
	//--- constructors ----------------------------------------------------------------------------
	
	/**
	 * SettingObject Name and date changed
	 * Note: The value must be set when creating any object extending SettingObject
	 * @param name The name of this setting. 
	 * @param dateChanged The last date this setting was changed
	 */
	SettingObject(String name, DateTimeObject dateChanged) 	{
		// The name is also the XML element tag searched for and written, so it must pass
		// StringUtils.isStringValid.
		if (!StringUtils.isStringValid(name)) {
			throw new IllegalArgumentException("Setting name is invalid: " + name);
		}
		
		this.name = name;
		
		this.dateChanged = new AtomicReference<DateTimeObject>();       
		this.dateChanged.set(dateChanged);
		this.listeners = Collections.synchronizedList(new ArrayList<SettingChangedListener<T>>());       
		this.listeningForChanges = new AtomicBoolean(true);                         
		this.usesDateAttrib = new AtomicBoolean(true);
		this.xmlAttributes = new HashMap<String,String>();    
		// Because of this seeded entry, xmlAttributes is not empty, so FindSettingNode takes its
		// first-name-match shortcut only after ClearXMLAttributes.
		this.xmlAttributes.put(XML_ATTR_ENC, "false");    
		this.xmlContainers = Collections.synchronizedList(new ArrayList<String>());     
	}
	
	//--- getters and setters ---------------------------------------------------------------------

	/**
	 * @param useDate Tells the class that need to find a setting values in the XML file if this setting has a date attribute
	 */
	public void SetUsesDateAttribute(boolean useDate) { this.usesDateAttrib.set(useDate); }
	
	/**
	 * @return true if this setting uses a date attribute in the XML file
	 */
	boolean UsesDateAttribute() { return this.usesDateAttrib.get(); }
	
	/**
	 * If not set it will be null and all values will be saved unencrypted
	 * @param cryptoObject If this setting is encrypted this is the cryptoObject that will encrypt/decrypt the setting
	 */
	void SetCryptoObject(CryptoObject cryptoObject) { this.cryptoObject = cryptoObject; }
	
	/**
	 * @param xmlContainerName Sets the xml container names above this setting in the xml file
	 */
	public void SetXMLContainerName(String xmlContainerName) {                           
		// Replaces any earlier path with a single container level.
		this.xmlContainers.clear();
		this.xmlContainers.add(xmlContainerName);
	}

	/**
	 * Sets the xml container names above this setting in the xml file<br>
	 * In an XML file<br>
	 * <xmlContainerName1><br>
	 * &nbsp;&nbsp;<xmlContainerName2><br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;<br>
	 * The XML node below xmlContainerName2 will have attributes xmlAttributeName1 and xmlattributeValue1<br>
	 * &nbsp;&nbsp;</xmlContainerName2><br>
	 * </xmlContainerName1><br>
	 * @param xmlContainerNames Are the names of xml nodes above the node holding this setting (in order from root to the child)
	 */
	public void SetXMLContainers(List<String> xmlContainerNames) {                                                         
		// Order matters: the first name is the outermost container. The names are copied in, so
		// later changes to the caller's list have no effect.
		this.xmlContainers.clear();
		this.xmlContainers.addAll(xmlContainerNames);
	}
	
	/**
	 * @return The xml XMLContainers
	 */
	List<String> GetXMLContainers() {
		// This is a read-only view, but it still reflects later SetXMLContainers calls.
		return Collections.unmodifiableList(xmlContainers);
	}
	
	/**
	 * Adds an attribute to be used to find a value in the xml file<br>
	 * Example, in the xml file<br>
	 * <setting type="somthing" defaultValue="somevalue" actualValue="myValue"/> <br>
	 * To configure the setting to read myValue, you should add the attribute like this:<br>
	 * AddXMLAttribute("type","something")<br>
	 * <br> or in the case we have more attributes in the xml file<br>
	 * <setting type="somthing" defaultValue="somevalue" actualValue="myValue" direction="left"/> <br>
	 * To configure the setting to read myValue, you should add the attributes like this:<br>
	 * AddXMLAttribute("type","something")<br>
	 * AddXMLAttribute("direction","left")<br>
	 * The date attribute is reserved and can never be used as an attribute name
	 * @param attributeName	name of xml attribute
	 * @param attributeValue value of xml attribute 
	 */
	public void AddXMLAttribute(String attributeName, String attributeValue) {                                                    
		// Nulls are rejected here so the attribute value comparisons in FindSettingNode and
		// CreateAndAttachXMLNode never meet a null.
		if (attributeName == null) {
			throw new IllegalArgumentException("Attribute's name cannot be null for setting " + this.name);
		}
		
		if (attributeValue == null) {
			throw new IllegalArgumentException("Attribute's value cannot be null for setting " + this.name);
		}
		
		// "date" is reserved because CreateAndAttachXMLNode writes its own date attribute. An
		// "encrypted" entry is allowed but is overwritten on every write.
		if (attributeName.equals(SettingObject.XML_ATTR_DATE)) {
			throw new IllegalArgumentException("Attribute's name cannot be date, is reserved");
		}
		
		// Adding an existing name replaces its earlier value.
		this.xmlAttributes.put(attributeName,attributeValue);
	}
	
	/**
	 *  Removes ALL xml attributes previously set up. 
	 */
	public void ClearXMLAttributes() {
		// This also removes the seeded "encrypted" entry.
		this.xmlAttributes.clear();
	}
	
	/**
	 * @return Current list of xmlattributes
	 */
	Map<String,String> GetXMLAttributes() {
		return Collections.unmodifiableMap(xmlAttributes);
	}
	
	/**
	 * @param listener Adds a new listener for when this setting's value changes
	 */
	public void AddChangeListener(SettingChangedListener<T> listener) {                                      
		// Duplicate registrations, judged by equals, are ignored.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);  
		}
	}
	
	/**
	 * @param listener Removes a listener for when this setting's value changes
	 */
	public void RemoveChangeListener(SettingChangedListener<T> listener) {
		this.listeners.remove(listener);                
	}
	
	/**
	 * @return the name of this setting
	 */
	public String GetName() { return this.name; }
	
	/**
	 * Sets the value of the setting from a user action
	 * @param s The new value
	 */
	public final void SetValue(T s) { SetValue(s, false); }
	
	/**
	 * @param newValue The new value
	 * @param fromChangedFile If true then the value change was not initiated by a user
	 */
	final void SetValue(final T newValue, final boolean fromChangedFile)                           
	{
		// Rejecting null here means doSetValue never receives null from this path.
		if (newValue == null) {
			throw new IllegalArgumentException(String.format("New value for setting %s is null\n", name));
		}
		
		T oldValue = GetValue();    
		// An equal value does nothing: the date is not updated and no listener is called. For
		// Double, equals treats NaN as equal to NaN and 0.0 as different from -0.0.
		if (oldValue == newValue || oldValue.equals(newValue)) {
			return;                               
		}     
		
		doSetValue(newValue);                               
		// GetValue() is passed rather than newValue, so listeners see what the subclass actually
		// stored.
		valueChanged(oldValue, GetValue(), fromChangedFile);                 
	}
	
	/**
	 * Sets the value from the file. This will always be treated as from the file.
	 * @param settingRoot setting root
	 * @throws FSIException if the value is encrypted and cannot be decrypted
	 */
	final void SetValueFromXML(Element settingRoot) throws FSIException {
		String value = settingRoot.getTextContent();
		// getAttribute returns "" when the attribute is absent, so a missing attribute reads as
		// plain text. Only a case-insensitive "true" means encrypted.
		String sEncytpted = settingRoot.getAttribute(XML_ATTR_ENC).toLowerCase();
		if (sEncytpted.equals("true")) {
			// this setting is encrypted		
			if (cryptoObject == null) {
				throw new FSIException("Encrypted Value",  "Setting value is encrypted but no CryptoObject is set", null); 
			}
			
			// Encrypted text is the Base64 form of the ciphertext.
			byte[] encryptedValue = Base64Utils.Decode(value);
			
			try {                                                                                                                                             
				// This decodes with the platform default charset, matching the value.getBytes()
				// call used when encrypting.
				value = new String(cryptoObject.Decrypt(encryptedValue));
			} catch (CryptoFailedException e) {
				throw new FSIException("Cannot Decrypt", "Failed when decrypting setting value for setting " + name, e);
			}                                                   
		}
		
		// Values read from the file are always reported to listeners with fromChangedFile set to
		// true.
		SetValueFromString(value, true);
	}
	
	/**
	 * Sets the value of the setting from a user action
	 * @param s The new value
	 */
	public final void SetValueFromString(String s) { SetValueFromString(s, false); }
	
	/**
	 * Calls corresponding specific implementation to set the value
	 * @param s The new value
	 * @param fromChangedFile If true then the value change was not initiated by a user
	 */
	private final void SetValueFromString(final String s, final boolean fromChangedFile) {
		String sValue = s;
		// Null becomes "", which numeric settings store as zero and StringSettingObject stores as
		// "".
		if (sValue == null) {
			sValue = "";
		}
		
		T oldValue = this.GetValue();
		// The comparison is on text. For example "5" against a stored 5.0 (shown as "5.0") is not
		// equal, so it still calls doSetValueFromString and notifies listeners with equal old and
		// new values.
		if (sValue.equals(oldValue.toString())) {
			return;
		}
		
		// Invalid text throws here, before any notification, and leaves the value unchanged.
		doSetValueFromString(sValue);                    
		
		this.valueChanged(oldValue, GetValue(), fromChangedFile);  
	}    
	
	/**
	 * @return true if the class is listening for changes.
	 */
	public boolean IsListeningForChanges() { return this.listeningForChanges.get(); }
	
	/**
	 * Puts this setting in listening state
	 */
	public void StartListeningForChanges() { this.listeningForChanges.set(true); }
	
	/**
	 * Stops this setting from listening
	 */
	public void StopListeningForChanges() { this.listeningForChanges.set(false); }
	
	/**
	 * Updates the date this setting was changed and notifies all listeners
	 * @param oldValue old value for setting
	 * @param newValue new value for setting
	 * @param fromChangedFile tells if this call is coming as a result of the file changing
	 */
	@SuppressWarnings("unchecked")
	private void valueChanged(final T oldValue, final T newValue, final boolean fromChangedFile) {                   
		// Each change starts its own thread. GetDateChanged may still return the old date after
		// SetValue returns, and notifications for quick successive changes have no guaranteed
		// order.
		Thread notifyListenersThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("Value Changed for " + name + " Thread");
				// The date is updated even while listening is stopped.
				dateChanged.set(new DateTimeObject());
				
				// Stopping listening only suppresses callbacks; the value itself still changes.
				if (listeningForChanges.get()) {
					try
					{
						// An exception thrown by one listener ends this loop, so listeners after
						// it are not called for this change.
						ListIterator<?> i = listeners.listIterator();
						while(i.hasNext()) {
							((SettingObject.SettingChangedListener<T>)i.next()).SettingChanged(
									SettingObject.this, oldValue, newValue, fromChangedFile);
						}
					}
					catch (Exception e) {
						// don't do anything
					}
				}
			}
		});
		
		notifyListenersThread.start();
	}
	
	/**
	 * @return the date this setting was last changed
	 */
	public final DateTimeObject GetDateChanged() { return this.dateChanged.get(); }

	/**
	 * Walks down the XML Container names to find correct XML Container Node
	 * @param xml XMLTree to look for
	 * @return the XMLNode where the container is or null if ti cannot be found
	 */
	private final Node findContainerNode(Node xml) {
		// At each level this takes the first direct child with the next container name.
		Node containerNode = xml;
		Iterator<String> it = xmlContainers.iterator();        
		while	(it.hasNext()) {
			String nextName = it.next();
			Node newNode = null;
			NodeList tempList = containerNode.getChildNodes();
			int c = 0;
			while(c < tempList.getLength() && newNode == null)	{
				Node tempNode = tempList.item(c);
				if (tempNode.getNodeName().equals(nextName)) {
					newNode = tempNode;
				}
				c++;
			}
			
			if (newNode == null) {
				break;
			} else {
				containerNode = newNode;
			}                   
		}     

		// Null is returned only when the outermost container is missing. If a deeper level is
		// missing, the deepest node found is returned. For example, containers [a, b] with only a
		// present returns a.
		if (containerNode == xml && xmlContainers.size() > 0) {
			return null;
		}
		
		return containerNode;
	}

	/**
	 * Finds XML Node of our setting
	 * @param xmlDoc - the xml node
	 * @return The node in the XML that holds our setting
	 */
	final Node FindSettingNode(Element xmlDoc) { 
		// first find the container node for this setting
		Node containerNode = findContainerNode(xmlDoc);
		
		if (containerNode == null) {
			return null;
		}
		
		// With no containers, this is the element passed in.
		Element containerElement = (Element) containerNode;
		
		// getElementsByTagName searches all descendants, not only direct children, in document
		// order, so the first match at any depth wins.
		NodeList tempList = containerElement.getElementsByTagName(this.name);
		if (tempList == null || tempList.getLength() == 0) {
			return null;
		}
		
		for (int c = 0; c < tempList.getLength(); c++) {
			Node tempSettingNode = tempList.item(c);	
			// First verify the node is correct, then verify the attribute keys and values that we are looking form exist
			if (tempSettingNode.getNodeName().equals(name)) {
				NamedNodeMap attributes = tempSettingNode.getAttributes();
				if (attributes != null) {
					// we did a match
					// Check if we have any attributes                            
					if (xmlAttributes.size() == 0) {
						return tempSettingNode;
					}
					
					boolean found = true;
					Iterator<Map.Entry<String, String>> i = xmlAttributes.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry<String, String> entry = i.next();
						
						// We don't check for encyrpted or date attribute
						if (entry.getKey().equals(XML_ATTR_ENC) || entry.getKey().equals(XML_ATTR_DATE) ) {
							continue;
						}
						
						Node attribNode = attributes.getNamedItem(entry.getKey());
						if (attribNode == null) {
							found = false;
							break;
						}
						
						// Values must match exactly, including case. Extra attributes on the node
						// do not prevent a match.
						if (!attribNode.getTextContent().equals(entry.getValue())) {
							found = false;
							break;
						}
					}
					
					if (found) {
						return tempSettingNode;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Creates the XML Node of our setting and attaches it to its container node,
	 * replacing an existing node with the same attributes
	 * @param xmlDoc - the xml node
	 * @param xmlRoot - the xml root node
	 */
	void CreateAndAttachXMLNode(Node xmlDoc, Document xmlRoot) {                                  
		// Missing container levels are created here.
		Node containerNode = createContainerNode(xmlDoc, xmlRoot);
		
		// Collect the xml attributes for the new node
		Map <String,String> attributes = new HashMap<String,String> ();  
		// The attributes are copied so the date and encrypted entries added below do not change
		// the setting's own map.
		Iterator<?> i = xmlAttributes.entrySet().iterator();
		while (i.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> pairs = (Map.Entry<String, String>) i.next();
			attributes.put(pairs.getKey(), pairs.getValue());
		}
		
		// Add date XML
		if (this.usesDateAttrib.get()) {
			// A setting that has never been dated is stamped with the current time so the date
			// attribute can be written.
			if (this.dateChanged.get() == null) {
				dateChanged.set(new DateTimeObject());
			}
			
			attributes.put(XML_ATTR_DATE, this.dateChanged.get().getSDATE3withTIME());
		}
		
		// set encrypted as false, unless overridden
		attributes.put(XML_ATTR_ENC, "false");
		// "encrypted" is written as "false" only when there is no cryptoobject; a failed
		// encryption throws, so the value is never written in plain text instead.
		String value = GetValueAsString();
		
		// encrypt if we have a cryptoobject
		if (cryptoObject != null) {
			try {
				value = Base64Utils.Encode(cryptoObject.Encrypt(value.getBytes()));
				attributes.put(XML_ATTR_ENC, "true");
			} catch (Exception e) {
				throw new IllegalStateException("Cannot encrypt setting " + name, e);
			}
		}
		
		// Create XML Node for this setting
		Element newNode = XMLUtils.CreateElement(name, value, attributes, xmlRoot);
		
		// Now lets see if there is a node currently attached with the same attribute (from the old file)
		// 	if there is, remove it before attaching the new one.
		if (containerNode.hasChildNodes()) {
			// Only direct children of the container are checked, and only the first node whose
			// name and non-date, non-encrypted attributes match is replaced.
			int settingNode = -1;
			NodeList tempList = containerNode.getChildNodes();
			for (int c = 0; c < tempList.getLength(); c++) {
				Node tempNode = tempList.item(c);
				if (tempNode.getNodeName().equals(this.name)) {                	
					boolean compareOK = true;
					// Nodes with the setting's name that are not elements are never replaced.
					if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element)tempNode;
						Iterator<?> it = attributes.keySet().iterator();
						while (it.hasNext()) {
							String key = (String) it.next();                            
							// Don't check date or encrypted
							if (key.equals(XML_ATTR_DATE) || key.equals(XML_ATTR_ENC)) {
								continue;
							}
							Attr attribute = element.getAttributeNode(key);
							if (attribute == null) {
								compareOK = false;
								break;
							}
							
							if (!attribute.getTextContent().equals(attributes.get(key))	) {
								compareOK = false;
								break;
							}
						}
						
						if (compareOK) {
							settingNode = c;
							break;
						}
					}
				}
			}
			
			// If there is a node that we need to remove, then remove it
			if (settingNode > -1) {
				// The index is still valid because the list was not modified during the scan.
				containerNode.removeChild(tempList.item(settingNode));
			}
		}
		
		// The new node always goes at the end of the container, so a replaced setting changes
		// position.
		containerNode.appendChild(newNode);
	}
	
	/**
	 * This sets the date changed attribute to 5 minutes ago. 
	 * This is useful when the file has been changed from another process but this object
	 * should listen for the changes.        
	 */
	void SetDateBack5Minutes() {                                      
		// Moves the stored date five minutes back, for example 10:02 becomes 09:57. With no date
		// yet, the result is about five minutes before now.
		Calendar calendar = null;
		
		if (this.dateChanged.get() != null) {                      
			calendar = this.dateChanged.get().getCalendar();
		}
		else 	{
			// just needed to set the calendar to sth....does not matter what
			calendar = Calendar.getInstance();
			this.dateChanged.set(new DateTimeObject());
		}
		
		calendar.add(Calendar.MINUTE, -5);
		this.dateChanged.get().setCalendar(calendar);
	}
	
	/**
	 * Ensures correct container node so we can attach the setting node to it.
	 * @param xmlDoc The full XML Tree where the node will get added to.                      
	 * @param xmlRoot The root of the XmlTree, mostly to create new nodes
	 * @return The container node where the new node can get added to.
	 */
	private Node createContainerNode(Node xmlDoc, Document xmlRoot) {                       
		Node containerNode = xmlDoc;	
		Iterator<String> it = this.xmlContainers.iterator();
		while	(it.hasNext()) {
			String nextName = it.next();                                            
			Node newNode = null;
			
			NodeList tempList = containerNode.getChildNodes();
			for	(int c = 0; c < tempList.getLength(); c++) {
				Node tempNode = tempList.item(c);
				if (tempNode.getNodeName().equals(nextName)) {                                                    
					newNode = tempNode;
					break;
				}
			}
			
			if (newNode == null) {
				// doesn't exist, so create the node
				newNode = xmlRoot.createElement(nextName);
				containerNode.appendChild(newNode);
				containerNode = newNode;
			}
			else {
				containerNode = newNode;
			}                   
		}     
		
		if (containerNode == xmlDoc && this.xmlContainers.size() > 0) {
			return null;
		}
		
		return containerNode;
	}

	//--- equals and hash code --------------------------------------------------------------------
	
	/**
	 * Compares two objects of the same type.
	 * @param obj - the other object
	 * @return true if bothe objects are the same.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final boolean equals(Object obj) {
		// Equality covers the name, the date flag and the XML attributes. The value, containers,
		// encryption and listeners are ignored, and the type parameter is not checked.
		if (!(obj instanceof SettingObject<?>)) {
			return false;
		}
		
		SettingObject<T> other = (SettingObject<T>)obj;
		if (!other.GetName().equals(name)) {
			return false;
		}
		
		if (other.xmlAttributes.size() != xmlAttributes.size()) {
			return false;
		}
		
		if (other.usesDateAttrib.get() != usesDateAttrib.get()) {
			return false;
		}
		
		Iterator<Map.Entry<String, String>> i = other.xmlAttributes.entrySet().iterator();
		while (i.hasNext()) {                       
			Map.Entry<String, String> entry = i.next();
			if (!entry.getValue().equals( xmlAttributes.get(entry.getKey()) )) {
				return false;
			}      
		}
		
		return true;        
	}
	
	//--- to string -------------------------------------------------------------------------------
	
	@Override
	public String toString() {      
		StringBuilder sb = new StringBuilder();
		sb.append("Setting " + name);
		
		if (GetValue() != null) {
			sb.append(" - Type="	+ GetValue().getClass().getName());
			sb.append(" - Value=" + GetValueAsString());
		}
		else {
			sb.append(" - Value is null");
		}
		
		if (this.usesDateAttrib.get()) {
			// "never loaded" is shown when no date has been set yet.
			sb.append(" - Date Changed=" + (dateChanged.get() != null ? dateChanged.get().getSDATE3withTIME() : "never loaded"));
		}
		
		Iterator<?> i = this.xmlAttributes.entrySet().iterator();
		while (i.hasNext()) {
			sb.append(" - Attrib ");
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> pairs = (Map.Entry<String, String>) i.next();     
			sb.append(pairs.getKey() + "=" + pairs.getValue());  
		}
		
		sb.append(" - " + listeners.size() + " listeners");
		
		return  sb.toString();
	}
	
	//--- descendant overrides --------------------------------------------------------------------
	
	/** 
	 * Gets the value of the setting for specific implementation
	 * @return value
	 */
	public abstract T GetValue();
	
	/** 
	 * Gets the value of the setting for specific implementation
	 * @return value
	 */
	public abstract String GetValueAsString();
	
	/** 
	 * Checks to see if the string is a valid setting value
	 * @return true if is valid
	 */
	public abstract boolean IsStringValidValue(String val);
	
	/* pure virtual methods */
	/**
	 * Sets the value appropriately for specific implementation
	 * @param s The new value
	 */                                                    
	protected abstract void doSetValue(T s);
	
	/**
	 * Sets the value from string appropriately for specific implementation
	 * @param s The new value
	 */
	protected abstract void doSetValueFromString(String s);
	
	//--- static classes --------------------------------------------------------------------------
	
	/**
	 * Interface for classes that support setting changed.
	 * @param <T> Class that extends SettingObject has this interface
	 */
	public interface SettingChangedListener <T> {
		/**
		 * @param setting The setting where the change got triggered
		 * @param oldValue The value of the setting before it changed
		 * @param newValue The value of the setting after it changed
		 * @param firedFromFile tells if the call was made from a file update
		 */
		void SettingChanged(SettingObject<T> setting, T oldValue, T newValue, boolean firedFromFile);
	}	
}
