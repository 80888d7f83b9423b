package fennotia.javelin;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for file and path operations.
 */
public class JavelinFiles
{
    /** Static array of system directory names for filtering. Sorted for binary search. */
    private static String[] systemDirNames = {
        "Makefile", "acct", "bionic", "bootable", "build", "cache", "config",
        "cts", "d", "dalvik", "data", "dev", "development", "etc",
        "external", "frameworks", "hardware", "init", "out", "packages",
        "prebuilt", "proc", "root", "sbin", "sdk", "sqlite_stmt_journals",
        "sys", "system", "usbdrive", "vendor", "xko_90d"
    };

    /** Cached key characters (32 chars). */
    private static char[] keyChars = new char[32];

    /** Cached documents directory. */
    private static File documentsDir = null;

    /**
     * Ensure a directory exists at the given path, creating it if necessary.
     * Returns a File object for the directory path, or null if it could not be created.
     */
    public static File ensureDir(String path)
    {
        // An existing path is returned as is, even if it is a regular file. The method returns
        // null only when mkdirs fails.
        File dir = new File(path);
        if (!dir.exists()) {
            File parent = new File(path);
            boolean created = parent.mkdirs();
            if (created) {
                dir = new File(path);
            } else {
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Find the documents directory.
     * If already found, returns cached. Otherwise checks external storage
     * for the "JavelinDocs" directory.
     */
    public static File findDocumentsDir(boolean forceScan)
    {
        // The cached directory is reused only when no scan is forced and an earlier scan found it.
        if (!forceScan && documentsDir != null) {
            return documentsDir;
        }

        File externalStorage = android.os.Environment.getExternalStorageDirectory();
        File parent = externalStorage.getParentFile();

        File result = null;

        // Check for removable storage
        if (!android.os.Environment.isExternalStorageEmulated()) {
            boolean isRemovable = android.os.Environment.isExternalStorageRemovable();
            if (isRemovable) {
                // Iterate through mount points to find JavelinDocs
                File[] parentDirs = parent.listFiles();
                if (parentDirs != null) {
                    int len = parentDirs.length;
                    int i = 0;
                    while (i < len) {
                        // The loop reuses externalStorage, so when no mount point holds
                        // JavelinDocs the fallback below checks the last listed entry, not the
                        // primary storage directory.
                        externalStorage = parentDirs[i];
                        String dirPath = externalStorage.getAbsolutePath() + "/JavelinDocs";
                        File docDir = new File(dirPath);
                        if (docDir.isDirectory() && docDir.exists()) {
                            documentsDir = docDir;
                            result = docDir;
                            return result;
                        }
                        i++;
                    }
                }
            }
        }

        // Check the last examined storage directory
        String defaultPath = externalStorage.getAbsolutePath() + "/JavelinDocs";
        File defaultDocDir = new File(defaultPath);
        if (defaultDocDir.isDirectory() && defaultDocDir.exists()) {
            documentsDir = defaultDocDir;
            result = defaultDocDir;
        } else {
            // A miss clears the cache, so the next non-forced call scans again.
            documentsDir = null;
            result = null;
        }

        return result;
    }

    /**
     * Get the internal file path for javelin.d in the xko directory.
     */
    public static String getIntFilePath()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getXkoDirPath());
        // The file lives directly inside the xko directory from getXkoDirPath().
        sb.append("/int.javelin.d");
        return sb.toString();
    }

    /**
     * Save a bitmap to a file, compressed as PNG with quality 100.
     */
    public static void saveBitmap(Bitmap bitmap, File file)
    {
        try {
            // The createNewFile result is ignored, and FileOutputStream truncates an existing
            // file. I/O errors are swallowed, so callers cannot tell whether the save worked.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 16384);
            // PNG is lossless; Android ignores the quality value for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Rename a file with XML sidecar.
     * If an XML sidecar exists, renames that too.
     */
    public static void renameWithSidecar(File file, String newName)
    {
        String oldPath = file.getAbsolutePath();
        StringBuilder sb = new StringBuilder();
        sb.append(oldPath);
        sb.append(".xml");
        String sidecarPath = sb.toString();

        // The sidecar is renamed before the main file, to newName plus ".xml" in the same
        // directory. Neither rename result is checked.
        boolean sidecarExists = fileExists(sidecarPath);
        if (sidecarExists) {
            File sidecarFile = new File(sidecarPath);
            String parentPath = getParentPath(sidecarPath);
            StringBuilder newSidecarSb = new StringBuilder();
            newSidecarSb.append(parentPath);
            newSidecarSb.append("/");
            newSidecarSb.append(newName);
            newSidecarSb.append(".xml");
            String newSidecarPath = newSidecarSb.toString();
            File newSidecarFile = new File(newSidecarPath);
            sidecarFile.renameTo(newSidecarFile);
        }

        // A file with no parent path keeps its name, even if its sidecar was already renamed.
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            File newFile = new File(parentFile, newName);
            file.renameTo(newFile);
        }
    }

    /**
     * Check if a file is a DRMZ file (has .drmz extension).
     */
    public static boolean isDrmzFile(File file)
    {
        String name = file.getName();
        boolean hasName = (name != null) && (name.length() > 0);
        boolean result = false;
        if (hasName) {
            // The comparison ignores case, so "a.DRMZ" matches. A name without a dot gives "" and
            // fails.
            result = getExtension(name).toLowerCase().equals("drmz");
        }
        return result;
    }

    /**
     * Write input stream content to a new file at the given path.
     * Returns false if the file already exists or the copy fails.
     */
    public static boolean writeStreamToFile(java.io.InputStream input, String path)
    {
        boolean result = false;
        try {
            File outputFile = new File(path);
            // An existing file is never overwritten; the method returns false for it.
            if (!outputFile.exists()) {
                outputFile.createNewFile();
                int bufferSize = 10240;
                byte[] buffer = new byte[bufferSize];
                FileOutputStream fos = new FileOutputStream(outputFile);
                int bytesRead;
                do {
                    bytesRead = input.read(buffer, 0, bufferSize);
                    if (bytesRead == -1) {
                        break;
                    }
                    fos.write(buffer, 0, bytesRead);
                } while (bytesRead > 0);
                fos.close();
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Rename a file at the given path to a new path.
     */
    public static boolean renameFile(String oldPath, String newPath)
    {
        boolean result = false;
        // Returns false without trying a rename when oldPath does not exist.
        if (fileExists(oldPath)) {
            try {
                File oldFile = new File(oldPath);
                File newFile = new File(newPath);
                result = oldFile.renameTo(newFile);
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Write byte array to a file.
     */
    public static boolean writeBytes(byte[] data, String path)
    {
        boolean success = false;
        try {
            // Any existing file at path is overwritten. Closing in finally releases the stream
            // even when write throws.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
            try {
                bos.write(data);
            } finally {
                bos.close();
            }
            success = true;
        } catch (FileNotFoundException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Read bytes from a file at the given path, up to maxLength bytes.
     */
    public static byte[] readBytes(String path, int maxLength)
    {
        File file = new File(path);
        // The result is always maxLength long. A shorter file leaves trailing zero bytes, so the
        // array length does not give the file size.
        byte[] data = new byte[maxLength];
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int offset = 0;
            while (offset < maxLength) {
                int bytesRead = bis.read(data, offset, maxLength - offset);
                if (bytesRead > 0) {
                    offset = offset + bytesRead;
                } else if (bytesRead < 0) {
                    // End of file before maxLength bytes
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            data = null;
        } catch (IOException e) {
            data = null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (FileNotFoundException e) {
                    data = null;
                } catch (IOException e) {
                    data = null;
                }
            }
        }
        return data;
    }

    /**
     * Read an entire file with status logging.
     * Appends "OK" or the error message to the status builder,
     * with OutOfMemoryError recovery.
     */
    public static byte[] readFileWithStatus(String path, StringBuilder statusBuilder)
    {
        byte[] data = null;
        try {
            File file = new File(path);
            long fileLength = file.length();
            // The cast to int truncates lengths above Integer.MAX_VALUE. A missing file has length
            // 0, and the stream constructor then throws FileNotFoundException, so the result is
            // null.
            data = new byte[(int) fileLength];

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                int totalRead = 0;
                while (totalRead < data.length) {
                    int bytesRead = bis.read(data, totalRead, data.length - totalRead);
                    if (bytesRead > 0) {
                        totalRead = totalRead + bytesRead;
                    }
                }
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
            statusBuilder.append("OK");
        } catch (FileNotFoundException e) {
            statusBuilder.append(e.getLocalizedMessage());
            data = null;
        } catch (IOException e) {
            statusBuilder.append(e.getLocalizedMessage());
            data = null;
        } catch (OutOfMemoryError e) {
            statusBuilder.append("Out of memory!");
            // After an out-of-memory error the method requests finalization and collection, then
            // returns null with the status set.
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
            data = null;
        }
        return data;
    }

    /**
     * Get the documents directory path (String).
     */
    public static String getDocumentsPath()
    {
        File doc = android.os.Environment.getExternalStorageDirectory();
        StringBuilder sb = new StringBuilder();
        sb.append(doc.toString());
        sb.append("/javelin/documents");
        return sb.toString();
    }

    /**
     * Delete a file and its XML sidecar.
     */
    public static void deleteWithSidecar(File file)
    {
        String sidecarPath = file.getAbsolutePath() + ".xml";
        File sidecarFile = new File(sidecarPath);
        sidecarFile.delete();
        deleteRecursively(file);
        file.delete();
    }

    /**
     * Check if a file exists at the given path.
     */
    public static boolean fileExists(String path)
    {
        return new File(path).exists();
    }

    /**
     * Ensure the documents directory exists.
     */
    public static File ensureDocumentsDir()
    {
        return ensureDir(getDocumentsPath());
    }

    /**
     * Load the javelin key characters from the native kprvi() method.
     * Each char is extracted by converting byte to int and masking to 0xFF.
     */
    public static char[] loadKeyChars()
    {
        // The key is loaded only while the first two entries are still '\0', which is how the
        // zero-filled array starts, so kprvi() normally runs once. kprvi() must return at least 32
        // bytes.
        if (keyChars[0] == '\0' && keyChars[1] == '\0') {
            byte[] kprviArray = kprvi();

            int i = 0;
            while (i < 32) {
                byte b = kprviArray[i];
                // Masking maps signed bytes to 0..255, so byte -1 becomes char 255 rather than
                // 0xFFFF.
                int intVal = b & 0xFF;
                char c = (char) intVal;
                keyChars[i] = c;
                i = i + 1;
            }
        }
        return keyChars;
    }

    // --- JNI native methods ---
    public static native byte[] kprvi();
    public static native String sdrugi();
    public static native String sprvi();

    /**
     * Check if directory name is a system directory name.
     * Uses binary search on sorted systemDirNames array.
     */
    public static boolean isSystemDirName(String name)
    {
        boolean result = false;
        // Binary search needs systemDirNames sorted by String.compareTo, which is case-sensitive,
        // so "Makefile" sorts before the lowercase names. Any new entry must keep that order. A
        // null name throws.
        int high = systemDirNames.length - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) / 2;
            int cmp = name.compareTo(systemDirNames[mid]);
            if (cmp > 0) {
                low = mid + 1;
            } else if (cmp < 0) {
                high = mid - 1;
            } else {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if XML sidecar file exists for a given path.
     * Appends ".xml" to path and checks existence.
     */
    public static boolean hasXmlSidecar(String path)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append(".xml");
        String xmlPath = sb.toString();
        return new File(xmlPath).exists();
    }

    /**
     * Parse file header.
     * Reads 2048 bytes and parses them into SessionData.
     *
     * @param path path to the file
     * @return SessionData parsed from header, or null on error
     */
    public static SessionData parseFileHeader(String path)
    {
        SessionData result = null;
        // 0x800 is 2048 bytes. Shorter files arrive zero-padded, as readBytes returns.
        byte[] headerBytes = readBytes(path, 0x800);
        if (headerBytes != null) {
            SessionData sessionData = new SessionData();
            int status = DocumentParser.parseDocument(headerBytes, sessionData);
            // Only status 0 counts as success; any other status yields null.
            if (status == 0) {
                result = sessionData;
            }
        }
        return result;
    }

    /**
     * Clear all files in a directory (non-recursive).
     */
    public static void clearDirectory(File dir)
    {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            int i = 0;
            while (i < children.length) {
                File child = new File(dir, children[i]);
                child.delete();
                i = i + 1;
            }
        }
    }

    /**
     * Recursively delete a file or directory.
     */
    public static void deleteRecursively(File fileOrDir)
    {
        if (fileOrDir.isDirectory()) {
            // An empty directory is deleted directly. Otherwise children are deleted first and the
            // directory is removed only if the recount finds nothing left.
            int count = fileOrDir.list().length;
            if (count == 0) {
                fileOrDir.delete();
            } else {
                String[] children = fileOrDir.list();
                int i = 0;
                while (i < children.length) {
                    File child = new File(fileOrDir, children[i]);
                    deleteRecursively(child);
                    i = i + 1;
                }
                int remaining = fileOrDir.list().length;
                if (remaining == 0) {
                    fileOrDir.delete();
                }
            }
        } else {
            fileOrDir.delete();
        }
    }

    /**
     * Ensure the XKO directory exists (returns it as File).
     */
    public static File ensureXkoDir()
    {
        return ensureDir(getXkoDirPath());
    }

    /**
     * Extract file name from full path (after last '/').
     */
    public static String getFileName(String path)
    {
        // Only '/' counts as a separator. A path without one is returned whole.
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            return path.substring(lastSlash + 1);
        }
        return path;
    }

    /**
     * Get parent directory path by stripping last path component.
     */
    public static String getParentPath(String path)
    {
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            return path.substring(0, lastSlash);
        }
        // A path without '/' is returned unchanged, not as "".
        return path;
    }

    /**
     * Clear all files from the XKO directory.
     */
    public static void clearXkoDir()
    {
        File xkoDir = ensureXkoDir();
        // Only entries directly in the directory are deleted; a subdirectory that still has
        // contents stays.
        File[] files = xkoDir.listFiles();
        if (files != null) {
            int i = 0;
            while (i < files.length) {
                files[i].delete();
                i = i + 1;
            }
        }
    }

    /**
     * Get file name without path or extension.
     */
    public static String getBaseName(String path)
    {
        String name = getFileName(path);
        // Only the last dot is removed: "a.tar.gz" gives "a.tar", and ".hidden" gives "".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return name.substring(0, dot);
        }
        return name;
    }

    /**
     * Get the XKO directory path.
     * Constructs path from external storage directory
     * with "/javelin/xko_90d" appended.
     */
    public static String getXkoDirPath()
    {
        File doc = android.os.Environment.getExternalStorageDirectory();
        StringBuilder sb = new StringBuilder();
        sb.append(doc.toString());
        sb.append("/javelin/xko_90d");
        return sb.toString();
    }

    /**
     * Get the extension after the last '.', or "" if there is none.
     */
    public static String getExtension(String path)
    {
        // The search covers the whole path, so "dir.v2/file" yields "v2/file".
        int lastDot = path.lastIndexOf('.');
        String ext = "";
        if (lastDot >= 0) {
            ext = path.substring(lastDot + 1);
        }
        return ext;
    }

    /**
     * Strip file extension from path; returns "" if there is no extension.
     */
    public static String stripExtension(String path)
    {
        int lastDot = path.lastIndexOf('.');
        if (lastDot >= 0) {
            return path.substring(0, lastDot);
        }
        // With no dot the result is "", not the path; "a/b.txt" gives "a/b".
        return "";
    }
}
