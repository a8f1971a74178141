/*
 * Streams a multipart request to disk and reports progress through the session, where other
 * requests in the same session can read it. UploadFile merges query and form-field parameters,
 * saves each non-empty file item under path, and returns one description per saved file. Progress
 * rises from 0 through the listener, stays below 1, and becomes 1 only after parameters are
 * stored. On failure the error is logged and the message attribute set before the exception is
 * rethrown.
 */
package com.renreria.system.service.file;

import com.renreria.framework.pub.util.StringTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * 文件上传（multipart）。上传中的进度写入 session 的 uploadPercentage（0~1，文件全部保存后为1），
 * 出错信息写入 uploadPercentageMsg；上传完成时请求参数连同第一个文件的
 * attachId（保存的文件名）、attachName（客户端文件名）、fileSize 写入 session 的 parameters。
 */
public class FileUpload {

	private Logger log = Logger.getLogger(FileUpload.class);

	private HttpServletRequest request;

	private HttpSession session;

	public FileUpload(HttpServletRequest request) {
		this.request = request;
		// The session is fetched once here, created if needed, and the progress listener writes
		// into this same session.
		this.session = request.getSession();
	}

	/**
	 * 把请求中的文件保存到 path 目录：第一个文件名为 fileName，其余各取新的UUID
	 * 
	 * @param fileName
	 * @param path
	 * @return 每个文件一个Map：clientFileName 客户端文件名、fileName 保存的文件名、fileSize（Long）、contentType
	 * @throws Exception
	 */
	public List<Map<String, Object>> UploadFile(String fileName, String path) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Query-string parameters are copied first, so a multipart form field with the same name,
		// read later, overwrites them.
		for (String name : request.getParameterMap().keySet()) {
			parameters.put(name, request.getParameter(name));
		}
		// Cleared before the upload starts, so nothing reads the previous upload's parameters
		// while this one runs.
		session.removeAttribute("parameters");
		session.setAttribute("uploadPercentage", Double.valueOf(0));
		try {
			ServletFileUpload upload = new ServletFileUpload();
			upload.setHeaderEncoding("UTF-8");
			upload.setProgressListener(new ProgressListener() {
				public void update(long bytesRead, long contentLength, int item) {
					if (contentLength > 0) {// 文件保存完之前不到1
						// Example: 500 of 1000 bytes gives 0.5, but 1000 of 1000 gives only 0.99,
						// so 1 still means the files are saved.
						session.setAttribute("uploadPercentage", Double.valueOf(Math.min(0.99, (double) bytesRead / contentLength)));
					}
				}
			});
			// Files are written to path + name with no separator added, so path must end with one.
			new File(path).mkdirs();
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				InputStream stream = item.openStream();
				if (item.isFormField()) {
					parameters.put(item.getFieldName(), Streams.asString(stream, "UTF-8"));
					continue;
				}
				// getName strips any directory part from the client name. An empty result, such as
				// from a file input left blank, is skipped without saving.
				String clientFileName = FilenameUtils.getName(item.getName());
				if (clientFileName == null || "".equals(clientFileName)) {
					stream.close();
					continue;
				}
				// The first file actually saved takes fileName, so skipped blank items don't use
				// it up. Later files get bare UUIDs with no extension.
				String name = list.isEmpty() ? fileName : StringTools.getUUID();
				// The true argument closes the FileOutputStream after copying.
				long fileSize = Streams.copy(stream, new FileOutputStream(path + name), true);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("clientFileName", clientFileName);
				map.put("fileName", name);
				map.put("fileSize", Long.valueOf(fileSize));
				map.put("contentType", item.getContentType());
				list.add(map);
			}
		} catch (Exception e) {
			log.error("上传文件出错:" + e.getMessage(), e);
			session.setAttribute("uploadPercentageMsg", "上传文件出错");
			throw e;
		}
		// Only the first file's details go into parameters. With no file saved, the attach keys
		// are absent.
		if (!list.isEmpty()) {
			parameters.put("attachId", list.get(0).get("fileName"));
			parameters.put("attachName", list.get(0).get("clientFileName"));
			parameters.put("fileSize", list.get(0).get("fileSize"));
		}
		session.setAttribute("parameters", parameters);
		// Set after parameters, so a reader that sees 1 finds parameters already stored.
		session.setAttribute("uploadPercentage", Double.valueOf(1));
		return list;
	}
}
