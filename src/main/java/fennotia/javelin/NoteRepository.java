/*
 * Keeps notes in a Hashtable that maps an Integer page index to an ArrayList of Note. save writes
 * the whole table as one Java-serialized object, passed through DocumentParser.xorBytesWithKey
 * with the JavelinGlobal.deriveKeyA() key. load reads back only the classes that isNoteClass
 * accepts and falls back to an empty table on any failure. getAllNotes flattens all pages into one
 * array for display.
 */
package fennotia.javelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class NoteRepository {
	private Hashtable notesByPage = new Hashtable();
	
	private static final Set<String> NOTE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.Object", "java.lang.String", "java.lang.Number", "java.lang.Integer",
			"java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Float",
			"java.lang.Double", "java.lang.Boolean", "java.lang.Character",
			"java.util.Hashtable", "java.util.HashMap", "java.util.ArrayList",
			"java.util.Vector", "java.util.LinkedList", "java.util.Date"));

	/**
	 * Accepts the listed JDK classes and anything under fennotia.javelin.; array names lose their
	 * leading '[' marks first, so "[I" is accepted as a primitive array and "[[Ljava.lang.String;"
	 * is checked as java.lang.String.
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
	
	private void reindex() {
		// The result is discarded because the walk exists only to cast every stored element; a
		// non-ArrayList page or a non-Note entry throws, and load then falls back to an empty
		// table.
		getAllNotes();
	}
	
	public boolean removePage(int page) {
		boolean removed = false;
		Integer pageIndex = Integer.valueOf(page);
		ArrayList l = (ArrayList) notesByPage.remove(pageIndex);
		removed = (l != null);
		return removed;
	}
	
	public boolean putPage(int page, ArrayList notes) {
		boolean added = false;
		Integer pageIndex = Integer.valueOf(page);
		// Returns true only when a list already existed for the page and was replaced; notes must
		// not be null, because Hashtable rejects null values.
		ArrayList l = (ArrayList) notesByPage.put(pageIndex, notes);
		added = (l != null);
		return added;
	}
	
	public boolean load(String path) {
		boolean success = false;
		if (JavelinFiles.fileExists(path) == false) {
			notesByPage = new Hashtable();
		} else {
			byte[] input = JavelinFiles.readFileWithStatus(path, new StringBuilder());
			if (input == null) {
				notesByPage = new Hashtable();
			} else {
				// Must use the same xorBytesWithKey call and key as save; otherwise readObject
				// fails and the table resets to empty.
				byte[] decoded = DocumentParser.xorBytesWithKey(input, JavelinGlobal.deriveKeyA());
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
					ObjectInputStream in = openNotesStream(bais);
					notesByPage = (Hashtable)in.readObject();
					reindex();
					in.close();
					bais.close();
					success = true;
				} catch (Exception ex) {
					notesByPage = new Hashtable();
				}
			}
		}
		return success;
	}
	
	public Note[] getAllNotes() {
		Vector notesVec = new Vector();
		// Order follows Hashtable iteration, not page number.
		for (Object oPageNotes : notesByPage.values()) {
			ArrayList pageNotes = (ArrayList) oPageNotes;
			if (pageNotes != null) {
				for (int i = 0; i < pageNotes.size(); i++) {
					notesVec.add((Note)pageNotes.get(i));
				}
			}
		}
		return (Note[]) notesVec.toArray(new Note[0]);
	}
	
	public boolean save(String path) {
		boolean saved = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(notesByPage);
			oos.flush();
			baos.flush();
			byte[] input = baos.toByteArray();
			input = DocumentParser.xorBytesWithKey(input, JavelinGlobal.deriveKeyA());
			oos.close();
			baos.close();
			JavelinFiles.writeBytes(input, path);
			saved = true;
		} catch (IOException ex) {
			
		}
		return saved;
	}
}
