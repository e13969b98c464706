// Stand-in for Integration Server: our own code, not part of the package (see DESIGN.md, "The stand-in host").
package pub;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The host's XML services: text to a DOM node, and a DOM node to a document.
 */
public final class xml
{
	/** Input xmldata (text) or, without it, $filestream (an InputStream, read and closed); output node, a DOM Document. */
	public static final void xmlStringToXMLNode( IData pipeline)
		throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		String xmldata = IDataUtil.getString( cursor, "xmldata");
		Object stream = IDataUtil.get( cursor, "$filestream");
		if( xmldata == null && !(stream instanceof InputStream))
			throw new ServiceException( "Input 'xmldata' or '$filestream' is required.");
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( false);
			factory.setExpandEntityReferences( false);
			factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			if( xmldata != null)
			{
				document = builder.parse( new InputSource( new StringReader( xmldata)));
			}
			else
			{
				InputStream in = (InputStream) stream;
				try
				{
					document = builder.parse( in);
				}
				finally
				{
					in.close();
				}
			}
			IDataUtil.put( cursor, "node", document);
		}
		catch( Exception e)
		{
			throw new ServiceException( "XML could not be parsed: " + e.getMessage());
		}
	}

	/**
	 * Input node (a DOM Document or Element); output document, whose one key is the root element's name.
	 * An element becomes an IData: its attributes as "@name" Strings, then its child elements by name in document
	 * order (a repeated name an IData[], or a String[] when all are text-only; a single one its value), and its own
	 * text, when it has some, as "*body". An element with no attributes and no child elements becomes its trimmed
	 * text, or an empty IData when it has no text.
	 */
	public static final void xmlNodeToDocument( IData pipeline)
		throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		Object node = IDataUtil.get( cursor, "node");
		Element root;
		if( node instanceof Document)
			root = ((Document) node).getDocumentElement();
		else if( node instanceof Element)
			root = (Element) node;
		else
			throw new ServiceException( "Input 'node' must be an XML document or element.");
		if( root == null)
			throw new ServiceException( "Input 'node' has no root element.");

		IData document = IDataFactory.create();
		IDataUtil.put( document.getCursor(), root.getTagName(), toValue( root));
		IDataUtil.put( cursor, "document", document);
	}

	private static Object toValue( Element element)
	{
		NamedNodeMap attributes = element.getAttributes();
		LinkedHashMap children = new LinkedHashMap();
		StringBuffer text = new StringBuffer();
		for( Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if( child instanceof Element)
			{
				String name = ((Element) child).getTagName();
				ArrayList values = (ArrayList) children.get( name);
				if( values == null)
				{
					values = new ArrayList();
					children.put( name, values);
				}
				values.add( toValue( (Element) child));
			}
			else if( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				text.append( child.getNodeValue());
			}
		}
		String body = text.toString().trim();

		if( attributes.getLength() == 0 && children.isEmpty())
			return body.length() > 0 ? (Object) body : IDataFactory.create();

		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for( int i = 0; i < attributes.getLength(); i++)
		{
			Attr attribute = (Attr) attributes.item( i);
			cursor.insertAfter( "@" + attribute.getName(), attribute.getValue());
		}
		for( Iterator it = children.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			ArrayList values = (ArrayList) entry.getValue();
			cursor.insertAfter( (String) entry.getKey(), values.size() == 1 ? values.get( 0) : toArray( values));
		}
		if( body.length() > 0)
			cursor.insertAfter( "*body", body);
		return data;
	}

	/** A String[] when all values are text, else an IData[] (a text value as {*body=text}). */
	private static Object toArray( ArrayList values)
	{
		boolean allText = true;
		for( int i = 0; i < values.size(); i++)
			allText &= values.get( i) instanceof String;
		if( allText)
			return values.toArray( new String[values.size()]);
		IData[] array = new IData[values.size()];
		for( int i = 0; i < array.length; i++)
		{
			Object value = values.get( i);
			if( value instanceof String)
			{
				array[i] = IDataFactory.create();
				IDataUtil.put( array[i].getCursor(), "*body", value);
			}
			else
			{
				array[i] = (IData) value;
			}
		}
		return array;
	}
}
