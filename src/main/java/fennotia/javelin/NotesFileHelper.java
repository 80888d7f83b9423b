/*
 * Reads and writes a notes Hashtable as plain Java serialization, in a sidecar file named after
 * the document path plus ".nfo". Unlike NoteRepository, it applies no XOR step. Reading filters
 * classes through the same allow-list check, and every failure yields an empty table instead of an
 * exception.
 */
package fennotia.javelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class NotesFileHelper {
	private static final Set<String> NOTE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.Object", "java.lang.String", "java.lang.Number", "java.lang.Integer",
			"java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Float",
			"java.lang.Double", "java.lang.Boolean", "java.lang.Character",
			"java.util.Hashtable", "java.util.HashMap", "java.util.ArrayList",
			"java.util.Vector", "java.util.LinkedList", "java.util.Date"));

	/**
	 * Same rule as NoteRepository.isNoteClass: strips array '[' marks, accepts primitive arrays
	 * such as "[B", and otherwise requires a listed JDK class or a fennotia.javelin. name.
	 */
	private static boolean isNoteClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		return NOTE_CLASSES.contains(n) || n.startsWith("fennotia.javelin.");
	}

	private static ObjectInputStream openNotesStream(ByteArrayInputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isNoteClass(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in notes");
				return super.resolveClass(desc);
			}
		};
	}

	public static Hashtable loadNotes(String filePath) {
		// filePath is the document path, not the .nfo path.
		return readNotes(filePath);
	}

	public static boolean saveNotes(String filePath, Hashtable notes) {
		boolean retVal = true;
		String notesPath = filePath + ".nfo";
		// A null table deletes the sidecar and still returns true; false comes only from an
		// IOException while serializing or writing.
		if (notes == null) {
			(new File(notesPath)).delete();
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(notes);
				out.flush();
				bytes.flush();
				byte[] toBeSaved = bytes.toByteArray();
				out.close();
				bytes.close();
				JavelinFiles.writeBytes(toBeSaved, notesPath);
			} catch (IOException ex) {
				retVal = false;
			}
		}
		return retVal;
	}
	
	public static Hashtable readNotes(String filePath) {
		String notesPath = filePath + ".nfo";
		Hashtable ht;
		// A missing file, an unreadable file, a non-Hashtable root object and any deserialization
		// failure all return a new empty Hashtable.
		if (!JavelinFiles.fileExists(notesPath))
			return new Hashtable();
		byte[] result = null;
		result = JavelinFiles.readFileWithStatus(notesPath, new StringBuilder());
		if (result == null) {
			ht = new Hashtable();
		} else try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(result);
			ObjectInputStream in = openNotesStream(bytes);
			ht = (Hashtable)in.readObject();
			in.close();
			bytes.close();
		} catch (Exception ex) {
			ht = new Hashtable();
		}
		return ht;
	}

}
