/*
 * Sorts listings for display, builds entries for local files in the same shape as SFTP ones, sums
 * sizes, copies single files and flattens directory trees. fromFile fabricates an ls-style long
 * name that FileModel.getPart can parse, and listRecursively uses it to describe every local
 * descendant. Directory sizes and recursive listings are read from the local filesystem by joining
 * a base path with each entry's name.
 */
package com.valmenex.terminal.transport.base.files;

import android.annotation.SuppressLint;
import android.os.Build;

import com.valmenex.terminal.transport.base.types.SortOrder;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileUtils {
    /**
     * Rebuilds files in place as directories, then links, then regular files. "." is always
     * dropped, and ".." is kept only at the head when cwd is not "/". Names starting with a dot
     * are removed only for the hide orders.
     */
    public static void sortFiles(List<FileModel> files, String cwd, SortOrder order) {
        List<FileModel> directories = new ArrayList<FileModel>(), links = new ArrayList<FileModel>(), regularFiles = new ArrayList<FileModel>(), invisibles = new ArrayList<FileModel>();
        FileModel current = null;
        FileModel parent = null;

        for (FileModel model : files) {
            // Not exclusive: a dotted entry also lands in one of the three type buckets below,
            // which is where removeAll later finds it.
            if (model.getName().startsWith(".")) {
                invisibles.add(model);
            }

            if (model.getName().equals(".")) {
                current = model;
            }

            if (model.getName().equals("..")) {
                parent = model;
            }

            if (model.isDirectory()) {
                directories.add(model);
            } else if (model.isLink()) {
                links.add(model);
            } else {
                regularFiles.add(model);
            }
        }

        files.clear();

        switch (order) {
            case Abc_show:
            case Abc_hide:
                Collections.sort(directories);
                Collections.sort(links);
                Collections.sort(regularFiles);
                files.addAll(directories);
                files.addAll(links);
                files.addAll(regularFiles);
                break;

            case Size_show:
            case Size_hide:
                // Largest first; taking the signum of the difference keeps a large long gap from
                // overflowing when cast to int. Sizes 5 and 3 give signum(2) = 1, negated to -1,
                // so 5 comes first. Directories and links stay alphabetical.
                Collections.sort(regularFiles, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareSize((FileModel) o1, (FileModel) o2);
                    }

                    public int compareSize(FileModel o1, FileModel o2) {
                        return (int) -(Math.signum(o1.getSize() - o2.getSize()));
                    }
                });
                Collections.sort(directories);
                Collections.sort(links);
                files.addAll(directories);
                files.addAll(links);
                files.addAll(regularFiles);
                break;
        }

        // ".." is removed before hiding and re-added afterwards, so it survives the hide orders
        // even though it starts with a dot.
        files.remove(current);
        files.remove(parent);

        switch (order) {
            case Abc_hide:
            case Size_hide:
                files.removeAll(invisibles);
                break;

            default:
                break;
        }

        if (!cwd.equals("/")) {
            if (parent == null) {
                // No ".." entry was listed, so a synthetic directory entry with an empty long name
                // is placed first.
                files.add(0, new FileModel("..", "", 0, true, 0));
            } else {
                files.add(0, parent);
            }
        }
    }

    @SuppressLint("NewApi")
    public static FileModel fromFile(File file) {
        StringBuilder builder = new StringBuilder();
        int permissions = 0;

        if (file.isDirectory()) {
            builder.append('d');
        } else {
            builder.append('-');
        }

        if (file.canRead()) {
            builder.append('r');
            permissions += 0400;
        } else {
            builder.append('-');
        }

        if (file.canWrite()) {
            builder.append('w');
            permissions += 0200;
        } else {
            builder.append('-');
        }

       // canExecute exists only from Gingerbread on; older devices always show '-' here.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
               && file.canExecute()) {
            builder.append('x');
            permissions += 0100;
        } else {
            builder.append('-');
        }
        if (file.isDirectory()) {
            builder.append(" ");
            if (file.listFiles() != null) {
                builder.append(file.listFiles().length);
            } else {
                builder.append(0);
            }
            builder.append(" ");
        } else {
            builder.append(" ").append(1).append(" ");
        }

        builder.append(" ").append("-").append(" ").append(" ").append("-").append(" ").append("  ").append(file.length()).append("  ");

        String date = new SimpleDateFormat("MMM dd yyyy").format(new Date(file.lastModified()));
        builder.append(date);

        return new FileModel(file.getName(), builder.toString(), file.length(),
                file.isDirectory(), permissions);
    }

    /**
     * Directories are measured by walking currentPath/name on local storage; files use the size
     * already stored in the model.
     */
    public static long totalSize(String currentPath, List<FileModel> data) {
        long size = 0;
        for (FileModel model : data) {
            if (model.isDirectory()) {
                size += dirSize(String.format("%s/%s", currentPath, model.getName()));
            } else {
                size += model.getSize();
            }
        }
        return size;
    }

    /**
     * Returns 0 when the path is not a listable directory, because listFiles then gives null.
     */
    private static long dirSize(String absolutePath) {
        long size = 0;

        File[] children = new File(absolutePath).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    size += dirSize(child.getAbsolutePath());
                } else {
                    size += child.length();
                }
            }
        }

        return size;
    }

    /**
     * Directories are not copied recursively; only the target directory is created if absent.
     * Files stream in 1024-byte chunks, each reported to the monitor, and copying stops early when
     * count returns false.
     */
    public static void copyFile(File source, File target, SftpProgressMonitor m) throws IOException {
        if (!source.isDirectory()) {
            InputStream in = new FileInputStream(source);
            m.init(0, source.getAbsolutePath(), target.getAbsolutePath(), source.length());
            OutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int i;
            while ((i = in.read(buf)) > 0) {
                out.write(buf, 0, i);
                if (!m.count(i))
                    break;
            }
            in.close();
            out.close();
            m.end();
        } else {
            if (!target.exists()) {
                target.mkdir();
            }
        }
    }

    /**
     * Returns a flat list with each directory placed before its contents. Child names are prefixed
     * with their parent's name, so b.txt inside a becomes a/b.txt, and recursing with the same cwd
     * still resolves cwd/a/b.txt.
     */
    public static List<FileModel> listRecursively(String cwd, List<FileModel> models) {
        List<FileModel> files = new ArrayList<FileModel>();
        for (FileModel model : models) {
            if (!model.isDirectory()) {
                files.add(model);
                continue;
            }

            files.add(model);

            List<FileModel> children = new ArrayList<FileModel>();
            List<FileModel> childrenWithAdjustedName = new ArrayList<FileModel>();
            File file = new File(String.format("%s/%s", cwd, model.getName()));
            if (file.listFiles() != null) {
                for (File child : file.listFiles()) {
                    children.add(fromFile(child));
                }

                for (FileModel child : children) {
                    if (!".".equals(child.getName()) && !"..".equals(child.getName())) {
                        child.setName(String.format("%s/%s", model.getName(), child.getName()));
                        childrenWithAdjustedName.add(child);
                    }
                }
                files.addAll(listRecursively(cwd, childrenWithAdjustedName));
            }
        }

        return files;
    }
}
