/*
 * Reads and edits a servlet deployment descriptor (web.xml). getMobileRestMapping scans a fixed
 * relative path line by line for the mobile servlet mapping and returns its URL path segment,
 * falling back to "cfmobile". enableCORS and isCORSEnabled look for web.xml in three candidate
 * places under a webroot, parse it with a builder from XMLUtils, and check the filter and
 * filter-mapping children of web-app for a filter-name of MobileCORSFilter. enableCORS then adds
 * or removes those entries and writes the whole document back. All three methods log errors rather
 * than throwing them.
 */
package coldfusion.mobile;

import coldfusion.util.XMLUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileServlet
{
	private static final Logger logger = LoggerFactory.getLogger(MobileServlet.class);
	public static String getMobileRestMapping()
	{
		// The path is relative to the process working directory, so the result depends on where
		// the server was started.
		String webxml = ".."+File.separator+"wwwroot"+File.separator+"WEB-INF"+File.separator+"web.xml";
		if(!new File(webxml).exists())
        {
			return "cfmobile";
        }

		BufferedReader reader = null;
		try
		{
		    reader = new BufferedReader(new FileReader(webxml));
		    String line = null;
		    boolean mappingFound = false;
		    int count = 0;
		    while ((line = reader.readLine()) != null)
			{
		    	// The line is lowercased before matching, so case is ignored, but the whole tag
		    	// must sit on one line with exactly this spacing and quoting.
		    	if(line.toLowerCase().contains("<servlet-mapping id=\"coldfusion_mapping_mobile\">"))
		    	{
		    		mappingFound = true;
		    		count++;
		    		continue;
		    	}

		    	if(mappingFound)
		    	{
		    		if(count == 2)
		    		{
		    			String mapping = line.split("/")[1];
		    			return mapping;
		    		}
		    		count++;
		    	}
			}
		}
		catch(Exception io)
		{
			logger.error(io.getMessage(), io);
		}
		finally
		{
			try
            {
	            if(reader != null)
	            {
	            	reader.close();
	            }
            }
            catch(IOException ioe)
            {
            	logger.error(ioe.getMessage(), ioe);
            }
		}
		// Reached when the mapping is not found or when reading fails.
		return "cfmobile";
	}

	public static void enableCORS(String webroot, boolean enable)
	{
	    DocumentBuilderFactory factory = null;
	    
	    // Candidate locations are tried in order, and the first one that exists is used; if none
	    // exists the method returns without doing anything.
	    String webxml = webroot+File.separator+"WEB-INF"+File.separator+"web.xml";
        if(!new File(webxml).exists())
        {
            webxml = webroot+File.separator+".."+File.separator+"runtime"+File.separator+"conf"+File.separator+"web.xml";
        }
        if(!new File(webxml).exists())
        {
            webxml = webroot+File.separator+".."+File.separator+".."+File.separator+"web.xml";
        }
        if(!new File(webxml).exists())
        {
        	return;
        }
		
		boolean isFilterPresent = false;
		try
		{
		    factory = XMLUtils.createSecureDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			File file = new File(webxml);
			file.setWritable(true);
			Document mainDoc = builder.parse(file);
			// Only the first web-app element is searched and edited.
			Node parsedDoc = mainDoc.getElementsByTagName("web-app").item(0);
			NodeList nodes = parsedDoc.getChildNodes();
			// c is fixed before the loop, while removals shorten the live child list. Indices past
			// the new end then return null, which the check below skips.
			int c = nodes.getLength();
			for(int i=0; i<c; i++)
			{
				Node node = nodes.item(i);
				if(node == null)
				{
					continue;
				}
					
				if(node.getNodeName().equals("filter") || node.getNodeName().equals("filter-mapping"))
				{
					NodeList inodes = node.getChildNodes();
					for(int ii = 0; ii <inodes.getLength(); ii++)
					{
						Node inode = inodes.item(ii);
						if(inode.getNodeName().equals("filter-name"))
						{
							NodeList iinodes = inode.getChildNodes();
							for(int iii = 0; iii < iinodes.getLength(); iii++)
							{
								Node iinode = iinodes.item(iii);
								if(iinode.getNodeValue()==null)
								{
									continue;
								}
								// The filter-name text is compared without regard to case.
								if(iinode.getNodeValue().equalsIgnoreCase("MobileCORSFilter"))
								{
									isFilterPresent = true;
									if(!enable)
									{
										// Removing the node shifts its later siblings down by one,
										// so i is decremented to revisit the same index. The break
										// ends only the text-node loop.
										parsedDoc.removeChild(node);
										i--;
										break;
									}
								}
							}
						}
					}
				}
			}
			// If either a filter or a filter-mapping already names MobileCORSFilter, nothing is
			// added. Otherwise both elements are appended at the end of web-app.
			if(!isFilterPresent && enable)
			{
				String xml = "<filter> <filter-name>MobileCORSFilter</filter-name> <filter-class>coldfusion.bootstrap.BootstrapFilter</filter-class>"+
				"<init-param>   <param-name>filter.class</param-name>    <param-value>coldfusion.mobile.CORSFilter</param-value>  </init-param></filter>";
				// The fragment is parsed into its own document and imported with a deep copy,
				// because DOM nodes cannot be appended directly to a different document.
				Document doc2 = builder.parse(new ByteArrayInputStream(xml.getBytes()));
				Node node = mainDoc.importNode(doc2.getDocumentElement(), true);
				parsedDoc.appendChild(node);
				
				xml = "<filter-mapping>  <filter-name>MobileCORSFilter</filter-name>  <url-pattern>/*</url-pattern></filter-mapping>";
		    	doc2 = builder.parse(new ByteArrayInputStream(xml.getBytes()));
		    	node = mainDoc.importNode(doc2.getDocumentElement(), true);
		    	parsedDoc.appendChild(node);
				
			}

			// The document is rewritten even when nothing changed, and the default transformer's
			// formatting replaces the file's original layout.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Result output = new StreamResult(new File(webxml));
			Source input = new DOMSource(mainDoc);
			transformer.transform(input, output);
		}
		catch (Exception e) 
		{
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Uses the same file lookup and filter-name scan as enableCORS. It returns true on the first
	 * match, and false when no file exists, no match is found, or parsing fails.
	 */
	public static boolean isCORSEnabled(String webroot)
	{
	    DocumentBuilderFactory factory = null;
	    
	    String webxml = webroot+File.separator+"WEB-INF"+File.separator+"web.xml";
	    if(!new File(webxml).exists())
        {
            webxml = webroot+File.separator+".."+File.separator+"runtime"+File.separator+"conf"+File.separator+"web.xml";
        }
        if(!new File(webxml).exists())
        {
            webxml = webroot+File.separator+".."+File.separator+".."+File.separator+"web.xml";
        }
        if(!new File(webxml).exists())
        {
            return false;
        }
		
        try
        {
            factory = XMLUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            Document mainDoc = builder.parse(new File(webxml));
            Node parsedDoc = mainDoc.getElementsByTagName("web-app").item(0);
            NodeList nodes = parsedDoc.getChildNodes();
            int c = nodes.getLength();
            for(int i=0; i<c; i++)
            {
                Node node = nodes.item(i);
                if(node == null)
                {
                    continue;
                }
                    
                if(node.getNodeName().equals("filter") || node.getNodeName().equals("filter-mapping"))
                {
                    NodeList inodes = node.getChildNodes();
                    for(int ii = 0; ii <inodes.getLength(); ii++)
                    {
                        Node inode = inodes.item(ii);
                        if(inode.getNodeName().equals("filter-name"))
                        {
                            NodeList iinodes = inode.getChildNodes();
                            for(int iii = 0; iii < iinodes.getLength(); iii++)
                            {
                                Node iinode = iinodes.item(iii);
                                if(iinode.getNodeValue()==null)
                                {
                                    continue;
                                }
                                if(iinode.getNodeValue().equalsIgnoreCase("MobileCORSFilter"))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) 
        {
            logger.error(e.getMessage(), e);
        }
		return false;
	}
}
