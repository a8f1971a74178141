/*
 * Compresses and restores byte arrays in gzip format entirely in memory, and packs a directory
 * tree into a zip file. The class has no fields. zip walks the tree recursively through addToZip,
 * which names each entry by its path relative to the source directory.
 */
package com.renreria.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具：字节的 gzip 压缩与解压，目录打成 zip 文件。
 */
public class ZipUtil {

    public byte[] gzipBytes(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing the gzip stream writes its trailer, so the bytes must be taken only after close.
        gzip.close();
        return out.toByteArray();
    }

    public byte[] ungzipBytes(byte[] data) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until read returns -1 at the end of the data; input that is not gzip makes the
        // constructor throw a ZipException.
        while ((n = gzip.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        gzip.close();
        return out.toByteArray();
    }

    /** 把目录 srcDir 下的文件（含子目录，路径相对于 srcDir）打成 zipFile */
    public void zip(String srcDir, String zipFile) throws IOException {
        File src = new File(srcDir);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // Starting from an empty name keeps the source directory's own name out of the entry
            // paths, so srcDir/a/b.txt becomes "a/b.txt".
            addToZip(zos, src, "");
        } finally {
            zos.close();
        }
    }

    private void addToZip(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles is null for an unreadable directory, which is then skipped; empty
            // directories add no entries.
            if (children != null) {
                for (File child : children) {
                    addToZip(zos, child, name.length() == 0 ? child.getName() : name + "/" + child.getName());
                }
            }
        } else {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(Files.readAllBytes(file.toPath()));
            zos.closeEntry();
        }
    }
}
