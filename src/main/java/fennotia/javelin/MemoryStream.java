/*
 * Growable in-memory byte buffer that the PDF library reads and writes through the
 * com.radaee.pdf.b interface. It keeps a cursor (m_nPos) and a logical length (m_nWritten) apart
 * from the array's capacity. Writes copy at the cursor, grow the array when needed and set the
 * length to where they end, and reads copy from the cursor up to that length. save dumps the data
 * to a plain file. saveDRMZ keeps an existing file's header and rewrites the rest with the buffer
 * passed through DocumentParser.xorBytesWithOffset. close drops the buffer, after which reads and
 * writes return 0 and saves return false.
 */
package fennotia.javelin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MemoryStream implements com.radaee.pdf.b {
	private byte[] m_data = null;
	private int m_nPos = 0;
	// Length of the data: where the last write ended (the library rewrites a saved document from 0).
	private int m_nWritten = 0;

	public MemoryStream(int size)
	{
		m_data = new byte[size];
	}

	public MemoryStream(byte[] bytes)
	{
		m_data = bytes;
		// A wrapped array counts as fully written, so it can be read back from position 0 at once.
		m_nWritten = bytes.length;
	}
	
	public void close()
	{
		m_data = null;
		m_nPos = 0;
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}
	
	public int get_size() 
	{
		if (m_data != null) {
			return m_nWritten;
		}
		return 0;
	}

	public int read(byte[] buffer) 
	{
		if (m_data == null) {
			return 0;
		}
		try {
			int size = buffer.length;
			// Clamps the last read to the bytes left before the logical length; a cursor already
			// at the end gets 0.
			if (m_nPos + buffer.length > m_nWritten)
			{
				size = m_nWritten - m_nPos;
			}
			System.arraycopy(m_data, m_nPos, buffer, 0, size);
			m_nPos += size;
			return size;
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean save(String path) 
	{
		if (m_data == null) {
			return false;
		}
		boolean bCreatedOK = false;
		OutputStream out = null;
      
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			out.write(m_data, 0, m_nWritten);
		} catch (Exception e) {
			try {
				out.close();
			} catch (Exception e2) {
			}
			return false;
		}
		try {
			out.close();
			bCreatedOK = true;
		} catch (Exception e) {
		}
		

		return bCreatedOK;
	}

	public boolean saveDRMZ(String path)
	{
		if (m_data == null) {
			return false;
		}
        try {
	        SessionData sd = JavelinFiles.parseFileHeader(path);
			if (sd != null) {
		        // The header is read from the target file before it is reopened for writing,
		        // because opening the FileOutputStream truncates the file.
		        byte[] header = JavelinFiles.readBytes(path, sd.headerSize);
		        if (header != null) {
			        File fo = new File(path);
			        FileOutputStream fp1 = new FileOutputStream(fo);
			        fp1.write(header, 0, sd.headerSize);
			        
			        byte[] buffer = new byte[16 * 1024];
			        int read = 0;
			        // Reading restarts at 0 and goes in 16 KB chunks; a chunk shorter than the
			        // buffer marks the end.
			        seek(0);
			        while (true) 
			        {
			        	read = read(buffer);
		        		byte[] encoded = DocumentParser.xorBytesWithOffset(buffer, 
		        								0);
		        		if (encoded != null) {
							// The whole buffer is encoded but only the read count is written, so
							// leftover bytes from the previous chunk are not copied out.
							fp1.write(encoded, 0, read);
						} else {
							break;
						}
			        	if (read != buffer.length) {
			        		break;
			        	}
			        }
			        fp1.close();
		        	return true;
		        }
			}
        } catch (Exception e) {
        }				
        return false;
	}

	public void seek(int offset) 
	{
		m_nPos = offset;
	}

	public int tell() 
	{
		return m_nPos;
	}

	public int write(byte[] buffer) 
	{
		if (m_data == null) {
			return 0;
		}
		try {
			// Grows by the shortfall or 100 KB, whichever is larger. A 300-byte array at position
			// 0 taking 500 bytes is short by 200, so it grows to 300 + 102400.
			if (m_data.length < m_nPos + buffer.length) {
				int size = (m_nPos + buffer.length) - m_data.length;
				int grow = 100 * 1024;
				if (size >= grow) {
					grow = size;
				}
				m_data = Arrays.copyOf(m_data, grow + m_data.length);
			}
			System.arraycopy(buffer, 0, m_data, m_nPos, buffer.length);
			m_nPos += buffer.length;
			// The length follows the cursor, so a write after seeking back shortens the logical
			// length to the end of that write.
			m_nWritten = m_nPos;
			return buffer.length;
		} catch (Exception e) {
			return 0;
		}
	}

	public int writeBytes(byte[] buffer, int length) 
	{
		if (m_data == null) {
			return 0;
		}
		try {
			if (m_data.length < m_nPos + length) {
				int size = (m_nPos + length) - m_data.length;
				// Same growth rule as write but with a 1 KB minimum, and only the first length
				// bytes of buffer are copied.
				int grow = 1 * 1024;
				if (size >= grow) {
					grow = size;
				}
				m_data = Arrays.copyOf(m_data, grow + m_data.length);
			}
			System.arraycopy(buffer, 0, m_data, m_nPos, length);
			m_nPos += length;
			m_nWritten = m_nPos;
			return length;
		} catch (Exception e) {
			return 0;
		}		
	}

	public boolean writeable() 
	{
		return m_data != null;
	}

}
