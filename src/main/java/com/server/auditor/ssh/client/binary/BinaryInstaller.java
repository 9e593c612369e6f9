/*
 * Installs a zipped bash binary from the app's raw resources as an executable file under the app's
 * files/bin directory. install runs the process only when the version stored in default
 * SharedPreferences (0 if missing) is below 1. It records the version only if installBinary
 * returns true, so a failed install is tried again on the next call. installBinary copies the zip
 * into files/bin and unpacks it there, deletes the zip, and moves one unpacked file up into
 * files/bin. It then deletes the unpacked tree and runs chmod 755 on the moved file.
 */
package com.server.auditor.ssh.client.binary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BinaryInstaller {

    private static final String BASH_BIN_VERSION_KEY = "com.server.auditor.ssh.client.BASH_BIN_VERSION_KEY";
    private static final int BASH_BINARY_VERSION = 1;

    /**
     * install sets this field; isVersionOutdated and saveVersion read it, so install must run
     * before either is called.
     */
    private static SharedPreferences preferences;

    public static void install(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (isVersionOutdated(BASH_BIN_VERSION_KEY, BASH_BINARY_VERSION)) {
            if (installBinary(context, "bash.zip", "/bash", "bash_bin", R.raw.bash)) {
                saveVersion(BASH_BIN_VERSION_KEY, BASH_BINARY_VERSION);
            }
        }
    }

    /**
     * name is the zip file written into files/bin. destName is the unpacked directory, starting
     * with a slash, and path is the final file name. With install's values the file ends up at
     * files/bin/bash_bin.
     */
    public static boolean installBinary(Context context, String name, String destName, String path, int rawId) {
        File binarySavePath = new File(context.getFilesDir(), "bin");

        // The directory is used when it already exists or when mkdirs creates it; otherwise the
        // failure is logged and false is returned.
        if (binarySavePath.exists() || binarySavePath.mkdirs()) {
            InputStream inputStream = context.getResources().openRawResource(rawId);
            try {
                FileOutputStream outputStream = new FileOutputStream(binarySavePath + "/" + name);
                copyStream(inputStream, outputStream);
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return false;
            }
            // When unzip fails, false is returned and the copied zip stays in files/bin.
            if (unzip(binarySavePath.getAbsolutePath(), name)) {
                deleteRecursively(binarySavePath + "/" + name);
                String fileName = BinaryPathProvider.getInstance().getPathSuffix();
                // The source is the absolute bin path + destName + the provider's suffix + path;
                // the target is the bin directory + path.
                moveFile(binarySavePath.getAbsolutePath() + destName + fileName, path, binarySavePath.getAbsolutePath() + "/");
                deleteRecursively(binarySavePath.getAbsolutePath() + destName);
                // The result depends only on chmod; a failure inside moveFile removes the partial
                // file, so chmod then fails.
                return makeExecutable(new File(binarySavePath + "/" + path).getAbsolutePath());
            }
        } else {
            Crashlytics.logException(new FileNotFoundException("Can't create dir for binaries"));
        }
        return false;
    }

    public static String getBinDirectory(Context context) {
        return new File(context.getFilesDir(), "bin").getAbsolutePath();
    }

    /**
     * For example, "bash_bin" gives "<filesDir>/bin/bash_bin", matching where installBinary leaves
     * the file.
     */
    public static String getBinaryPath(Context context, String name) {
        return String.format("%s/%s", getBinDirectory(context), name);
    }

    /**
     * Each entry is written under dirPath with its own entry name. Directory entries are created
     * with mkdirs, but file entries get no parent directories. Any IOException is logged and gives
     * false.
     */
    private static boolean unzip(String dirPath, String path) {
        try  {
            FileInputStream fin = new FileInputStream(dirPath + "/" + path);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                String filename = ze.getName();

                if (ze.isDirectory()) {
                    File fmd = new File(dirPath + "/" + filename);
                    fmd.mkdirs();
                } else {
                    FileOutputStream fileOutputStream = new FileOutputStream(dirPath + "/" + filename);
                    int length;
                    while ((length = zin.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                    fileOutputStream.close();
                    zin.closeEntry();
                }
            }
            zin.close();
            return true;
        } catch(IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; it closes neither stream, so the caller must
     * close both.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies oldLocation+fileName to newLocation+fileName and deletes the source only after a full
     * copy. Any exception is logged, the partly written target is deleted, and nothing is reported
     * to the caller.
     */
    private static void moveFile(String oldLocation, String fileName, String newLocation){
        try {
            File folder = new File(newLocation);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            InputStream in = new FileInputStream(oldLocation + fileName);
            OutputStream out = new FileOutputStream(newLocation + fileName);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            new File(oldLocation + fileName).delete();
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            new File(newLocation + fileName).delete();
        }
    }

    /**
     * Checks for chmod in /system/bin and then /system/xbin, runs it with mode 755, and blocks in
     * waitFor until it exits. A nonzero exit code, a missing chmod or any exception gives false.
     */
    private static boolean makeExecutable(String exePath) {
        try {
            File chmod = new File("/system/bin/chmod");
            if (!chmod.exists()) {
                chmod = new File("/system/xbin/chmod");
                if (!chmod.exists()) {
                    return false;
                }
            }

            Process p = Runtime.getRuntime().exec(chmod.getPath() + " 755" +  " " + exePath);
            p.waitFor();

            if (p.exitValue() > 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories. The result is that of the last delete, for the path itself.
     */
    private static boolean deleteRecursively(String filePath) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(new File(file, children[i]).getAbsolutePath());
            }
        }
        return file.delete();
    }

    private static boolean isVersionOutdated(String version_key, int version) {
        // A missing key reads as 0, so on a first run the required version of 1 counts as
        // outdated.
        return preferences.getInt(version_key, 0) < version;
    }

    private static void saveVersion(String version_key, int version) {
        // apply writes asynchronously; the version only guards the next install call.
        preferences.edit().putInt(version_key, version).apply();
    }
}
