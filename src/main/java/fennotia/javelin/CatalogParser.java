/*
 * SAX handler that fills a fresh Catalog while an XML catalog is parsed. startElement records the
 * current tag and opens a Document or CatalogURL block. characters gathers text. endElement then
 * stores that text as the catalog URL or as one field of the current CatalogItem, or it appends
 * the finished item to the catalog's document list. getCatalog returns whatever has been filled so
 * far.
 */
package fennotia.javelin;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Parser for an XML catalog file.
 */
public class CatalogParser extends DefaultHandler {
	/**
	 * Name of the most recently started element; it is cleared at every end tag, so only an
	 * element with no child tag between its start and end sets a field.
	 */
	private String currentTag = "";
	private Catalog catalog;
	private CatalogItem currentDocument = null;
	private boolean inDocument = false;
	private boolean inCatalogUrl = false;
	/**
	 * Text gathered since the last start or end tag, whichever came later.
	 */
	private String text = "";
	
	/** Constructor.
	 */
	public CatalogParser() {
		catalog = new Catalog();
	}
	
	/** Returns catalog filled by the parser.
	 * @return Filled catalog. 
	 */
	public Catalog getCatalog() {
		return catalog;
	}
	
    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may deliver one element's text in several chunks, so chunks are appended rather than
        // replacing each other.
        text += new String(ch, start, length);
    }
    
    @Override
    public void endElement(String nsURI, String strippedName, String tagName)
    {
        // Items are appended in the order their Document blocks close, so the list keeps document
        // order.
        if (inDocument && tagName.equals("Document")) {
        	inDocument = false;
        	catalog.getDocuments().add(currentDocument);
        	currentDocument = null;
        }
        else if (inCatalogUrl && tagName.equals("CatalogURL")) {
            inCatalogUrl = false;
            // The URL is the text gathered since the most recent tag boundary, not all text inside
            // CatalogURL.
            catalog.setCatalogUrl(text);
        }
        else if (currentTag.equals("Name")) {
        	// Matched on currentTag, not on tagName: in <Name>A<b/>B</Name>, the end of b resets
        	// currentTag to "", so the closing Name tag sets nothing.
        	currentDocument.setName(text);
        }
        else if (currentTag.equals("URL")) {
        	currentDocument.setUrl(text);
        }
        else if (currentTag.equals("ThumbURL")) {
        	currentDocument.setThumbUrl(text);
        }
        else if (currentTag.equals("Subtitle")) {
        	currentDocument.setSubtitle(text);
        }
        else if (currentTag.equals("ISBN")) {
        	currentDocument.setIsbn(text);
        }
        else if (currentTag.equals("PublisherName")) {
           currentDocument.setPublisherName(text);
        }
        else if (currentTag.equals("PublisherURL")) {
        	currentDocument.setPublisherUrl(text);
        }
        else if (currentTag.equals("Authors")) {
           currentDocument.setAuthors(text);
        }
        else if (currentTag.equals("AuthorURL")) {
        	currentDocument.setAuthorUrl(text);
        }
        else if (currentTag.equals("Language")) {
           currentDocument.setLanguage(text); 
        }
        else if (currentTag.equals("Edition")) {
            currentDocument.setEdition(text);
        }
        else if (currentTag.equals("Description")) {
            currentDocument.setDescription(text);
        }
        else if (currentTag.equals("Review")) {
           currentDocument.setReview(text); 
        }
        else if (currentTag.equals("PrintLength")) {
            currentDocument.setPrintLength(text);
        }
        else if (currentTag.equals("PublicationDate")) {
            currentDocument.setPublicationDate(text);
        }
        else if (currentTag.equals("Price")) {
        	currentDocument.setPrice(text);
        }
        else if (currentTag.equals("CurrencyCode")) {
        	currentDocument.setCurrencyCode(text);
        }
        
        // Reset after every end tag, so the next element starts from empty text and no current
        // tag.
        text = "";
        currentTag = "";
    }
    
    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes)
    {
        currentTag = tagName;
        
        // Cleared at each start tag as well, so text lying before a child element is dropped.
        text = "";
        
        // Nested Document/CatalogURL elements do not start a new block.
        if (inDocument || inCatalogUrl) {
        	// Child tags still update currentTag and text above, which is how field values inside
        	// a Document are captured.
        	return;
        }
        
        if (tagName.equals("Document")) {
        	inDocument = true;
        	currentDocument = new CatalogItem();
        }
        else if (tagName.equals("CatalogURL")) {
        	inCatalogUrl = true;
        }
    }
}
