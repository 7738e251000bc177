package com.gallaza.commons.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件读取工具类
 * <p>
 * 读取远程(samba)文件夹中的文件, 并进行相关操作
 * <li>
 * 将文件复制到指定的远程地址(samba, 可提供用户名密码)
 * </li>
 * <li>
 * 将文件复制到本地指定地址
 * </li>
 * <li>
 * 列出远程文件夹中的文件
 * </li>
 * </p>
 *
 */
public class ReadFileUtils {

    /**
     * jcifs支持的关键字
     */
    private static final String FILE_SYS = "smb://";
    /**
     * 默认路径
     */
    private static final String DEFAULT_PATH = "./";
    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(ReadFileUtils.class.getSimpleName());

    /**
     * jcifs读取文件(只读取文件夹下的文件, 不读取子目录)<br>
     * 将远程文件夹中的文件复制到本地目录或者远程目录
     * <p>
     * 如果 不指定 <code>fileNames</code> 则读取所有文件
     * <p>
     * 如果 不指定 <code>destUserName</code> or <code>destPassword</code> 则设定为 null
     * 即可
     * <p>
     * 目标位置已存在同名文件时将会进行覆盖
     * </p>
     *
     * @param remoteFilePath 远程文件目录(不含前缀smb://, 以www开头时不使用用户名密码)
     * @param destPath       目标目录; 写到本地时为空则使用默认目录(一般为程序启动目录)
     * @param userName       远程服务器的用户名
     * @param password       远程服务器的密码
     * @param destUserName   远程文件写入的用户名
     * @param destPassword   远程文件写入的密码
     * @param fileNames      指定需要读取的文件名数组
     * @param isLocal        是否写到本地
     * @return 如果文件读取成功并写入到本地或者远程地址则 <code>return true;</code> or
     * <code> return false;</code>
     */
    public static boolean readRemoteFile(String remoteFilePath, String destPath, String userName,
            String password, String destUserName, String destPassword, String[] fileNames, boolean isLocal) {
        // 是否成功读取文件
        boolean isReadFile = false;
        // A null or blank directory fails before any network call, and the method returns false.
        if (isNull(remoteFilePath)) {
            logger.error("FilePath 文件目录不能为空.");
            return isReadFile;
        }

        SmbFile smbFile = null;
        try {
            // The slash is appended first so the URL names a directory, as jcifs expects for
            // listing; e.g. "host/share" becomes "host/share/".
            if (!remoteFilePath.endsWith("/")) {
                remoteFilePath = remoteFilePath.concat("/");
            }
            // 读取文件目录
            if (remoteFilePath.trim().startsWith("www")) {
                smbFile = new SmbFile(FILE_SYS + remoteFilePath);
            } else if (!isNull(userName) && !isNull(password)) { // 提供了用户名和密码
                smbFile = new SmbFile(FILE_SYS + userName + ":" + password + "@" + remoteFilePath);
            } else {
                smbFile = new SmbFile(FILE_SYS + remoteFilePath);
            }
        } catch (MalformedURLException e) {
            logger.error("文件目录不存在或者不能有访问权限.");
            return isReadFile;
        }
        if (smbFile == null) {
            logger.error("文件目录不存在或者不能有访问权限.");
            return isReadFile;
        }

        // The names are copied into a list so contains() can test each entry; a null or empty
        // array both mean every file is copied.
        List<String> files = null;
        if (fileNames != null) {
            files = new ArrayList<String>(Arrays.asList(fileNames));
        }
        SmbFile[] remoteFiles = null;
        try {
            // listFiles returns the direct entries of the directory; subdirectories are later
            // dropped by the isFile check, so nothing is read recursively.
            remoteFiles = smbFile.listFiles();
        } catch (SmbException e) {
            logger.error("列出文件出错. Exception: " + e.getMessage());
            return isReadFile;
        }
        // An empty directory is treated as a failure, the same as a listing error.
        if (remoteFiles == null || remoteFiles.length == 0) {
            logger.error("远程没有可读取的文件");
            return isReadFile;
        }
        try {
            for (int i = 0; i < remoteFiles.length; i++) {
                SmbFile sf = remoteFiles[i];
                if (sf == null) {
                    continue;
                }
                String remoteFileName = sf.getName();
                if (isNull(remoteFileName)) {
                    logger.debug("跳过文件. remoteFileName:[{}]", remoteFileName);
                    continue;
                }
                // Names are compared exactly, so case and extension must match. If no listed name
                // matches, the loop never writes and the method ends with false.
                if (files != null && !files.isEmpty()) {
                    if (!files.contains(remoteFileName)) { // 跳过未指定读取的文件
                        logger.debug("跳过没有指定读取的文件. remoteFileName:[{}]", remoteFileName);
                        continue;
                    }
                }
                SmbFile readFile = new SmbFile(sf.getPath());
                if (readFile == null) {
                    logger.debug("跳过不存在的指定读取的文件. remotePath:[{}]", sf.getPath());
                    continue;
                }
                if (!readFile.isFile()) {
                    logger.debug("指定读取的文件不是和可读取的文件! ");
                    continue;
                }
                // An unreadable file is switched to read-write before copying; if that call
                // throws, the outer catch ends the whole run with false.
                if (!readFile.canRead())
                    readFile.setReadWrite();
                // The destination is recomputed for each file. A blank destPath falls back to
                // "./", which for a local write resolves against the process working directory,
                // and a slash is appended so the file name can be concatenated directly.
                String writerTmp = DEFAULT_PATH;
                if (!isNull(destPath)) {
                    writerTmp = destPath;
                }// 目标目录为空时使用默认目录
                if (!writerTmp.endsWith("/")) {
                    writerTmp = writerTmp.concat("/");
                }
                if (isLocal) { // 写到本地
                    isReadFile = writeByLocal(writerTmp, remoteFileName, destUserName, destPassword, readFile, files);
                } else { // 写往远程服务器
                    isReadFile = writeByProtocol(writerTmp, remoteFileName, destUserName, destPassword, readFile, files);
                }
                // The first failed copy stops the loop and returns false, leaving files already
                // copied in place; on success the result is that of the last file written.
                if (!isReadFile) {
                    return isReadFile;
                }
            }
        } catch (Exception e) {
            // Any unexpected exception inside the loop, such as from isFile or setReadWrite, turns
            // the whole result into false.
            isReadFile = false;
            logger.error("操作出错. Exception: [{}]", e);
        }
        return isReadFile;
    }

    /**
     * jcifs 列出远程文件夹中的文件(不含隐藏文件和子目录).
     *
     * @param remoteFilePath 远程文件目录(不含前缀smb://, 以www开头时不使用用户名密码)
     * @param userName       远程服务器的用户名
     * @param password       远程服务器的密码
     * @param suffix         文件名后缀, 为空则不过滤
     * @return 文件信息列表; 目录无法访问或者没有文件时返回 null
     */
    public static List<FilesVO> listRemoteFileName(String remoteFilePath, String userName,
                                                   String password, String suffix) {
        // Same validation and URL rules as readRemoteFile, but failures here return null rather
        // than false.
        if (isNull(remoteFilePath)) {
            logger.error("FilePath 文件目录不能为空.");
            return null;
        }

        SmbFile smbFile = null;
        try {
            if (!remoteFilePath.endsWith("/")) {
                remoteFilePath = remoteFilePath.concat("/");
            }
            // 读取文件目录
            if (remoteFilePath.trim().startsWith("www")) {
                smbFile = new SmbFile(FILE_SYS + remoteFilePath);
            } else if (!isNull(userName) && !isNull(password)) { // 提供了用户名和密码
                smbFile = new SmbFile(FILE_SYS + userName + ":" + password + "@" + remoteFilePath);
            } else {
                smbFile = new SmbFile(FILE_SYS + remoteFilePath);
            }
        } catch (MalformedURLException e) {
            logger.error("文件目录不存在或者不能有访问权限.");
            return null;
        }
        if (smbFile == null) {
            logger.error("文件目录不存在或者不能有访问权限.");
            return null;
        }

        SmbFile[] remoteFiles = null;
        try {
            remoteFiles = smbFile.listFiles();
        } catch (SmbException e) {
            logger.error("列出文件出错. Exception: " + e.getMessage());
            return null;
        }
        // null is returned both for an unreachable directory and for an empty one, while a
        // readable directory with no matching files yields an empty list.
        if (remoteFiles == null || remoteFiles.length == 0) {
            logger.error("远程没有可读取的文件");
            return null;
        }

        List<FilesVO> fileList = new ArrayList<FilesVO>();

        // flag stays null for a blank suffix, which turns the filter off.
        String flag = null;
        if (!isNull(suffix)) {
            flag = suffix;
        }

        for (SmbFile sf : remoteFiles) {
            if (sf == null) {
                continue;
            }
            String fileName = sf.getName();
            try {
                // Directories and hidden files are dropped; these checks can throw SmbException,
                // so failures are caught for each entry below.
                if (!sf.isFile() || sf.isHidden()) {
                    continue;
                }
                if (isNull(fileName)) {
                    logger.debug("跳过文件. remoteFileName:[{}]", fileName);
                    continue;
                }
                FilesVO vo = new FilesVO();
                vo.setFileName(fileName);
                vo.setDate(sf.getDate());
                vo.setFileSize(sf.length());
                vo.setPath(sf.getPath());
                // The suffix test is a case-sensitive endsWith on the name, e.g. ".log" keeps
                // "a.log" but drops "a.LOG" and "a.log.bak"; the FilesVO is built before this
                // test.
                if (flag == null) {
                    fileList.add(vo);
                } else if (fileName.endsWith(flag)) {
                    fileList.add(vo);
                }
            } catch (Exception e) {
                // A failing entry is logged and skipped, and the rest of the listing continues.
                logger.error("读取文件  [{}] 出现异常[{}]", fileName, e.toString());
            }
        }
        return fileList;
    }

    /**
     * 判断字符串是否为空
     *
     * @param value 表示要判断的字符串.
     * @return 为 null 或者只含空白时返回true, 否则返回false.
     */
    protected static boolean isNull(String value) {
        // Whitespace-only input counts as empty, e.g. "  " returns true.
        return value == null || value.trim().isEmpty();
    }


    /**
     * 本地写
     */
    private static boolean writeByLocal(String writerTmp, String remoteFileName, String destUserName,
                                        String destPassword, SmbFile readFile, List<String> listFile) {
        boolean isReadFile = false;
        File writeFile = null;
        SmbFileInputStream in = null;
        FileOutputStream out = null;
        try {
            // The target is the destination directory plus the remote file name, so a local file
            // of that name is replaced.
            writeFile = new File(writerTmp + remoteFileName);
            if (readFile == null) {
                logger.debug("跳过不存在的指定读取的文件.");
                return isReadFile;
            }
            // Either branch leaves the path ready for FileOutputStream, which creates the file
            // when it is missing.
            if (writeFile.exists()) { // 本地目标文件存在
                // 目标文件已存在则先删除
                writeFile.delete();
            } else {
                writeFile.createNewFile();
            }
            int temp = 0;
            byte[] buffer = new byte[1024];
            in = new SmbFileInputStream(readFile);
            out = new FileOutputStream(writeFile);
            // Copies in 1024-byte chunks until read returns -1, flushing after every chunk; each
            // write uses only the temp bytes actually read, so a short final chunk is written
            // correctly.
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
                out.flush();
            }
            // 能够执行到, 说明文件读取完成
            isReadFile = true;
        } catch (Exception e) {
            isReadFile = false;
            logger.error("写文件出错. readFile:[{}], Exception: [{}]", remoteFileName, e.toString());
        } finally {
            // Streams are closed whether or not the copy succeeded; a failure mid-copy can leave a
            // partly written target while false is returned.
            release(in, out);
        }
        return isReadFile;
    }

    /**
     * 远程写
     */
    private static boolean writeByProtocol(String writerTmp, String remoteFileName,
                                           String destUserName, String destPassword, SmbFile readFile, List<String> listFile) {
        boolean isReadFile = false;
        SmbFile writeFile = null;
        SmbFileInputStream in = null;
        SmbFileOutputStream out = null;
        try {
            // The destination URL follows the same rules as the source URL in readRemoteFile, but
            // uses destUserName and destPassword, and the "www" test applies to the destination
            // directory.
            if (writerTmp.trim().startsWith("www")) {
                writeFile = new SmbFile(FILE_SYS + writerTmp + remoteFileName);
            } else if (!isNull(destUserName) && !isNull(destPassword)) {
                writeFile = new SmbFile(FILE_SYS + destUserName + ":" + destPassword + "@"
                        + writerTmp + remoteFileName);
            } else {
                writeFile = new SmbFile(FILE_SYS + writerTmp + remoteFileName);
            }
            if (readFile == null) {
                logger.debug("跳过不存在的指定读取的文件.");
                return isReadFile;
            }
            // An existing remote target is deleted before SmbFileOutputStream writes the new
            // content.
            if (writeFile.exists()) { // 目标文件存在
                // 目标文件已存在则先删除
                writeFile.delete();
            } else {
                writeFile.createNewFile();
            }
            int temp = 0;
            byte[] buffer = new byte[1024];
            in = new SmbFileInputStream(readFile);
            out = new SmbFileOutputStream(writeFile);
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
                out.flush();
            }
            // 能够执行到, 说明文件读取完成
            isReadFile = true;
        } catch (Exception e) {
            isReadFile = false;
            logger.error("写文件出错. readFile:[{}], Exception: [{}]", remoteFileName, e.toString());
        } finally {
            release(in, out);
        }
        return isReadFile;
    }

    /**
     * release of io
     *
     * @param in
     * @param out
     */
    private static void release(InputStream in, OutputStream out) {
        // release
        if (in != null) {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed; close errors are only printed.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
    }

    public static void main(String[] args) {
        // Lists the directory given as the first argument, or a built-in default path when none is
        // given, with no credentials or suffix, and prints the list, or null, to standard error.
        System.err.println(listRemoteFileName(args.length > 0 ? args[0] : "192.168.1.17/log", null, null, null));
    }

}
