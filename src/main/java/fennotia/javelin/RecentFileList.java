/*
 * Keeps a most-recent-first list of file path strings, stored with Java serialization in the
 * documents folder. The constructor loads any saved list, and addRecent moves an entry to the
 * front or inserts it there. save writes the whole list back, so changes are lost unless save is
 * called.
 */
package fennotia.javelin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecentFileList 
{
	private ArrayList items = new ArrayList();
	private String filePath = "";
	
	RecentFileList(String fileName)
	{
		filePath = JavelinFiles.getDocumentsPath()+"/"+fileName;
		readFile(filePath);
	}
	
	/**
	 * On any failure, such as a missing file or unreadable content, items keeps its current value,
	 * an empty list at construction, and false is returned.
	 */
	private boolean readFile(String path)
	{
		boolean result = true;
	    FileInputStream fileIn;
	    ObjectInputStream in = null;
	    try
	    {
	         fileIn = new FileInputStream(path);
	         in = new ObjectInputStream(fileIn);
	         items = (ArrayList)in.readObject();
	    }
	    catch(Exception exx)
	    {
	         result = false;
	    }
	    finally
	    {
	    	if(in != null)
	    	{
	    		try
	    		{
	    			in.close();
	    		}
	    		catch(Exception ex)
	    		{
	    			
	    		}
	    	}
	    }
		return result;
	}
	
	private boolean writeFile(String path)
	{
		boolean result = true;
		FileOutputStream fileOut;
		ObjectOutputStream out = null;
		try
		{
			fileOut = new FileOutputStream(path);
			out = new ObjectOutputStream(fileOut);
			out.writeObject(this.items);
		}
		catch(Exception exx)
		{
			result = false;
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		return result;
	}

	public int indexOfPath(String path)
	{
		int result = -1;
		// A path containing "///" matches any entry that starts with the text before it, e.g.
		// "a.pdf///3" matches a stored "a.pdf///7", so one entry is kept per file; other paths
		// need an exact match.
		int index = path.indexOf("///");
		if(index != -1)
		{
			String matchStr = path.substring(0, index);
			for(index = 0; index < items.size(); index++)
			{
				String val = (String)items.get(index);
				if(val.startsWith(matchStr))
				{
					result = index;
					break;
				}
			}
		}
		else
		{
			result = items.indexOf(path);
		}
		return result;
	}
	
	public List getItems()
	{
		return items;
	}
	
	public int addRecent(String file)
	{
		int index = indexOfPath(file);
		if(index >= 0)
			items.remove(index);
		// Whether new or repeated, the file always ends up at index 0, and nothing limits the
		// list's length.
		items.add(0, file);
		return items.size();
	}
	
	public void save()
	{
		writeFile(filePath);
	}
	
	/**
	 * Returns the first and therefore most recent entry starting with prefix, or an empty string
	 * if none does.
	 */
	public String findByPrefix(String prefix)
	{
		if(items == null)
			return "";
		for(int i = 0; i < items.size(); i++)
		{
			String val = (String)items.get(i);
			if(val.startsWith(prefix))
				return val;
		}
		return "";
	}

}
