package fennotia.javelin;

/**
 * Items are ordered by name only.
 */
public class CatalogItem implements Comparable {
	private String name = "";
	private String path = ""; // Actual filename.
	private String fullPath = ""; // Full path to file.
	private String url = "";
	private String thumbUrl = "";
	private String thumbFileName = "";
	private String subtitle = "";
	private String isbn = "";
	private String publisherName = "";
	private String publisherUrl = "";
	private String authors = "";
	private String authorUrl = "";
	private String language = "";
	private String edition = "";
	private String description = "";
	private String review = "";
	/**
	 * Numeric fields are kept as strings with "0" defaults.
	 */
	private String printLength = "0";
	private String publicationDate = "";
	private String price = "0";
	private String currencyCode = "GBP";
	private String folder = null;
	private String imagePath = null;
	/**
	 * Defaults to 1. setFolder sets 0 for the parent entry, and Catalog ORs in 2 or replaces the
	 * value with 4.
	 */
	private int flags = 1;
	
	/**
	 * Set by setPath for a "drmz" extension and never reset to false.
	 */
	private boolean drm = false;
	
	public CatalogItem() {
	}
	
	public int compareByName(CatalogItem other) {
		return name.compareTo(other.getName());
	}

	public void setFlags(int f) {
		flags = f;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isDrm() {
		return drm;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
		// path, and with it the DRM flag, comes from the file name part of the URL.
		setPath(JavelinFiles.getFileName(url));
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	public void setFolder(String p) {
		folder = p;
		// Flags 0 mark this item as the parent folder entry.
		setFlags(0);
	}
	
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not a CatalogItem.
		return compareByName((CatalogItem)another);
	}

	public int getFlags() {
		return flags;
	}
	
	/**
	 * @param thumbUrl the thumbUrl to set
	 */
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
		setThumbFileName(JavelinFiles.getFileName(thumbUrl));
	}

	public String getFolder() {
		return folder;
	}
	
	/**
	 * @param subtitle the subtitle to set
	 */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * @return the thumbUrl
	 */
	public String getThumbUrl() {
		return thumbUrl;
	}

	/**
	 * @param isbn the isbn to set
	 */
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * @param publisherName the publisherName to set
	 */
	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	/**
	 * @return the isbn
	 */
	public String getIsbn() {
		return isbn;
	}

	/**
	 * @param publisherUrl the publisherUrl to set
	 */
	public void setPublisherUrl(String publisherUrl) {
		this.publisherUrl = publisherUrl;
	}

	/**
	 * @return the publisherName
	 */
	public String getPublisherName() {
		return publisherName;
	}

	/**
	 * @param authors the authors to set
	 */
	public void setAuthors(String authors) {
		this.authors = authors;
	}

	/**
	 * @return the publisherUrl
	 */
	public String getPublisherUrl() {
		return publisherUrl;
	}

	/**
	 * @param authorUrl the authorUrl to set
	 */
	public void setAuthorUrl(String authorUrl) {
		this.authorUrl = authorUrl;
	}

	/**
	 * @return the authors
	 */
	public String getAuthors() {
		return authors;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the edition
	 */
	public String getEdition() {
		return edition;
	}

	/**
	 * @param edition the edition to set
	 */
	public void setEdition(String edition) {
		this.edition = edition;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the printLength
	 */
	public String getPrintLength() {
		return printLength;
	}

	/**
	 * @param review the review to set
	 */
	public void setReview(String review) {
		this.review = review;
	}

	/**
	 * @return the publicationDate
	 */
	public String getPublicationDate() {
		return publicationDate;
	}

	/**
	 * @param printLength the printLength to set
	 */
	public void setPrintLength(String printLength) {
		this.printLength = printLength;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param publicationDate the publicationDate to set
	 */
	public void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}

	/**
	 * @return the thumbFileName
	 */
	public String getThumbFileName() {
		return thumbFileName;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the imagePath
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * @param currencyCode the currencyCode to set
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setPath(String path)
	{
		// The comparison ignores case. A later path with another extension leaves drm true.
		if (JavelinFiles.getExtension(path).toLowerCase().equals("drmz"))
			drm = true;
		this.path = path;
	}

	/**
	 * @param thumbFileName the thumbFileName to set
	 */
	public void setThumbFileName(String thumbFileName) {
		this.thumbFileName = thumbFileName;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * @param imagePath the imagePath to set
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setFullPath(String p) {
		fullPath = p;
	}
}
