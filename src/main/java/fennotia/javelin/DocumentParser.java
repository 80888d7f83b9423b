/*
 * Parses and decodes protected document data using a repeating 32-character XOR key. parseDocument
 * checks an eight-byte signature and reads a little-endian header length. It then XOR-decodes the
 * record block after a fixed 144-byte prefix and walks it as type/size/name records, copying
 * recognised values into SessionData. The other methods XOR whole buffers, optionally from an
 * offset, with a key from JavelinGlobal, JavelinFiles or the caller. Read helpers swallow errors
 * and return "" or -1, so failure surfaces as status codes, null results or a stopped record loop.
 */
package fennotia.javelin;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.Charset;

public class DocumentParser
{
	private static char[] primaryKey = new char[32]; // placeholder key
	private static char[] secondaryKey = new char[32]; // placeholder key
	private static char[] emptyKeyA = new char[] { };
	private static char[] emptyKeyB = new char[] { };
	public static int parseDocument(byte[] data, SessionData doc)
	{
		// Status is 0 on success, -19 without the signature, -23 when a length falls outside 100
		// to 10240, and -30 on any exception. data needs at least eight bytes, since the signature
		// check runs outside the try.
		int status = 0;
		if(data[0] == '{' && data[1] == 'D' && data[2] == 'R' && data[3] == 'M' && data[4] == 'P' && data[5] == 'D' && data[6] == 'K' && data[7] == '}')
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try
			{
				byte b;
				for(int i = 0; i < 8; i++)
					b = dis.readByte();
				int header1 = readInt32(dis);
				int length = readInt32(dis);
				
				// Bytes 16 to 31 are copied straight from the raw array, which is where the stream
				// stands after the signature and the two ints.
				for(int i = 0; i < 16; i++)
					doc.maskBytes[i] = data[i + 16];
				// the property records follow a 144 byte header
				int headerLength = 144;
				// Example: length 400 leaves 256 record bytes, data[144] to data[399]. Length 200
				// leaves 56 and is rejected because that is under 100.
				int length1 = length - headerLength;

				if(length1 < 100 || length < 100 || length1 > 10240 || length > 10240)
				{
					status = -23;
				}
				else
				{
					byte[] bytes = new byte[length1];				
					for(int i = 0; i < length1; i++)
						bytes[i] = data[i + headerLength];
					byte[] decryptedBytes = xorBytes(bytes);
					ByteArrayInputStream bais1 = new ByteArrayInputStream(decryptedBytes);
					DataInputStream dis1 = new DataInputStream(bais1);
		
					// Each record starts with three little-endian ints. The loop ends at the first
					// record readProperty rejects, including the -1 type read once the block is
					// exhausted.
					int tag = readInt32(dis1);
					int type = readInt32(dis1);
					int dataLength = readInt32(dis1);
					while(readProperty(dis1, tag, type, dataLength, doc))
					{
						tag = readInt32(dis1);
						type = readInt32(dis1);
						dataLength = readInt32(dis1);
					}
					dis1.close();
					dis1 = null;
		
					dis.close();
					dis = null;
					bais = null;
					doc.headerSize = length;
				}
				
			}
			catch(Exception e)
			{
				status = -30;
			}
		}
		else
		{
			status = -19;
		}

		return status;
	}

	public static MemoryStream decryptToStream(Context ctx, byte[] data, int offset)
	{
		// Returns null if anything throws, such as a key shorter than 32 characters.
		MemoryStream result = null;
		try
		{
			int length = data.length - offset;
			// Because 4194304 is a multiple of 32, the key position stays aligned across chunk
			// boundaries. A 10 MiB input is written as 4, 4 and 2 MiB, and the output matches
			// xorBytesWithOffset byte for byte.
			byte[] chunk = new byte[4194304];
			result = new MemoryStream(length);
			char[] key = JavelinGlobal.getKeyBytes();
			int index = 0;
			while(index < length)
			{
				int index2 = 0;
				int numBytes = 0;
				// fill the chunk buffer, cycling through the 32 character key
				while(index2 < 4194304 && index < length)
				{
					for(int km = 0; km < 32 && index < length && index2 < 4194304; km++, index2++, numBytes++)
					{
						chunk[index2] = (byte)(data[index + offset] ^ key[km]);
						index++;
					}
				}
				result.writeBytes(chunk, numBytes);
			}
		}
		catch(Exception e)
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads two-byte units until a 0x00 0x00 pair, keeping only the first byte of each as a char.
	 * ASCII stored as UTF-16LE therefore survives. A read error returns "" and discards what was
	 * gathered.
	 */
	private static String readString(DataInputStream dis)
	{
		String s = "";
		try
		{
			byte b1;
			byte b2;
			StringBuilder sb = new StringBuilder();
			while(true)
			{
				b1 = dis.readByte();
				b2 = dis.readByte();
				if(b1 == 0x00 && b2 == 0x00)
				{
					break;
				}
				else
				{
					sb.append((char)b1);
				}
			}
			s = sb.toString();
		}
		catch(Exception e)
		{
		}
		return s;
	}
	
	/**
	 * Collects byte pairs up to a 0x00 0x00 terminator and decodes them without it. 1023 units
	 * plus the terminator fill the 2048-byte buffer exactly. A longer string throws, and the
	 * swallowed exception leaves "".
	 */
	private static String readStringWithCharset(DataInputStream dis, String charset)
	{
		String s = "";
		try
		{
			int count = 0;
			byte[] bytes = new byte[2048];
			for(int i = 0; i < 2048; i++)
				bytes[i] = 0;
			while(true)
			{
				bytes[count++] = dis.readByte();
				bytes[count++] = dis.readByte();
				if(bytes[count - 2] == 0x00 && bytes[count - 1] == 0x00)
					break;
			}
			s = new String(bytes, 0, count - 2, Charset.forName(charset));
			s = new String(s);
		}
		catch(Exception e) { }
		return s;
	}
	
	private static String readUtf16String(DataInputStream dis)
	{
		return readStringWithCharset(dis, "UTF-16LE");
	}
	
	private static long readInt64(DataInputStream dis)
	{
		long i = -1;
		try
		{
			i = (long)(dis.readByte() & 0xFF) | ((long)(dis.readByte() & 0xFF) << 8) | 
					((long)(dis.readByte() & 0xFF) << 16) | ((long)(dis.readByte() & 0xFF) << 24) | 
					((long)(dis.readByte() & 0xFF) << 32) | ((long)(dis.readByte() & 0xFF) << 40) | 
					((long)(dis.readByte() & 0xFF) << 48) | ((long)(dis.readByte() & 0xFF) << 56);
		}
		catch(Exception e) { }
		return i;
	}

	/**
	 * Little-endian: bytes 01 02 00 00 give 513. The -1 returned at end of stream is what ends
	 * parseDocument's record loop.
	 */
	private static int readInt32(DataInputStream dis)
	{
		int i = -1;
		try
		{
			i = (dis.readByte() & 0xFF) | ((dis.readByte() & 0xFF) << 8) | ((dis.readByte() & 0xFF) << 16) | ((dis.readByte() & 0xFF) << 24);
		}
		catch(Exception e) { }
		return i;
	}

	/**
	 * Low byte first, then cast to short, so FF FF reads as -1, the same value a failed read
	 * gives.
	 */
	private static short readInt16(DataInputStream dis)
	{
		short i = -1;
		try
		{
			i = (short)((dis.readByte() & 0xFF) | ((dis.readByte() & 0xFF) << 8));
		}
		catch(Exception e) { }
		return i;
	}

	/**
	 * Reads the value by type, then the name, and stores the value when both name and type match a
	 * branch. Returns false for an unknown type or a size that differs from the fixed width of
	 * types 0, 1, 5 and 6.
	 */
	private static boolean readProperty(DataInputStream dis, int tag, int type, int size, SessionData doc)
	{
		boolean success = true;
		String s = "";
		String name;
		int i = 0;
		long l = 0;
		short sh = 0;
		double d = 0.0;
		try
		{
			switch(type)
			{
				case 0:
					if(size != 4)
					{
						success = false;
						break;
					}
					i = readInt32(dis);
					break;
					
				case 1:
					if(size != 4)
					{
						success = false;
						break;
					}
					i = readInt32(dis);
					break;
					
				case 6:
					if(size != 2)
					{
						success = false;
						break;
					}
					sh = readInt16(dis);
					break;
	
				case 5:
					if(size != 8)
					{
						success = false;
						break;
					}
					l = readInt64(dis);
					break;
					
				// Types 2, 3, 4 and 7 ignore the declared size. Type 2 reads a big-endian double
				// through DataInputStream, unlike the little-endian helpers.
				case 2:
					d = dis.readDouble();
					break;
					
				case 3:
					s = readUtf16String(dis);
					break;
					
				case 4:
					dis.readByte();
					break;
					
				case 7:
					break;
					
				default:
					success = false;
					break;
			}		
			// Values of types 1, 4 and 7 are consumed, but no branch below stores them. Unlisted
			// names are skipped and still count as success.
			if(success)
			{
				name = readString(dis);
				if(name.equals("") && type == 0) { doc.accessCount = i; }
				else if(name.equals("DocName") && type == 3) { doc.docName = s; }
				else if(name.equals("DocDescription") && type == 3) { doc.docDescription = s; }
				else if(name.equals("") && type == 0) { doc.auxValue = i; }
				else if(name.equals("Version") && type == 2) { doc.version = d; }
				else if(name.equals("UploadDate") && type == 0) { doc.uploadDate = i; }
				else if(name.equals("DocSize") && type == 0) { doc.docSize = i; }
				else if(name.equals("") && type == 3) { doc.auxLabel = s; }
				else if(name.equals("OwnerID") && type == 0) { doc.ownerId = i; }
				else if(name.equals("CreatorID") && type == 0) { doc.creatorId = i; }
				else if(name.equals("DocState") && type == 5) { doc.docState = l; }
				else if(name.equals("Expires") && type == 0) { doc.expires = i; }
				else if(name.equals("") && type == 3) { doc.auxNote = s; }
				else if(name.equals("StartDate") && type == 0) { doc.numPages = i; }
				else if(name.equals("ExpiryDate") && type == 0) { doc.offsetValue = i; }
				else if(name.equals("OpenCount") && type == 0) { doc.pageIndex = i; }
				else if(name.equals("PrintCount") && type == 0) { doc.quality = i; }
				else if(name.equals("PrintPages") && type == 0) { doc.retryCount = i; }
				else if(name.equals("AskPassword") && type == 6) { doc.askPassword = sh; }
				else if(name.equals("MustBeOnline") && type == 6) { doc.mustBeOnline = sh; }
				else if(name.equals("EnableClipboard") && type == 6) { doc.enableClipboard = sh; }
				else if(name.equals("BlockGrabbers") && type == 6) { doc.blockGrabbers = sh; }
				else if(name.equals("ExpiresAfter") && type == 0) { doc.widthValue = i; }
				else if(name.equals("TotalSize") && type == 0) { doc.totalSize = i; }
				else if(name.equals("Initialised") && type == 6) { doc.initialised = sh; }
				else if(name.equals("UserID") && type == 0) { doc.userId = i; }
				else if(name.equals("FontName") && type == 3) { doc.fontName = s; }
				else if(name.equals("FontStyle") && type == 6) { doc.fontStyle = sh; }
				else if(name.equals("FontSize") && type == 6) { doc.fontSize = sh; }
				else if(name.equals("FontColour") && type == 0) { doc.fontColour = i; }
				else if(name.equals("Direction") && type == 0) { doc.direction = i; }	
				else if(name.equals("FromPage") && type == 0) { doc.fromPage = i; }	
				else if(name.equals("ToPage") && type == 0) { doc.toPage = i; }	
				else if(name.equals("Opacity") && type == 6) { doc.opacity = sh; }	
				else if(name.equals("Vert") && type == 0) { doc.vert = i; }	
				else if(name.equals("") && type == 0) { doc.watermarkOption = i; }	
				else if(name.equals("WMText") && type == 3) { doc.wmText = s; }	
				else if(name.equals("WMType") && type == 6) { doc.wmType = sh; }	
			}
		}
		catch(Exception e)
		{
			success = false;
		}

		return success;
	}
	
	/**
	 * Reports whether File.delete succeeded for the path from JavelinFiles.getIntFilePath; any
	 * exception gives false.
	 */
	public static boolean deleteFile(Context ctx)
	{
		boolean result = false;
		try
		{
			File f = new File(JavelinFiles.getIntFilePath());
			result = f.delete();
		}
		catch(Exception e) { }
		return result;
	}
	
	/**
	 * Byte n is XORed with key[n % 32], keeping only the low eight bits of each char, so applying
	 * it twice restores the data. The key must hold at least 32 characters.
	 */
	public static byte[] xorBytes(byte[] data)
	{
		int length = data.length;
		byte[] buffer = new byte[length];
		char[] key = JavelinFiles.loadKeyChars();
		int index = 0;
		while(index < length)
		{
			for(int km = 0; km < 32 && index < length; km++, index++)
			{
				buffer[index] = (byte)(data[index] ^ key[km]);
			}
		}
		return buffer;
	}
	
	/**
	 * Same cycle as xorBytes, but it skips the first offset bytes and uses
	 * JavelinGlobal.getKeyBytes. The output is data.length - offset bytes long.
	 */
	public static byte[] xorBytesWithOffset(byte[] data, int offset)
	{
		int length = data.length - offset;
		byte[] buffer = new byte[length];
		char[] key = JavelinGlobal.getKeyBytes();
		int index = 0;
		while(index < length)
		{
			for(int km = 0; km < 32 && index < length; km++, index++)
			{
				buffer[index] = (byte)(data[index + offset] ^ key[km]);
			}
		}
		return buffer;
	}
	
	/**
	 * Returns null instead of throwing for a null or short key; only the first 32 characters are
	 * used.
	 */
	public static byte[] xorBytesWithKey(byte[] data, char[] key)
	{
		byte[] buffer = null;
		if(key != null && key.length >= 32)
		{
			int length = data.length;
			buffer = new byte[length];
			int index = 0;
			while(index < length)
			{
				for(int km = 0; km < 32 && index < length; km++, index++)
				{
					buffer[index] = (byte)(data[index] ^ key[km]);
				}
			}
		}
		return buffer;
	}
}
