/*
 * Byte and character stream helpers plus a recursive directory walker. The read helpers copy a
 * source into a ByteArrayOutputStream in chunks sized by the shared static buffer_size, and
 * toBytes, getBytes and getString build on that copy. Most helpers rethrow failures as
 * RuntimeException, while toMemoryStream, toBytes and toFile declare IOException and getString
 * declares UnsupportedEncodingException. traverse walks subdirectories depth first and collects
 * each file's non-null FileHandler result, and traverseDirectories merges traverse over several
 * roots. Streams passed in by the caller are not closed here; only streams a helper opens itself
 * are closed.
 */
package com.renreria.impl.other.util.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 常用简单的IO
 */
public class IoUtil {

    /**
     * All members are static; the private constructor stops instances.
     */
    private IoUtil() {
    }

    /**
     * 读文件时 从流中复制出来的缓冲段大小
     */
    public static int buffer_size = 8192;

    /**
     * 转为内存流
     * @param in
     */
    public static ByteArrayOutputStream toMemoryStream(InputStream in) throws IOException {
        // The input stream is left open and positioned at its end; closing it is the caller's job.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[buffer_size];
        int byteCount = -1;
        // Stops at the first read returning zero or -1; a 20000-byte source with the default size
        // is written as 8192, 8192 and 3616 bytes.
        while ((byteCount = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, byteCount);
        }
        return out;
    }

    /**
     * 转为内存流
     * @param in
     */
    public static ByteArrayOutputStream toMemoryStream(RandomAccessFile in) throws IOException {
        // Reads from the file's current pointer to its end, leaving the pointer there.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[buffer_size];
        int byteCount = -1;
        while ((byteCount = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, byteCount);
        }
        return out;
    }

    /**
     * 转化成字节数组
     * @param in
     */
    public static byte[] toBytes(InputStream in) throws IOException {
        // Copies the whole stream into memory, then takes an array copy of the buffered bytes.
        return toMemoryStream(in).toByteArray();
    }

    /**
     * 转化成字节数组
     * @param in
     */
    public static byte[] toBytes(RandomAccessFile in) throws IOException {
        return toMemoryStream(in).toByteArray();
    }

    /**
     * 从流中 全部copy到字节数组
     * @param in
     */
    public static byte[] getBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[buffer_size];
        int byteCount = -1;
        try {
            // Unlike toMemoryStream, this loop keeps going when read returns zero and ends only at
            // -1; the stream is not closed.
            while ((byteCount = in.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, byteCount);
            }
            out.flush();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return out.toByteArray();
    }

    /**
     * 获取一个PrintWriter
     * @param out
     * @param autoFlush
     */
    public static PrintWriter getWriter(OutputStream out, boolean autoFlush) {
        // Only construction is guarded; a null stream fails here and comes out as a
        // RuntimeException.
        try {
            return new PrintWriter(out, autoFlush);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 获取一个 字符输入流，从字节输入流
     * @param in
     * @param charsetName
     */
    public static BufferedReader getReader(InputStream in, String charsetName) {
        // A null charset falls back to UTF-8; an unknown name raises UnsupportedEncodingException,
        // which is rethrown unchecked.
        if (charsetName == null) {
            charsetName = "utf-8";
        }
        try {
            return new BufferedReader(new InputStreamReader(in, charsetName));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 用默认字符集 获取一个 字符输入流，从字节输入流
     * @param in
     */
    public static BufferedReader getReader(InputStream in) {
        try {
            // Decodes with the platform default charset, unlike the other overload's UTF-8
            // fallback.
            return new BufferedReader(new InputStreamReader(in));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 字节数组保存成文件
     * @param bytes
     * @param filepath
     */
    public static File toFile(byte[] bytes, String filepath) throws IOException {
        FileOutputStream out = null;
        File file = new File(filepath);
        try {
            // FileOutputStream creates the file or truncates an existing one; a missing parent
            // directory is not created and ends in an IOException.
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException ex) {
            throw ex;
        } finally {
            // out stays null if opening failed, so only an opened stream is closed.
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    /**
     * 读文件 转为 字节数组
     * @param file
     */
    public static byte[] getBytes(File file) {
        FileInputStream in = null;
        byte[] buffer = new byte[buffer_size];
        int byteCount = -1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = new FileInputStream(file);
            // Same chunk loop as getBytes(InputStream); the stream opened here is released in
            // finally, and close errors are only printed.
            while ((byteCount = in.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, byteCount);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            closeQuietly(in);
        }
        return out.toByteArray();
    }

    /**
     * 读文件 转为 字符串
     * @param file
     * @param charset 为null时用UTF-8
     */
    public static String getString(File file, String charset) throws UnsupportedEncodingException {
        // Read errors arrive as RuntimeException from getBytes, while a bad charset name is the
        // declared checked exception.
        return new String(getBytes(file), charset == null ? "UTF-8" : charset);
    }

    /**
     * 遍历文件夹下的所有文件，包括子文件夹
     *
     * @param rootDir        目标文件夹
     * @param fileHandler    对每个文件的处理类
     * @param context 传给处理类的上下文
     * @param handlerParams  对每个文件的处理者的额外参数
     * @return filename key，handler处理结果 value(非空)
     */
    public static <C> Map<File, Object> traverse(File rootDir, FileHandler<C> fileHandler, C context, Object... handlerParams) {
        // Bad roots are rejected before any handler call.
        if (rootDir == null || !rootDir.exists() || !rootDir.isDirectory()) {
            throw new RuntimeException("rootDir null or not exist or not directory");
        }
        if (fileHandler == null) {
            throw new RuntimeException("no file handler");
        }
        Map<File, Object> resultMap = new HashMap<>();
        Object result = null;
        // Each plain file goes to the handler with the same context and params, and each
        // subdirectory recurses and merges its map in; entries that are neither file nor directory
        // are skipped.
        for (File file : rootDir.listFiles()) {
            if (file.isFile()) {
                result = fileHandler.handle(file, context, handlerParams);
                if (result != null) {//handler的处理结果 就塞这里面
                    resultMap.put(file, result);
                }
            } else if (file.isDirectory()) {
                Map<File, Object> subResultMap = traverse(file, fileHandler, context, handlerParams);
                resultMap.putAll(subResultMap);
            }
        }
        return resultMap;
    }

    /**
     * 递归遍历文件夹中的所有文件
     * @param rootDirs       初始的若干个目录
     * @param fileHandler    对每个文件的处理类
     * @param context 传给处理类的上下文
     * @param handlerParams  对每个文件的处理者的额外参数
     * @return filename key，handler处理结果 value(非空)
     */
    public static <C> Map<File, Object> traverseDirectories(File[] rootDirs, FileHandler<C> fileHandler, C context, Object... handlerParams) {
        Map<File, Object> resultMap = new HashMap<>();
        // Every root passes through traverse's checks, so one invalid root throws and nothing is
        // returned; a File found under two roots keeps the later root's result through putAll.
        for (File rootDir : rootDirs) {
            Map<File, Object> subResultMap = traverse(rootDir, fileHandler, context, handlerParams);
            resultMap.putAll(subResultMap);
        }
        return resultMap;
    }

    /**
     * 关流出错，抛异常，Closeable都可以用
     * @param closable
     */
    public static void close(Closeable closable) {
        // null is a no-op; a close failure comes back unchecked.
        if (closable == null) {
            return;
        }
        try {
            closable.close();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 关流出错，打印堆栈就算了，Closeable都可以用
     * @param closable
     */
    public static void closeQuietly(Closeable closable) {
        if (closable == null) {
            return;
        }
        try {
            closable.close();
        } catch (Exception ex) {
            // The failure is only printed to standard error and the caller carries on.
            ex.printStackTrace();
        }
    }
}
