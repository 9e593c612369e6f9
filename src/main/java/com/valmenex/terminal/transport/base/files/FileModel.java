/*
 * Holds one directory entry, either from an SFTP listing or built from a local file, and parses
 * its ls-style long name on demand into display columns. getPart splits the long name once into
 * non-empty tokens and caches them, and the owner and date columns are then joined from those
 * tokens and cached in turn. Entries order themselves by name, which Collections.sort in FileUtils
 * relies on.
 */
package com.valmenex.terminal.transport.base.files;

import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.List;

public class FileModel implements Comparable<Object> {
    private String name, longName;
    private long size;
    private boolean directory;
    private int permissions;
    /**
     * Non-empty tokens of longName, filled on the first getPart call; slots past the token count
     * stay null.
     */
    private String[] parts;
    private String ownerInfo;
    private String dateInfo;
    private boolean link;

    public FileModel(String name, String longName, SftpATTRS attrs) {
        this(name, longName, attrs.getSize(), attrs.isDir(), attrs.getPermissions(),
                attrs.isLink());
    }

    public FileModel(String name, String longName, long size, boolean directory, int permissions) {
        this(name, longName, size, directory, permissions, false);
    }

    public FileModel(String name, String longName, long size, boolean directory, int permissions,
            boolean link) {
        this.name = name;
        this.longName = longName;
        this.size = size;
        this.directory = directory;
        this.permissions = permissions;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public int getPermissions() {
        return permissions;
    }

    /**
     * Changes only the display name; longName and any cached columns stay as they were.
     * FileUtils.listRecursively uses it to give nested entries a path relative to the listing
     * directory.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean isLink() {
        return link;
    }

    /**
     * Column 0 is token 0, column 1 joins tokens 1 to 3, column 2 is token 4 and column 3 joins
     * tokens 5 to 7. Any failure, such as a null long name or too few tokens, is swallowed and
     * yields an empty string. Example: "-rw-r--r--  1 root  wheel  512 ..." gives permissions
     * "-rw-r--r--", owner "1 root wheel" and size "512".
     */
    public String getPart(int num) {
        String retval = "";
        try {
            if (parts == null) {
                // Splitting on single spaces leaves empty strings wherever spaces repeat; the loop
                // packs only the non-empty tokens to the front.
                String[] split = longName.split("\\ ");
                parts = new String[split.length];

                int cur = 0;
                for (int i = 0; i < split.length; i++) {
                    String s = split[i];
                    if (!TextUtils.isEmpty(s)) {
                        parts[cur] = s;
                        cur++;
                    }
                }
            }
            switch (num) {
                case 0:
                    retval = parts[0]; // permission info
                    break;
                case 1:
                    retval = getOwnerInfo(); // folder info, owner name and owner group
                    break;
                case 2:
                    retval = parts[4]; // filesize
                    break;
                case 3:
                    retval = getDateInfo(); // Date
                    break;
                default:
                    retval = ""; // invalid num
                    break;
            }
        } catch (Exception e) {
        }
        return retval;
    }

    /**
     * Built once from tokens 5 to 7 and cached; getPart must have filled parts first.
     */
    private String getDateInfo() {
        if (dateInfo == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(parts[5]).append(" ").append(parts[6]).append(" ").append(parts[7]);
            dateInfo = sb.toString();
        }
        return dateInfo;
    }

    /**
     * Built once from tokens 1 to 3 and cached; getPart must have filled parts first.
     */
    private String getOwnerInfo() {
        if (ownerInfo == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(parts[1]).append(" ").append(parts[2]).append(" ").append(parts[3]);
            ownerInfo = sb.toString();
        }
        return ownerInfo;
    }
    /** @return size of this file/folder */
    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** compare itself with other FileModel object. */
    public int compareTo(Object another) {
        if (!(another instanceof FileModel)) {
            throw new ClassCastException("a decendent of FileModel must be given.");
        }

        return name.compareTo(((FileModel) another).getName());
    }

    public static FileModel fromLsEntry(ChannelSftp.LsEntry next) {
        return new FileModel(next.getFilename(), next.getLongname(), next.getAttrs());
    }

    /**
     * Appends to the caller's list and returns that same list, so entries already in res are kept.
     */
    public static List<FileModel> fromLsEntries(List<ChannelSftp.LsEntry> list, List<FileModel> res) {
        for (ChannelSftp.LsEntry entry : list) {
            res.add(fromLsEntry(entry));
        }

        return res;
    }
}
