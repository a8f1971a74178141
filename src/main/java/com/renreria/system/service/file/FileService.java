package com.renreria.system.service.file;

import com.renreria.util.file.FileUtil;

import java.io.File;

/**
 * 文件服务
 */
public class FileService {

	/**
	 * 复制文件，目标已存在时覆盖，必要时先建上级目录
	 * 
	 * @param from
	 * @param to
	 * @throws Exception
	 */
	public void copyFile(File from, File to) throws Exception {
		FileUtil.copyFile(from, to);
	}
}
