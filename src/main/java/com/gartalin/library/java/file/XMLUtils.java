package com.gartalin.library.java.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utils class for XML
 */



public class XMLUtils
{
    /**
     * return the integer value found by the name of textTagName and if not found, return defaultValue
     * @param element
     * @param textTagName
     * @param defaultValue
     * @return the parsed integer, or defaultValue
     */public static Integer getIntValue(Element element, final String textTagName, final Integer defaultValue){

    	String value = getTextValue(element, textTagName, null);
    	if (value != null) {
        	if (value.length() > 0) {
        	    try {
        	    	return Integer.parseInt(value);
        	    } catch(NumberFormatException ex){}
        	}
        }
    	return defaultValue;
    }



    /**
     * return the string value found by the name of textTagName and if not found, return null
     * @param element
     * @param textTagName
     * @return the text value, or null
     */
    public static String getTextValue(Element element, final String textTagName){
    return getTextValue(element, textTagName, null);
    }



    /**
     * return the string value found by the name of textTagName and if not found, return defaultValue
     * @param element
     * @param textTagName
     * @param defaultValue
     * @return the first non-empty text value, or defaultValue
     */
    public static String getTextValue(Element element, final String textTagName, final String defaultValue){

    	if (textTagName == null) throw new IllegalArgumentException("tagName is Null");

    	if (element == null) throw new IllegalArgumentException("element is Null");


    	NodeList nodeList = element.getElementsByTagName(textTagName);

    	if(nodeList!=null && nodeList.getLength()>0){
    		for(int i=0;i<nodeList.getLength();i++){
    			if(nodeList.item(i).getTextContent()!=null&&nodeList.item(i).getTextContent().length()>0){
    				return nodeList.item(i).getTextContent();
    			}
    		}

    	}

    	return defaultValue;
    }



    /**
     * Returns a list of string values found by the name of textTagName
     * @param element
     * @param textTagName
     * @return the non-empty text values
     */
    public static List<String> getTextValues(Element element,
            final String textTagName){

    	if (textTagName == null) throw new IllegalArgumentException("tagName is Null");

    	if (element == null) throw new IllegalArgumentException("element is Null");


    	List<String> values= new ArrayList<String>();

    	NodeList nodeList = element.getElementsByTagName(textTagName);

    	if(nodeList!=null && nodeList.getLength()>0){
    		for(int i=0;i<nodeList.getLength();i++){
    			if(nodeList.item(i).getTextContent()!=null&&nodeList.item(i).getTextContent().length()>0){
    				values.add(nodeList.item(i).getTextContent());
    			}
    		}

    	}

    	return values;
    }



    /**
     * Returns the attributes of each element found by the name of textTagName
     * @param element
     * @param textTagName
     * @return one map of attribute names to values per element
     */
    public static List<Map<String,String>> getAttributes(Element element,final String textTagName){

    	if (textTagName == null) throw new IllegalArgumentException("tagName is Null");

    	if (element == null) throw new IllegalArgumentException("element is Null");

    	List<Map<String,String>> values= new ArrayList<Map<String,String>>();

    	NodeList nodeList = element.getElementsByTagName(textTagName);
    	if(nodeList!=null && nodeList.getLength()>0){
    		for(int i=0;i<nodeList.getLength();i++){
    			Map<String,String> attributeValues=new HashMap<String,String>();
    			NamedNodeMap nodeMap= ((Element)nodeList.item(i)).getAttributes();
    			for(int a=0;a<nodeMap.getLength();a++){
    				attributeValues.put(nodeMap.item(a).getNodeName(), nodeMap.item(a).getNodeValue());
    			}
    			values.add(attributeValues);
    		}
    	}

    	return values;
    }



    public static String getElementAsString(Element element, boolean skipStart) {
        StringBuffer cb = new StringBuffer();
 
        if (!skipStart) {
            cb.append("<" + element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                cb.append(" " + a.getNodeName() + "=\"" + escape(a.getNodeValue()) + "\"");
            }
            cb.append(">");
        }
 
        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            Node c = element.getChildNodes().item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE){
                cb.append(getElementAsString((Element) c,false));
            }
            if (c.getNodeType() == Node.TEXT_NODE){
                cb.append(escape(c.getNodeValue()));
            }
            if (c.getNodeType() == Node.CDATA_SECTION_NODE){
                cb.append("<" + "![CDATA[");
                cb.append(c.getNodeValue());
                cb.append("]]" + ">");
            }
            if (c.getNodeType() == Node.ENTITY_REFERENCE_NODE){
                cb.append("&");
                cb.append(c.getNodeName());
                cb.append(";");
            }
        }
 
        if (!skipStart) {
            cb.append("</" + element.getTagName() + ">");
        }
 
        return cb.toString().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Creates an element with the given tag name and sets the
     * text value
     * @param tagName
     * @param text
     * @param document
     * @return the new element
     */
    public static Element CreateElement(String tagName, String text, Document document){
    	return CreateElement(tagName, text,null,document);
    }

    /**
     * Creates an element with the given tag name and sets the
     * text value
     * @param tagName
     * @param text
     * @param attributes
     * @param document
     * @return the new element
     */
    public static Element CreateElement(String tagName, String text,Map<String,String> attributes,Document document){
    	Element element = document.createElement(tagName);
    	if(attributes!=null && attributes.size()>0){
    		for(String key:attributes.keySet()){
    			element.setAttribute(key, attributes.get(key));
    		}
    	}
    	if(text!=null){
    		Text textNode = document.createTextNode(text);
	 	    element.appendChild(textNode);
    	}

 	    return element;
    }
}
