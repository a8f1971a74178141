package com.renreria.util.encrypt;

import com.renreria.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.axis.encoding.Base64;

/**
 * 
 * @Package com.renreria.util.encrypt.Base64Util.java
 * @Description : Base64编码/解码
 */
public class Base64Util {

	/**
	 * 将文件转换成Base64字符串
	 * 
	 * @param file
	 *            被加密文件
	 * @return
	 * @throws Exception
	 */
	public static String encode(File file) throws Exception {
		FileInputStream fIS = null;
		String result = null;
		try {
			fIS = new FileInputStream(file);
			byte[] content = new byte[(int) file.length()];
			fIS.read(content, 0, content.length);
			result = new String(Base64.encode(content));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			FileUtil.closeInputStream(fIS);
		}
		return result;
	}

	/**
	 * 将字节数组进行Base64编码输出
	 * 
	 * @param content
	 * @return
	 * @throws Exception
	 */
	public static String encode(byte[] content) throws Exception {
		return new String(Base64.encode(content));
	}

	
	/**
	 * 将字符串使用base64编码输出
	 * 
	 * @param xmlStr
	 * @param charsetName
	 *            字符串编码名称
	 * @return
	 * @throws Exception
	 */
	public static String encodeFromStr(String xmlStr, String charsetName)
			throws Exception {
		String result = null;
		try {
			byte[] content = xmlStr.getBytes(charsetName);
			result = new String(encode(content));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 将字编码字符串写入文件
	 * 
	 * @throws Exception
	 */
	public static void decode(String content, String desFile) throws Exception {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(desFile);
			output.write(decode(content));
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtil.closeOutputStream(output);
		}
	}

	/**
	 * 将字编码字符串解码输出
	 * 
	 * @throws Exception
	 */
	public static byte[] decode(String content) throws Exception {
		return Base64.decode(content);
	}
	
	/**
	 * 将编码字符输出为原始字符
	 * @param content 编码字符串
	 * @param charsetName 编码名称
	 * @return
	 * @throws Exception
	 */
	public static String decodeToStr(String content, String charsetName) throws Exception {
		return new String(decode(content),charsetName);
	}

}
