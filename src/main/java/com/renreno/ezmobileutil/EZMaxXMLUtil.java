package com.renreno.ezmobileutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renreno.ezmaxandroid.EZMaxApplication;
import com.renreno.ezmaxandroid.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * cover the utility functions for the XML high level types
 * 
 */

public class EZMaxXMLUtil {

	/**
	 * This is read once, when the class loads, and is used only to build error messages. If the
	 * application context is null at that point, every error path below fails with
	 * NullPointerException instead of its message.
	 */
	public static Context mContext = EZMaxApplication.getContext();

	public static final String EMM_CONFIG_XML_FILE_NAME = "offlineconfig.xml";

	public static final String EMM_CONFIG_XML_SERVER_DIR = "offline";

	/**
	 * take a string parameter and return it as an XML document
	 * 
	 * @param sXML
	 * @return
	 * @throws RuntimeException
	 */
	public static final Document getXMLDocfromString(String sXML) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// refuse external entities where the parser supports it
		try {
			// Both features share one try block, so if the first one throws, the second is never
			// attempted.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		Document document;
		try {
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

			InputSource is = new InputSource();
			// A null sXML makes StringReader throw NullPointerException, and that exception is not
			// rewrapped below.
			is.setCharacterStream(new StringReader(sXML));

			document = parser.parse(is);

		} catch (ParserConfigurationException e) {
			// Each checked failure is rethrown unchecked, with a localized prefix followed by the
			// parser's message.
			throw new RuntimeException(mContext.getString(R.string.runtime_xml_parse_error) + e.getMessage());
		} catch (SAXException e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_wrong_xml_file_structure) + e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_io_exception) + e.getMessage());
		}

		return document;
	}

	/**
	 * retrieve the string value of a node in a document
	 * 
	 * @param n
	 * @return
	 */
	public static final String getElementValue(Node n) {
		// Returns only the first direct text child. Text inside nested elements or CDATA sections
		// is skipped, so "<a><![CDATA[x]]></a>" gives "". Whitespace counts as text, so
		// "<a>\n<b/>x</a>" gives "\n". A null node, or one with no text child, gives "".
		if (n != null) {
			if (n.hasChildNodes()) {
				Node child;
				for (child = n.getFirstChild(); child != null; child = child
						.getNextSibling()) {
					if (child.getNodeType() == Node.TEXT_NODE) {
						return child.getNodeValue();
					}
				}
			}
		}
		return "";
	}

	/**
	 * return the attribute value of the node - from the attribute name provided
	 * 
	 * @param elem
	 * @param sAttribute
	 * @return
	 */
	public static String getAttributeValue(Node elem, String sAttribute) {
		// A null node, a node without attributes (non-elements return null from getAttributes) or
		// a missing attribute all yield "" instead of throwing.
		String value = "";
		try {
			value = elem.getAttributes().getNamedItem(sAttribute).getNodeValue();
		} catch (Exception e) {
			// ignore exception
		}
		return value;
	}



	/**
	 * retrieve the string value of the node identified with the tag provided from the
	 * element
	 * 
	 * @param elem
	 * @param type
	 * @return
	 */
	public static String getNodeValue(Element elem, String type) {
		// This searches all descendants in document order, not only direct children, and the first
		// match wins. That match must have a child node, so an empty element such as <type/>
		// throws here.
		NodeList children = elem.getElementsByTagName( type );

		if (children.getLength() > 0) {
			return children.item(0).getFirstChild().getNodeValue();
		} else {
			return "";
		}
	}

	/**
	 * return a string format (HTML typically) format from the document and the
	 * file path.
	 * 
	 * @param sFilePath
	 * @param sTransformFileName
	 * @param document
	 * @return
	 */
	public static final String getXSLXformedHtm(String sFilePath,
			String sTransformFileName, Document document) {
		try {

			String sTransformFilePath;
			// relative path requires a slash
			if (sTransformFileName.startsWith("/") == false) {
				sTransformFilePath = sFilePath + "/" + sTransformFileName;
			} else {
				sTransformFilePath = sFilePath + sTransformFileName;
			}

			DOMSource source = new DOMSource(document);
			StreamSource xslStream = new StreamSource(sTransformFilePath);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			StreamResult outputTarget = new StreamResult(output);

			// do the transform
			TransformerFactory transFact = TransformerFactory.newInstance();

			// Create the Templates object from the stylesheet
			Transformer trans = transFact.newTransformer(xslStream);
			// transform it to the requested format
			trans.transform(source, outputTarget);

			// The transform output is held in memory and then written out in one step.
			InputStream istream = new ByteArrayInputStream(output.toByteArray());

			// The result name is relative to sFilePath and keeps any leading slash. For example,
			// "report.xsl" becomes "report.htm", "report" becomes "report.htm", and "/r.xsl"
			// becomes "/r.htm". replace changes every ".xsl", so "a.xsl.xsl" becomes "a.htm.htm".
			String sResultFilePath = sTransformFileName;
			if (sTransformFileName.endsWith(".xsl") == true) {
				sResultFilePath = sResultFilePath.replace(".xsl", ".htm");
			} else {
				sResultFilePath = sResultFilePath + ".htm";
			}

			if (EZMaxMediaUtil
					.writeInputStreamToStorage(istream, sFilePath, sResultFilePath)) {
				// Only the name is returned, not the full path, so callers join it with sFilePath.
				return sResultFilePath;
			}

			// This is thrown inside the try, so the catch wraps it again. Callers see a
			// RuntimeException whose cause holds this message.
			throw new RuntimeException(mContext.getString(R.string.runtime_file_creation_error));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * retrieve the node from xpath search string
	 * 
	 * @param document
	 *            the xml document to be searched on
	 * @param sXpath
	 *            the xpath search string indicating the particular node to
	 *            retrieve.
	 * @return
	 * 
	 * @throws RuntimeException
	 *             if the xml document is missing
	 * @throws RuntimeException
	 *             if the xpath search string expression is missing.
	 */
	public static final Node getXmlNodeFromDocbyXPath(Document document,
			String sXpath) {
		try {
			// These checks run inside the try, so each one reaches the caller wrapped, with its
			// message on the cause.
			if (document == null) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_document_missing));
			}

			// Only null or empty is rejected; a whitespace-only expression passes and fails later,
			// in evaluate.
			if (sXpath == null || sXpath.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xpath_search_expression_missing));
			}

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();

			// Returns the first match in document order, or null when nothing matches.
			return (Node) xpath.evaluate(sXpath, document,
					XPathConstants.NODE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * retrieve the node from xpath search string on document from file
	 * 
	 * @param sFilePath
	 *            the directory path to retrieve the xml document from to be
	 *            searched on
	 * @param sFileName
	 *            the filename to retrieve the xml document from to be searched
	 *            on
	 * @param sXpath
	 *            the xpath search string indicating the particular node to
	 *            retrieve.
	 * @return
	 * 
	 * @throws RuntimeException
	 *             if the file directory is missing
	 * @throws RuntimeException
	 *             if the file name is missing
	 * @throws RuntimeException
	 *             if the xpath search string expression is missing.
	 */
	public static final Node getXmlNodeFromFilebyXPath(String sFilePath,
			String sFileName, String sXpath) {
		try {
			if (sFilePath == null || sFilePath.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_file_directory_missing));
			}

			if (sFileName == null || sFileName.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_file_name_missing));
			}

			if (sXpath == null || sXpath.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xpath_search_expression_missing));
			}

			Document document;

			// Read in document stored in current position file.
			String sDocContent = EZMaxMediaUtil.readStringFromFileStorage(
					sFilePath, sFileName);
			document = getXMLDocfromString(sDocContent);

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();

			return (Node) xpath.evaluate(sXpath, document,
					XPathConstants.NODE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * retrieve the node list from xpath search string
	 * 
	 * @param document
	 *            the xml document to be searched on
	 * @param sXpath
	 *            the xpath search string indicating the particular node to
	 *            retrieve.
	 * @return
	 * 
	 * @throws RuntimeException
	 *             if the xml document is missing
	 * @throws RuntimeException
	 *             if the xpath search string expression is missing.
	 */
	public static final NodeList getXmlNodeListFromDocbyXPath(
			Document document, String sXpath) {
		try {
			if (document == null) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_document_missing));
			}

			if (sXpath == null || sXpath.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xpath_search_expression_missing));
			}

			XPathFactory xfactory = XPathFactory.newInstance();
			XPath xpath = xfactory.newXPath();

			// When nothing matches, this returns an empty list rather than null.
			return (NodeList) xpath
					.evaluate(sXpath, document, XPathConstants.NODESET);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * retrieve the node from tag and file
	 * 
	 * @param sFilePath
	 *            the directory path to retrieve the xml document from to be
	 *            searched on
	 * @param sFileName
	 *            the filename to retrieve the xml document from to be searched
	 *            on
	 * @param sXmlTag
	 *            the xml tag string indicating the particular node to retrieve.
	 * @return
	 * 
	 * @throws RuntimeException
	 *             if the file directory is missing
	 * @throws RuntimeException
	 *             if the file name is missing
	 * @throws RuntimeException
	 *             if the xml tag expression is missing.
	 */
	public static final Node getXmlNodeFromFilebyTagName(String sFilePath,
			String sFileName, String sXmlTag) {
		try {
			if (sFilePath == null || sFilePath.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_file_directory_missing));
			}

			if (sFileName == null || sFileName.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_file_name_missing));
			}

			if (sXmlTag == null || sXmlTag.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_xml_search_tag_missing));
			}

			String sDocContent = EZMaxMediaUtil.readStringFromFileStorage(
					sFilePath, sFileName);
			Document document = getXMLDocfromString(sDocContent);
			// The tag match is exact and case sensitive.
			NodeList xNodeList = document.getElementsByTagName(sXmlTag);
			if (xNodeList.getLength() > 0) {
				return xNodeList.item(0);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Reached only when no element has the tag; every failure throws instead.
		return null;
	}

	/**
	 * return an XML document as a string format to the caller 
	 * 
	 * @param xDoc
	 * @return
	 * @throws RuntimeException
	 */
	public static final String getXmlStringFromDocument(Document xDoc) {
		try {
			// Uses the default identity transformer: output includes the XML declaration and is
			// not indented.
			DOMSource domSource = new DOMSource(xDoc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);

			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * retrieve a list of string containing the table definition names from
	 * document
	 * 
	 * @param document
	 * @param sXmlTableTag
	 * @return
	 * @throws RuntimeException
	 */
	public static List<String> getListTableNames(Document document, String sXmlTableTag) {
		// Elements without a non-empty name attribute are skipped. Duplicate names are kept, in
		// document order. A null document ends up in the catch.
		List<String> listTables = new ArrayList<String>();
		try {
			NodeList tableNodeList = document
					.getElementsByTagName(sXmlTableTag);
			String sTableName = "";
			for (int index = 0; index < tableNodeList.getLength(); index++) {
				sTableName = getAttributeValue(
						tableNodeList.item(index), "name");

				if (sTableName != null && sTableName.length() > 0) {
					listTables.add(sTableName);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_error_getting_list_tables)
					+ e.getMessage());
		}
		return listTables;
	}

	/**
	 * determine if the entity report (EntityName) defined in the XML document
	 * contains a delta action/that is table is marked with a delta action
	 * 
	 * @param document
	 * @param sEntityDefinitionTag
	 * @param sEntityName
	 * @return true when it is determined that there is a delta, false otherwise
	 * @throws RuntimeException
	 */
	public static boolean bEntityContainsDelta(Document document,
			String sEntityDefinitionTag, String sEntityName) {

		boolean bEntityContainsDelta = false;
		try {
			// For example, tag "TABLE" with name "WO" gives "//TABLE[@name='WO']/DELTA_ACTION".
			// Only a direct DELTA_ACTION child counts. A name containing an apostrophe ends the
			// literal early, so evaluation fails and this throws.
			NodeList delta_action_nodeList = getXmlNodeListFromDocbyXPath(
					document, "//" + sEntityDefinitionTag + "[@name='"
							+ sEntityName + "']/DELTA_ACTION");
			if (delta_action_nodeList != null
					&& delta_action_nodeList.getLength() > 0) {
				bEntityContainsDelta = true;
			}

		} catch (Exception e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_error_validate_entity_contain_delta)
					+ e.getMessage());
		}
		return bEntityContainsDelta;
	}

	/**
	 * determine if the selection report (EntityName) defined in the XML
	 * document contains a delta action/that is table is marked with a delta
	 * action
	 * 
	 * @param document
	 * @param sSelectionReportDefinitionTag
	 * @param sSelectionReportName
	 * @return true when it is determined that there is a delta, false otherwise
	 * @throws RuntimeException
	 */
	public static boolean bSelectionContainsDelta(Document document,
			String sSelectionReportDefinitionTag, String sSelectionReportName) {

		boolean bSelectionContainsDelta = false;
		try {
			// This is the same test as bEntityContainsDelta, applied under the selection report
			// tag.
			NodeList delta_action_nodeList = getXmlNodeListFromDocbyXPath(
					document, "//" + sSelectionReportDefinitionTag
							+ "[@name='" + sSelectionReportName
							+ "']/DELTA_ACTION");
			if (delta_action_nodeList != null
					&& delta_action_nodeList.getLength() > 0) {
				bSelectionContainsDelta = true;
			}

		} catch (Exception e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_error_validate_selection_contain_delta)
					+ e.getMessage());
		}
		return bSelectionContainsDelta;
	}

	/**
	 * retrieve the list of table entity columns that are defined as autokey
	 * "Y" values.
	 * 
	 * @param document
	 * @param sTableXmlTag
	 * @param sTableName
	 * @return
	 * @throws RuntimeException
	 */
	public static List<String> getListEntityAutoKeyCols(Document document,
			String sTableXmlTag, String sTableName) {
		List<String> listAutoKeyCols = new ArrayList<String>();
		try {
			NodeList autokey_nodeList = getXmlNodeListFromDocbyXPath(document,
					"//" + sTableXmlTag + "[@name='" + sTableName
							+ "']/COLUMNS/COLUMN[@autokey='Y']");
			if (autokey_nodeList != null && autokey_nodeList.getLength() > 0) {
				Node curNode = null;
				// Each entry is the first child's value of an autokey COLUMN. Empty COLUMN
				// elements are skipped, and duplicates are kept in document order.
				for (int index = 0; index < autokey_nodeList.getLength(); index++) {
					curNode = autokey_nodeList.item(index);
					if (curNode != null && curNode.getFirstChild() != null) {
						listAutoKeyCols.add(curNode.getFirstChild()
								.getNodeValue());
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_error_getting_autokey_column)
					+ e.getMessage());
		}
		return listAutoKeyCols;
	}

	/**
	 * finds the column that contains the uniquekey column or primary key value.
	 * 
	 * @param document
	 * @param sTableXmlTag
	 * @param sTableName
	 * @return
	 * @throws RuntimeException
	 */
	public static String getTableUniqueKeyCol(Document document,
			String sTableXmlTag, String sTableName) {
		String sUniqueKeyCol = null;
		try {
			NodeList uniquekey_nodeList = getXmlNodeListFromDocbyXPath(document,
					"//" + sTableXmlTag + "[@name='" + sTableName
							+ "']/COLUMNS/COLUMN[@uniquekey='Y']");
			// Only the first uniquekey column is used. The result is null when there is none or
			// when that COLUMN is empty.
			if (uniquekey_nodeList != null && uniquekey_nodeList.getLength() > 0) {
				Node curNode = null;
				curNode = uniquekey_nodeList.item(0);
				if (curNode != null && curNode.getFirstChild() != null) {
					sUniqueKeyCol = curNode.getFirstChild().getNodeValue();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_error_getting_unique_column)
					+ e.getMessage());
		}
		return sUniqueKeyCol;
	}

	/**
	 * returns a maping of the table name column defined as autokey and the
	 * prefix that is associated to it.
	 * 
	 * @param document
	 * @param sTableXmlTag
	 * @param sTableName
	 * @return
	 * @throws RuntimeException
	 */
	public static HashMap<String, String> getTableAutoKeyColsMap(
			Document document, String sTableXmlTag, String sTableName) {
		HashMap<String, String> hmapAutoKeyMaps = new HashMap<String, String>();
		try {
			NodeList autokey_nodeList = null;
			autokey_nodeList = getXmlNodeListFromDocbyXPath(document, "//"
					+ sTableXmlTag + "[@name='" + sTableName
					+ "']/COLUMNS/COLUMN[@autokey='Y']");
			Node curNode;
			// Keys are column names; values are the autokeyprefix attribute, or "" when it is
			// absent. If a column name repeats, the later prefix overwrites the earlier one.
			for (int index = 0; index < autokey_nodeList.getLength(); index++) {
				curNode = autokey_nodeList.item(index);
				if (curNode != null && curNode.getFirstChild() != null) {

					String sAutoKeyValue = getAttributeValue(curNode,
							"autokeyprefix");

					hmapAutoKeyMaps.put(curNode.getFirstChild().getNodeValue(),
							sAutoKeyValue);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(mContext.getString(R.string.runtime_error_getting_autokey_column_map)
					+ e.getMessage());
		}
		return hmapAutoKeyMaps;
	}

	/**
	 * return a flag when there is a entity delta (true) or false when there is
	 * no delta
	 * 
	 * @return when true indicates that the delta is set, false otherwise
	 */
	public static boolean getHasEntityDelta() {
		// Returns false until "HasEntityDelta" is written. The key must match whatever code sets
		// it in the default preferences.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(EZMaxApplication.getContext());
		Boolean flag = prefs.getBoolean("HasEntityDelta", false);

		return flag.booleanValue();
	}

	/**
	 * return a flag when there is a selection delta (true) or false when there
	 * is no delta
	 * 
	 * @return when true indicates that the delta is set, false otherwise
	 */
	public static boolean getHasSelectionDelta() {
		// Returns false until "HasSelectionDelta" is written in the default preferences.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(EZMaxApplication.getContext());
		Boolean flag = prefs.getBoolean("HasSelectionDelta", false);

		return flag.booleanValue();
	}
}
