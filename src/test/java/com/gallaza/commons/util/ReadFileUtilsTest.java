/*
 * Tests the remote listing and copy helpers against a running local Samba server whose shares are
 * backed by the SHARES directory. Expected contents are checked by comparing names and bytes with
 * that directory directly. As the tests call readRemoteFile, the arguments are the source and
 * destination paths, then the source user and password, then the destination user and password,
 * then an optional name filter, then a flag that is true for a local destination. Each test gets a
 * fresh temporary folder.
 */
package com.gallaza.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReadFileUtils 测试, 需要先运行 samba/start.sh 启动本机的 Samba 服务
 */
public class ReadFileUtilsTest {

    /**
     * A host and share with no scheme prefix, which the helpers are expected to accept.
     */
    private static final String SRC = "127.0.0.1/src";
    private static final String USER = "gallaza";
    private static final String PASSWORD = "gallaza123";
    /**
     * 共享 src 中的文件(不含子目录和隐藏文件)
     */
    private static final Set<String> FILES = new HashSet<String>(Arrays.asList("a.txt", "b.log", "notes.txt", "说明.txt"));
    /**
     * 共享在本机上的目录
     */
    private static final Path SHARES = Paths.get("/tmp/gallaza-samba");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects names into a set so the checks ignore listing order.
     */
    private static Set<String> names(List<FilesVO> list) {
        Set<String> names = new HashSet<String>();
        for (FilesVO vo : list) {
            names.add(vo.getFileName());
        }
        return names;
    }

    private static void assertSameBytes(Path expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void listLeavesOutSubfolderAndHiddenFile() {
        // Null credentials must list the same names as the user, so the src share must allow
        // access without a login.
        assertEquals(FILES, names(ReadFileUtils.listRemoteFileName(SRC, null, null, null)));
        List<FilesVO> list = ReadFileUtils.listRemoteFileName(SRC, USER, PASSWORD, null);
        assertEquals(FILES, names(list));
        for (FilesVO vo : list) {
            // Each reported size must equal the length of the backing local file.
            assertEquals(SHARES.resolve("src").resolve(vo.getFileName()).toFile().length(), vo.getFileSize());
        }
    }

    @Test
    public void listFiltersBySuffix() {
        // The ".txt" suffix filter drops b.log but keeps the non-ASCII name.
        assertEquals(new HashSet<String>(Arrays.asList("a.txt", "notes.txt", "说明.txt")),
                names(ReadFileUtils.listRemoteFileName(SRC, USER, PASSWORD, ".txt")));
    }

    @Test
    public void unreadableFolderGivesNullOrFalse() {
        // Failures such as a wrong password, a missing share or a blank path give null instead of
        // an exception.
        assertNull(ReadFileUtils.listRemoteFileName(SRC, USER, "wrong", null));
        assertNull(ReadFileUtils.listRemoteFileName("127.0.0.1/nosuchshare", null, null, null));
        assertNull(ReadFileUtils.listRemoteFileName(" ", null, null, null));
        // An empty source path makes the copy report false.
        assertFalse(ReadFileUtils.readRemoteFile("", tmp.getRoot().getPath(), null, null, null, null, null, true));
    }

    @Test
    public void pathStartingWithWwwIsUsedWithoutUserName() throws Exception {
        // jcifs 按 lmhosts 把 wwwlocal 解析为本机
        File lmhosts = tmp.newFile("lmhosts");
        // Maps the name to the loopback host, so the "www"-prefixed path resolves without DNS.
        Files.write(lmhosts.toPath(), "127.0.0.1 WWWLOCAL\n".getBytes("utf-8"));
        // Set before the first lookup of the name; it is a global jcifs setting, so it stays in
        // force for later tests in the same JVM.
        jcifs.Config.setProperty("jcifs.netbios.lmhosts", lmhosts.getPath());
        assertEquals(FILES, names(ReadFileUtils.listRemoteFileName("wwwlocal/src", null, null, null)));
        File dest = tmp.newFolder();
        assertTrue(ReadFileUtils.readRemoteFile("wwwlocal/src", dest.getPath(), null, null, null, null,
                new String[] {"a.txt"}, true));
        assertSameBytes(SHARES.resolve("src/a.txt"), new File(dest, "a.txt"));
    }

    @Test
    public void copyAllToLocalFolder() throws Exception {
        File dest = tmp.getRoot();
        assertTrue(ReadFileUtils.readRemoteFile(SRC, dest.getPath(), USER, PASSWORD, null, null, null, true));
        for (String name : FILES) {
            assertSameBytes(SHARES.resolve("src").resolve(name), new File(dest, name));
        }
        // The subfolder of the share is not copied.
        assertFalse(new File(dest, "sub").exists());
    }

    @Test
    public void copyNamedFileOverwritesLocalFile() throws Exception {
        File dest = tmp.getRoot();
        File old = new File(dest, "b.log");
        // The old content is longer than the remote file, so if the file is not truncated,
        // trailing bytes remain and the byte comparison fails.
        Files.write(old.toPath(), "an older and longer content".getBytes("utf-8"));
        // Adds a trailing slash to the local folder, and uses null credentials.
        assertTrue(ReadFileUtils.readRemoteFile(SRC, dest.getPath() + "/", null, null, null, null,
                new String[] {"b.log"}, true));
        assertSameBytes(SHARES.resolve("src/b.log"), old);
        // The name filter limits the copy to b.log.
        assertFalse(new File(dest, "a.txt").exists());
    }

    @Test
    public void copyToDefaultFolderWhenNoneGiven() throws Exception {
        // With a null destination the file lands in the working directory; finally removes it even
        // when an assertion fails.
        File copied = new File("a.txt");
        try {
            assertTrue(ReadFileUtils.readRemoteFile(SRC, null, null, null, null, null, new String[] {"a.txt"}, true));
            assertSameBytes(SHARES.resolve("src/a.txt"), copied);
        } finally {
            copied.delete();
        }
    }

    @Test
    public void copyToRemoteShare() throws Exception {
        // Removes any earlier copy so a leftover cannot make the test pass.
        Files.deleteIfExists(SHARES.resolve("dst/a.txt"));
        // With the flag false, the destination is a share path and takes the fifth and sixth
        // credentials.
        assertTrue(ReadFileUtils.readRemoteFile(SRC, "127.0.0.1/dst/", null, null, USER, PASSWORD, null, false));
        for (String name : FILES) {
            assertSameBytes(SHARES.resolve("src").resolve(name), SHARES.resolve("dst").resolve(name).toFile());
        }
    }

    @Test
    public void copyToRemoteFolderGivenWithoutSlash() throws Exception {
        Files.deleteIfExists(SHARES.resolve("dst/sub/notes.txt"));
        // A destination without a trailing slash is still treated as a folder.
        assertTrue(ReadFileUtils.readRemoteFile(SRC, "127.0.0.1/dst/sub", null, null, USER, PASSWORD,
                new String[] {"notes.txt"}, false));
        assertSameBytes(SHARES.resolve("src/notes.txt"), SHARES.resolve("dst/sub/notes.txt").toFile());
    }

    @Test
    public void mainPrintsListingOfFolderGivenOnCommandLine() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stderr, where main is expected to print the listing; the next lines restore it.
        System.setErr(new PrintStream(printed, true, "utf-8"));
        try {
            ReadFileUtils.main(new String[] {SRC});
        } finally {
            System.setErr(err);
        }
        String out = printed.toString("utf-8");
        // Passes the captured text as the failure message so a mismatch shows what was printed.
        assertTrue(out, out.contains("fileName=a.txt") && out.contains("fileName=b.log") && out.contains("fileName=notes.txt"));
    }
}
