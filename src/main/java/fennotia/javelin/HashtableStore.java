/*
 * Saves and restores a Hashtable as plain Java serialization at a file path, without the key
 * transform DocumentDatabase applies. readHashtable simply delegates to loadHashtable.
 */
package fennotia.javelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class HashtableStore {
    public static Hashtable readHashtable(String pathname) {
        return loadHashtable(pathname);
    }

    /**
     * Passing null deletes the file and reports success, so a later load yields an empty table.
     * Otherwise it returns false only when serialization throws.
     */
    public static boolean writeHashtable(String path, Hashtable data) {
        boolean success;
        if (data == null) {
            new File(path).delete();
            return true;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(buffer);
            // Keys and values must be Serializable, or this throws NotSerializableException and
            // the method returns false.
            objectStream.writeObject(data);
            objectStream.flush();
            buffer.flush();
            byte[] serialized = buffer.toByteArray();
            objectStream.close();
            buffer.close();
            JavelinFiles.writeBytes(serialized, path);
            success = true;
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Never returns null. A missing, unreadable or undeserializable file all yield a new empty
     * Hashtable, so callers cannot tell an absent file from a corrupt one.
     */
    public static Hashtable loadHashtable(String pathname) {
        if (!JavelinFiles.fileExists(pathname)) {
            return new Hashtable();
        }

        byte[] rawData = JavelinFiles.readFileWithStatus(pathname, new StringBuilder());
        if (rawData == null) {
            return new Hashtable();
        }

        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(rawData);
            ObjectInputStream objectStream = new ObjectInputStream(buffer);
            Hashtable loaded = (Hashtable) objectStream.readObject();
            objectStream.close();
            buffer.close();
            return loaded;
        } catch (Exception e) {
            return new Hashtable();
        }
    }
}
