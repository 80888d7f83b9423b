/*
 * Keeps a process-wide sorted map from document id to DocumentCounters and persists it as a
 * serialized TreeMap, XOR-transformed with a derived key, plus a separate MD5 fingerprint of the
 * map's contents in the app's private storage. saveDatabase writes the map and then the
 * fingerprint. loadDatabase undoes the transform, deserializes, and accepts the map only if the
 * recomputed fingerprint matches the stored one or a device-derived value; otherwise it resets to
 * an empty map. Successful loads and missing or unreadable files also fold in entries from an
 * older docDB.bin file through migrateLegacyDb, and each step is appended to DBLog.txt.
 */
package fennotia.javelin;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DocumentDatabase {

    /**
     * Shared static state for every caller. Keys are boxed Long ids, so long arguments autobox and
     * sort numerically. loadDatabase replaces the whole instance rather than clearing it.
     */
    private static TreeMap documentMap = new TreeMap();

    /**
     * Returns null when no counters are stored for the id.
     */
    public static DocumentCounters getCounters(long documentId) {
        return (DocumentCounters) documentMap.get(documentId);
    }

    /**
     * Visits entries in the TreeMap's ascending key order, so the same contents always yield the
     * same text and fingerprint. For example, id 7 with open 2, page 5, print 0 and code x
     * contributes {7[2][5][0]/x}, and the full concatenation is passed to JavelinGlobal.md5.
     */
    private static String computeStateHash() {
        String result = "";

        for (Map.Entry entry : (Set<Map.Entry>) documentMap.entrySet()) {
            DocumentCounters counters = (DocumentCounters) entry.getValue();
            String item = String.format(
                    "{%d[%d][%d][%d]/%s}",
                    entry.getKey(),
                    counters.getOpenCounter(),
                    counters.getPageCounter(),
                    counters.getPrintCounter(),
                    counters.getCode()
            );
            result = result + item;
        }

        return JavelinGlobal.md5(result);
    }

    /**
     * Overwrites the private file DB_hash_codex with the fingerprint of the map as it is now, so
     * it must run only once the map matches what was saved. The log is written whether or not the
     * write succeeded, and it contains OK only when it did.
     */
    private static void saveHashFile(Context context) {
        String log = "";
        FileOutputStream stream = null;

        try {
            stream = context.openFileOutput("DB_hash_codex", Context.MODE_PRIVATE);
            String hash = computeStateHash();
            log = log + "Saved Hash: " + hash + "\n";
            stream.write(hash.getBytes());
            stream.close();
            log = log + "OK\n";
        } catch (Exception e) {
        } finally {
            logMessage("DBLog.txt", log);
        }
    }

    /**
     * Prefixes each entry with a local-time timestamp header before appending it through
     * JavelinGlobal.appendLog.
     */
    private static void logMessage(String filename, String message) {
        String header = "\nAt: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\n";
        JavelinGlobal.appendLog(filename, header + message);
    }

    /**
     * Stores or replaces the counters for an id and returns true only when an earlier entry was
     * overwritten. The change stays in memory until saveDatabase runs. counters must be non-null,
     * because toString is called on it for the log.
     */
    public static boolean putCounters(long documentId, DocumentCounters counters) {
        DocumentCounters previous = (DocumentCounters) documentMap.put(documentId, counters);
        logMessage("DBLog.txt",
                String.format("DocID: %d %s\n", documentId, counters.toString()));
        return previous != null;
    }

    /**
     * Returns true only when a map was deserialized and its fingerprint accepted. Every false
     * result leaves documentMap as a fresh map, which holds legacy entries only when the file was
     * absent or unreadable.
     */
    public static boolean loadDatabase(Context context, String filename) {

        String filePath;
        String log;
        StringBuilder errorStatus = new StringBuilder();
        byte[] encryptedBytes;
        byte[] decryptedBytes;
        boolean success;
        ObjectInputStream inputStream = null;

        filePath = JavelinFiles.getDocumentsPath() + "/" + filename;
        log = "At: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "\n";
        log += "Loading DocumentDB from file:" + filePath + "\n";

        String hash;
        String dbHash;

        // A missing file starts an empty map, imports any legacy docDB.bin entries into it, and
        // returns false.
        if (!JavelinFiles.fileExists(filePath)) {
            log += "DocumentDB doesn't exist!\n";
            documentMap = new TreeMap();
            migrateLegacyDb();
            JavelinGlobal.appendLog("DBLog.txt", log);
            success = false;
        } else {
            // errorStatus collects the reader's error text, which is logged when the read returns
            // null.
            encryptedBytes = JavelinFiles.readFileWithStatus(filePath, errorStatus);
            if (encryptedBytes == null) {
                log = log + "Encryption returned error: " + errorStatus.toString() + "\n";
                documentMap = new TreeMap();
                migrateLegacyDb();
                JavelinGlobal.appendLog("DBLog.txt", log);
                success = false;
            } else {
                // Uses the same transform and key B that saveDatabase applies, which the load
                // relies on to recover the serialized bytes.
                decryptedBytes = DocumentParser.xorBytesWithKey(encryptedBytes, JavelinGlobal.deriveKeyB());
                JavelinFiles.writeBytes(
                        decryptedBytes,
                        JavelinFiles.getDocumentsPath() + "/dbg0.bin"
                );
                try {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
                        inputStream = new ObjectInputStream(bais);
                        // A wrong key or corrupt data normally throws here, for example
                        // StreamCorruptedException or ClassCastException, which sends control to
                        // the key-A fallback below.
                        documentMap = (TreeMap) inputStream.readObject();
                        // If DB_hash_codex can't be opened or read, readStoredHash returns
                        // getDeviceHash instead, so the second comparison below then accepts the
                        // map.
                        hash = readStoredHash(context);
                        dbHash = computeStateHash();
                        log += "FromFile: " + hash + "\n";
                        log += "FromDB  : " + dbHash + "\n";
                        // A mismatch alone does not reject the map, since the stored value may
                        // equal the device hash. When neither value matches, the map is discarded
                        // and false is returned without trying key A, because the fallback runs
                        // only on exceptions.
                        if (!hash.equals(dbHash)) {
                            log = log + "Hashes don't match\n";
                            log = log + "Using deviceID: " + JavelinGlobal.getDeviceHash() + "\n";
                            if (!hash.equals(JavelinGlobal.getDeviceHash())) {
                                log = log + "Still mismatch\n";
                                documentMap = new TreeMap();
                                JavelinGlobal.appendLog("DBLog.txt", log);
                                return false;
                            }
                        }
                        log += "Hashes OK!\n";
                        // Legacy entries are merged after the check, so they overwrite loaded
                        // counters with the same id and are not covered by the fingerprint just
                        // compared.
                        migrateLegacyDb();
                        JavelinGlobal.appendLog("DBLog.txt", log);
                        return true;
                    } catch (Exception e) {
                        log = log + "ERROR:\n";
                        log = log + e.toString();
                        log = log + "\n\n";
                        log = log + "Unable to open with new key. Trying with the old one.\n";

                        // Fall back to the previous key
                        decryptedBytes = DocumentParser.xorBytesWithKey(encryptedBytes, JavelinGlobal.deriveKeyA());
                        JavelinFiles.writeBytes(decryptedBytes,
                                JavelinFiles.getDocumentsPath() + "/dbg1.bin"
                        );
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
                            inputStream = new ObjectInputStream(bais);
                            documentMap = (TreeMap) inputStream.readObject();
                            hash = readStoredHash(context);
                            dbHash = computeStateHash();
                            log += "FromFile: " + hash + "\n";
                            log += "FromDB  : " + dbHash + "\n";
                            // Unlike the key-B path, the alternative value here is
                            // getExtendedDeviceInfo, while readStoredHash still substitutes
                            // getDeviceHash when its file fails.
                            if (!hash.equals(dbHash)) {
                                log = log + "Hashes don't match\n";
                                log = log + "Using deviceID: " + JavelinGlobal.getExtendedDeviceInfo() + "\n";
                                if (!hash.equals(JavelinGlobal.getExtendedDeviceInfo())) {
                                    log = log + "Still mismatch\n";
                                    JavelinGlobal.appendLog("DBLog.txt", log);
                                    documentMap = new TreeMap();
                                    return false;
                                }
                            }
                            log = log + "Hashes OK!\n";
                            migrateLegacyDb();
                            JavelinGlobal.appendLog("DBLog.txt", log);
                            return true;
                        } catch (Exception e4) {
                            log = log + "ERROR:\n";
                            log = log + e4.toString();
                            log = log + "\n\n";
                            log = log + "Unable to decrypt with old key too. Will allocate new Database\n";
                            documentMap = new TreeMap();
                            JavelinGlobal.appendLog("DBLog.txt", log);
                            return false;
                        }
                    }
                } finally {
                    // Closes the most recently opened stream on every return path above.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e6) {
                        }
                    }
                }
            }
        }
        // Reached only on the two early paths, and both of them set success to false.
        return success;
    }

    /**
     * Makes one read of up to 1024 bytes from DB_hash_codex and decodes them as UTF-8. If that
     * read returns no bytes, the initial value is returned unchanged. If opening or reading
     * throws, the device hash is returned instead.
     */
    private static String readStoredHash(Context context) {
        String storedHash = "";
        try {
            FileInputStream fis = context.openFileInput("DB_hash_codex");
            byte[] buffer = new byte[1024];
            int nread = fis.read(buffer);
            if (nread > 0) {
                storedHash = new String(buffer, 0, nread, "UTF-8");
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
            e.toString();
            e.getMessage();
            storedHash = JavelinGlobal.getDeviceHash();
        }

        return storedHash;
    }

    /**
     * Imports counters from docDB.bin, which holds a serialized Hashtable of Long ids to
     * DocumentCounters transformed with key A. Entries go into the current map through
     * putCounters, and the file is deleted afterwards so the import happens only once. A failure
     * leaves the file in place, and entries merged before the failure stay in the map. Nothing is
     * saved here; the result persists only on the next saveDatabase.
     */
    private static void migrateLegacyDb() {
        String legacyPath;
        byte[] encryptedBytes;
        byte[] decryptedBytes;
        ByteArrayInputStream bais;
        ObjectInputStream inputStream;
        Hashtable legacyTable = new Hashtable();

        legacyPath = JavelinFiles.getDocumentsPath() + "/" + "docDB.bin";
        if (JavelinFiles.fileExists(legacyPath)) {
            encryptedBytes = JavelinFiles.readFileWithStatus(legacyPath, new StringBuilder());
            if (encryptedBytes != null) {
                decryptedBytes = DocumentParser.xorBytesWithKey(encryptedBytes, JavelinGlobal.deriveKeyA());
                try {
                    bais = new ByteArrayInputStream(decryptedBytes);
                    inputStream = new ObjectInputStream(bais);
                    legacyTable = (Hashtable) inputStream.readObject();
                    inputStream.close();
                    bais.close();

                    for (Map.Entry entry : (Set<Map.Entry>) legacyTable.entrySet()) {
                        DocumentCounters counters = (DocumentCounters) entry.getValue();
                        DocumentDatabase.putCounters(((Long) entry.getKey()).longValue(), counters);
                    }

                    new File(legacyPath).delete();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Removes the id in memory and reports whether it was present. saveDatabase must run for the
     * removal to persist.
     */
    public static boolean removeCounters(long documentId) {
        DocumentCounters removed = (DocumentCounters) documentMap.remove(documentId);
        return removed != null;
    }

    /**
     * Serializes the whole map, applies key B, and writes the result to filename under the
     * documents folder. It then refreshes DB_hash_codex so that the next loadDatabase sees a
     * matching fingerprint. Returns false only when an IOException is thrown.
     */
    public static boolean saveDatabase(Context context, String filename) {

        boolean success = true;
        String filePath;
        byte[] plainBytes;
        byte[] encryptedBytes;
        ByteArrayOutputStream baos;
        ObjectOutputStream outputStream = null;


        filePath = JavelinFiles.getDocumentsPath() + "/" + filename;

        try {
            baos = new ByteArrayOutputStream();
            outputStream = new ObjectOutputStream(baos);
            // DocumentCounters values must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException that makes this method return false.
            outputStream.writeObject(documentMap);
            outputStream.flush();
            baos.flush();
            plainBytes = baos.toByteArray();
            encryptedBytes = DocumentParser.xorBytesWithKey(plainBytes, JavelinGlobal.deriveKeyB());
            JavelinFiles.writeBytes(encryptedBytes, filePath);
            // Must follow the write, so that the stored fingerprint describes the same map
            // contents that were just saved.
            saveHashFile(context);
        } catch (IOException e) {
            success = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }

        }
        return success;
    }
}
