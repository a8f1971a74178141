/*
 * Wraps java.io.File and java.nio.file.Files for common file chores: listing a directory's plain
 * files, reading a file as bytes or decoded text, writing, copying and creating files, checking
 * existence and closing streams. Every method is static and keeps no state. The write, copy and
 * create methods call mkdirs on the parent first, so callers can pass a path under directories
 * that do not exist yet. The two stream closers share one null-tolerant close that prints an
 * IOException instead of throwing it.
 */
package com.renreria.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具：读写、复制、列目录与安静地关闭流。
 */
public class FileUtil {

    /** 目录下的文件名（不含子目录）；目录不存在时为空数组 */
    public static String[] readPathFile(String path) {
        // listFiles gives null when the path is not a directory or cannot be read, which is why
        // that case maps to an empty array instead of an exception.
        File[] files = new File(path).listFiles();
        if (files == null) {
            return new String[0];
        }
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (File file : files) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    public static String readFile(String path, String charset) throws IOException {
        // Decodes the whole byte contents with the named charset; an unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        return new String(readFile(path), charset);
    }

    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** 写入文件，必要时先建上级目录 */
    public static void writeFile(byte[] data, String path) throws IOException {
        File file = new File(path);
        // getParentFile is null for a bare name such as "a.txt", which resolves against the
        // working directory and needs no directory made.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), data);
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void copyFile(File from, File to) throws IOException {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** 建立新文件（连同上级目录）；文件已存在时返回 false */
    public static boolean createNewFile(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Returns false and leaves the file untouched when it already exists.
        return file.createNewFile();
    }

    public static void closeInputStream(InputStream in) {
        close(in);
    }

    public static void closeOutputStream(OutputStream out) {
        close(out);
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
