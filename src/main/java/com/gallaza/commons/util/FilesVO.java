/*
 * Mutable holder for one remote file's name, last-modified time in milliseconds, size in bytes and
 * full path. The listing method fills one per file, and the tests read the name and size back from
 * it.
 */
package com.gallaza.commons.util;

/**
 * 远程文件信息
 * <p>
 * 由 {@link ReadFileUtils#listRemoteFileName} 列出远程文件夹时填充
 * </p>
 *
 */
public class FilesVO {

    /**
     * 文件名
     */
    private String fileName;
    /**
     * 最后修改时间(毫秒, 同 SmbFile.getDate())
     */
    private long date;
    /**
     * 文件大小(字节)
     */
    private long fileSize;
    /**
     * 文件完整路径(smb://...)
     */
    private String path;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // The test for main searches the captured output for the "fileName=" text built here, so
        // changing this format breaks that test.
        return "FilesVO [fileName=" + fileName + ", date=" + date + ", fileSize=" + fileSize + ", path=" + path + "]";
    }

}
