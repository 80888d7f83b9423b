/*
 * A Serializable record of a document's open, page and print counts plus a code string. Each
 * setter also stamps m_date with the current time, so getDate reports when any value last changed.
 * m_nTest starts at 101 and has no setter. toString shows only the open count and the code.
 */
package fennotia.javelin;

import java.io.Serializable;

public class DocumentCounters implements Serializable {
	/**
	 * Fixed so that stored instances still deserialize as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -4241444688838298816L;
	private int m_nTest = 101;
	private int m_nPrintCounter = 0;
	private int m_nPageCounter = 0;
	private int m_nOpenCounter = 0;
	private String m_sCode = "";
	private java.util.Date m_date = new java.util.Date();

	public String getCode() {
		return m_sCode;
	}

	public java.util.Date getDate() {
		return m_date;
	}

	public int getOpenCounter() {
		return m_nOpenCounter;
	}

	public int getPageCounter() {
		return m_nPageCounter;
	}

	public int getPrintCounter() {
		return m_nPrintCounter;
	}
	
	public int getTest() {
		return m_nTest;
	}

	public void setCode(String sCode) {
		this.m_sCode = sCode;
		m_date = new java.util.Date();
	}

	public void setOpenCounter(int nOpenCounter) {
		m_nOpenCounter = nOpenCounter;
		m_date = new java.util.Date();
	}

	public void setPageCounter(int nPageCounter) {
		m_nPageCounter = nPageCounter;
		m_date = new java.util.Date();
	}

	public void setPrintCounter(int nPrintCounter) {
		this.m_nPrintCounter = nPrintCounter;
		m_date = new java.util.Date();
	}
	
	@Override
	public String toString() {
		String s;
		
		s = String.format("open:%d code:%s", this.getOpenCounter(), this.getCode());
		return s; 
	}
}
