/*
 * Extracts and creates zip archives on the local file system. unzip walks the entries once and can
 * filter and rename them by a marker string. It rejects any entry that would land outside the
 * destination and streams file contents while polling a ZipProgressListener for progress and
 * cancellation. If a listener is given, the run ends with exactly one of cancelled, success or
 * failure. zip stores a list of files flat, each under its bare name.
 */
package com.cocos.game.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * isCancelled is polled before each entry and each buffer read. onProgress carries no value,
     * and exactly one final callback ends each run.
     */
    public interface ZipProgressListener {
        void onProgress();
        void onSuccess();
        void onFailure(Throwable exception);
        void onCancelled();
        boolean isCancelled();
    }

    /**
     * Sums getSize over every entry, starting from -1, to give the progress denominator. If the
     * archive cannot be read, it returns the sum reached so far.
     */
    private static long getTotalUncompressedSize(String zipFilePath) {
        long length = -1;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            Enumeration<?> zipEntryEnumeration = zipFile.entries();
            while (zipEntryEnumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntryEnumeration.nextElement();
                length += zipEntry.getSize();
            }
        } catch (IOException e) {
            Log.e(ZipUtils.class.getSimpleName(), e.toString());
        } finally {
            CloseUtils.closeQuietly(zipFile);
        }
        return length;
    }

    private static boolean isWithinDir(String canonicalDir, File file) throws IOException {
        String path = file.getCanonicalPath();
        // Appending the separator stops a sibling such as /data/outer from passing as inside
        // /data/out. Comparing canonical paths makes entries like ../x fail the check.
        String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
        return path.equals(canonicalDir) || path.startsWith(prefix);
    }

    /**
     * 解压 Zip 文件
     *
     * @param sZipFilePath Zip文件所在的路径（包括zip文件的名字）
     * @param sDstDirPath 解压后的文件存放的文件夹路径
     * @param tempDir 只解压路径中包含该字符串的条目，并从路径中去掉该字符串
     * @param listener 返回结果
     * @return boolean
     */
    public static boolean unzip(String sZipFilePath, String sDstDirPath, String tempDir, ZipProgressListener listener) {
        // A null or empty destination becomes "", so entries resolve against the working
        // directory, which is also what the "." containment check uses.
        if (TextUtils.isEmpty(sDstDirPath)) {
            sDstDirPath = "";
        } else if (!sDstDirPath.endsWith(File.separator)) {
            sDstDirPath = sDstDirPath + File.separator;
        }

        boolean res = false;
        boolean manualCancelled = false;
        Exception tException = null;
        long startTime = System.currentTimeMillis();
        ZipFile zipFile = null;
        InputStream is = null;
        FileOutputStream out = null;
        long totalSize = getTotalUncompressedSize(sZipFilePath);
        long doneSize = 0;
        try {
            zipFile = new ZipFile(sZipFilePath);
            String canonicalDstDir = new File(sDstDirPath.isEmpty() ? "." : sDstDirPath).getCanonicalPath();
            byte[] buffer = new byte[1024 * 100];
            Enumeration<?> zipEntryEnumeration = zipFile.entries();
            float progressPercent = 0;
            while (zipEntryEnumeration.hasMoreElements()) {
                if (null != listener && listener.isCancelled()) {
                    manualCancelled = true;
                    break;
                }
                // Closes the previous entry's stream, including one opened for an entry that the
                // filter then skipped.
                CloseUtils.closeQuietly(is);
                ZipEntry zipEntry = (ZipEntry) zipEntryEnumeration.nextElement();
                is = zipFile.getInputStream(zipEntry);
                String szName = zipEntry.getName();
                // With tempDir "tmp/", the entry "a/tmp/b.png" is written as "a/b.png" and entries
                // without "tmp/" are skipped. replace removes every occurrence of the marker.
                if (!TextUtils.isEmpty(tempDir)) {
                    if (szName.contains(tempDir)) {
                        szName = szName.replace(tempDir, "");
                    } else {
                        continue;
                    }
                }
                String entryFilePath = sDstDirPath + szName;
                File file = new File(entryFilePath);
                if (!isWithinDir(canonicalDstDir, file)) {
                    // One escaping entry fails the whole extraction; files already written stay on
                    // disk.
                    throw new IOException("Zip entry is outside of the target dir: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    //创建目录
                    file.mkdirs();
                } else {
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    out = new FileOutputStream(entryFilePath);
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        // A cancel during a file stops copying and leaves that file partly
                        // written; the outer loop then sees the flag and stops.
                        if (null != listener && listener.isCancelled()) {
                            manualCancelled = true;
                            break;
                        }
                        doneSize += len;
                        // With a total of 1,000,000 bytes and 102,400-byte reads, each read adds
                        // about 10.24 points. A report needs more than one point of growth and
                        // over 100 ms since the last report, but progressPercent moves whenever
                        // the first test passes. A total of 0 or less suppresses every report.
                        float percent = doneSize * 100f / totalSize;
                        if (null != listener && percent < 100 && percent - progressPercent > 1) {
                            long now = System.currentTimeMillis();
                            if (now - startTime > 100) {
                                startTime = now;
                                listener.onProgress();
                            }
                            progressPercent = percent;
                        }
                        out.write(buffer, 0, len);
                    }
                    CloseUtils.closeQuietly(out);
                }
            }
            // This line is also reached after a cancel break, so res alone does not mean the
            // archive was fully extracted; the listener branch below tells the two apart.
            res = true;
        } catch (Exception e) {
            tException = e;
            Log.e(ZipUtils.class.getSimpleName(), e.toString());
        } finally {
            CloseUtils.closeQuietly(is);
            CloseUtils.closeQuietly(out);
            CloseUtils.closeQuietly(zipFile);
        }
        // A cancel requested after the last poll, or during an exception, is still reported as
        // cancelled rather than as success or failure.
        manualCancelled = manualCancelled || (null != listener && listener.isCancelled());
        if (null != listener) {
            if (manualCancelled) {
                listener.onCancelled();
            } else if (res) {
                // In-loop reports stop below 100%, so this final onProgress gives listeners a
                // completion tick before onSuccess.
                listener.onProgress();
                listener.onSuccess();
            } else {
                listener.onFailure(tException);
            }
        }
        return res;
    }

    /**
     * 压缩文件
     *
     * @param sZipFilePath 压缩包路径+文件名
     * @param srcFiles 待压缩的文件列表
     * @return boolean
     */
    public static boolean zip(String sZipFilePath, String[] srcFiles) {
        // A null or empty file list, or an empty archive path, returns false without creating
        // anything.
        int fileNum = srcFiles != null ? srcFiles.length : 0;
        if (!TextUtils.isEmpty(sZipFilePath) && fileNum > 0) {
            boolean onlyName = fileNum == 0;
            File zipFile = new File(sZipFilePath);
            byte[] buffer = new byte[1024];
            ZipOutputStream zos = null;
            InputStream is = null;
            boolean res;
            try {
                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                for (int i = 0; i < fileNum; i++) {
                    File srcFile = new File(srcFiles[i]);
                    // Entries keep only the file name, so directory structure is dropped. Two
                    // sources with the same name make putNextEntry throw, and zip then returns
                    // false.
                    String entryName = onlyName && !TextUtils.isEmpty(null) ? null : srcFile.getName();
                    ZipEntry entry = new ZipEntry(entryName);
                    zos.putNextEntry(entry);
                    is = new FileInputStream(srcFile);
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        zos.write(buffer, 0, length);
                    }
                    is.close();
                    zos.flush();
                    zos.closeEntry();
                }
                res = true;
            } catch (IOException e) {
                Log.e(ZipUtils.class.getSimpleName(), e.toString());
                res = false;
            } finally {
                CloseUtils.closeQuietly(is);
                CloseUtils.closeQuietly(zos);
            }
            return res;
        }
        return false;
    }
}
