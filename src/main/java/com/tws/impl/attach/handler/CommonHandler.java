/*
 * Serves the attachment actions: upload, batch upload and download, single download, list, count
 * and two kinds of removal. Each action reads its parameters from the request, opens its own
 * connection through DBConnect, works through AttachService and closes the connection in finally.
 * Upload stores files through FileUpload under the attachment path plus a folder for the index
 * table. afterUpload then optionally extracts document text and saves one record per file, and the
 * list goes back as JSON without that text. Downloads look up the record, get its file from
 * AttachService and stream it into the response.
 */
package com.tws.impl.attach.handler;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.framework.widgets.attach.AttachHandler;
import com.renreria.impl.form.tools.DocumentTextReader;
import com.renreria.system.service.attach.AttachService;
import com.renreria.system.service.file.FileUpload;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

import org.apache.log4j.Logger;

/**
 * 默认的附件业务处理（general.do 的附件方法未指定 handler 时使用）。
 * 文件存于附件路径 AttachService.ATTACH_FILE_PATH 下以索引表名为名的目录（无索引表时为 other/），
 * 文件名为附件ID，由附件表 mt_com_attach 的行描述。
 * URL 参数：indexTable 索引表、indexId 索引记录ID、attachId 附件ID（多个以逗号分隔；上传时可省，
 * 省时取新的UUID）、indexMetadata、property，policy=simple 时不抽取文档文本。
 */
public class CommonHandler implements AttachHandler {

	private Logger log = Logger.getLogger(CommonHandler.class);

	/**
	 * 上传文件并登记附件，返回登记的附件列表
	 */
	public void attachUpload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// showNull turns a missing attachId into "", which selects a fresh UUID below.
		String attachId = StringUtil.showNull(request.getParameter("attachId"));
		String indexTable = StringUtil.showNull(request.getParameter("indexTable"));
		// Worked: indexTable "t_doc" gives ATTACH_FILE_PATH + "t_doc/"; without indexTable the
		// default folder is used.
		String attachFilePath = AttachService.ATTACH_FILE_PATH
				+ ("".equals(indexTable) ? AttachService.ATTACH_FILE_DEFAULT_FOLDER : indexTable + "/");
		UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");

		// Each returned map describes one stored file.
		List<Map<String, Object>> files = new FileUpload(request).UploadFile(
				"".equals(attachId) ? StringTools.getUUID() : attachId, attachFilePath);
		List<Attach> list = new ArrayList<Attach>();
		for (Map<String, Object> file : files) {
			Attach attach = new Attach();
			// Its fileName becomes the attachment ID, the stored file name and the file ID alike.
			attach.setAttachId((String) file.get("fileName"));
			attach.setAttachFile(attach.getAttachId());
			attach.setFileId(attach.getAttachId());
			attach.setAttachFilePath(attachFilePath);
			attach.setAttachName((String) file.get("clientFileName"));
			attach.setAttachType((String) file.get("contentType"));
			// fileSize is read as a Long; a map holding another number type would fail this cast.
			attach.setFileSize(((Long) file.get("fileSize")).longValue());
			attach.setIndexTable(indexTable);
			attach.setIndexId(request.getParameter("indexId"));
			attach.setIndexMetadata(request.getParameter("indexMetadata"));
			attach.setProperty(request.getParameter("property"));
			// Without a userSession attribute the update user is recorded as "".
			attach.setUpdateUser(userSession == null ? "" : userSession.getUserId());
			attach.setUpdateTime(StringTools.getCurDatetime());
			// Each record is saved inside the loop over its own connection, so an exception stops
			// the loop with the earlier files registered and no reply written.
			afterUpload(request, attach);
			list.add(attach);
		}
		WebUtil.writeHtml(response, toJson(list));
	}

	/**
	 * 读出文档文本后登记附件
	 */
	public void afterUpload(HttpServletRequest request, Attach attach) throws Exception {
		// Any policy other than "simple", including none, extracts text. An extraction failure is
		// only logged, so the record is still saved without text.
		if (!"simple".equals(request.getParameter("policy"))) {
			try {
				// The stored file is read at the folder plus the attachment ID, as set in
				// attachUpload.
				attach.setAttachTxt(new DocumentTextReader().getDocumentString(
						attach.getAttachFilePath() + attach.getAttachId(), attach.getAttachName()));
			} catch (Exception e) {
				log.error("读取文档文本出错:" + attach.getAttachName(), e);
			}
		}
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			new AttachService(conn).save(attach);
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * 一次上传的多个文件各登记为一个附件，同 attachUpload
	 */
	public void batchUpload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		attachUpload(request, response);
	}

	/**
	 * attachId 的各附件打成一个 zip 下载，文件名为附件名
	 */
	public void batchDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			AttachService attachService = new AttachService(conn);
			response.setContentType("application/zip");
			response.setHeader("Content-Disposition", "attachment;filename=attach.zip");
			// The content type and disposition are set before anything is written to the response
			// stream that zos wraps.
			ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
			Set<String> names = new HashSet<String>();
			// A missing attachId gives "", which split turns into the one-element array {""}.
			for (String attachId : StringUtil.showNull(request.getParameter("attachId")).split(",")) {
				Attach attach = attachService.getAttach(attachId);
				File file = attachService.getAttachFile(attach);
				// IDs for which getAttachFile gives no file are left out of the zip without
				// notice.
				if (file == null) {
					continue;
				}
				String name = attach.getAttachName();
				// names holds the entry names used so far, so a second "a.doc" becomes attachId +
				// "_a.doc" and the zip gets no duplicate entries.
				if (!names.add(name)) {// 重名时加上附件ID
					name = attach.getAttachId() + "_" + name;
				}
				zos.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
			// Closing writes the zip's central directory; without it the download would not open
			// as a zip.
			zos.close();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * indexId 的附件列表
	 */
	public void getAttachList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WebUtil.writeHtml(response, toJson(list(request)));
	}

	/**
	 * indexId 的附件个数
	 */
	public void getAttachNumber(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WebUtil.writeHtml(response, list(request).size());
	}

	/**
	 * 下载 attachId 的附件，文件不存在时返回错误
	 */
	public void attachDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			AttachService attachService = new AttachService(conn);
			Attach attach = attachService.getAttach(StringUtil.showNull(request.getParameter("attachId")));
			File file = attachService.getAttachFile(attach);
			if (file == null) {
				// The not-found reply is a JSON array with result "0", in the same shape as
				// remove's success reply with result "1".
				WebUtil.writeHtml(response, "[{\"result\":\"0\",\"error\":\"找不到文件！\"}]");
				return;
			}
			String attachType = StringUtil.showNull(attach.getAttachType());
			// An empty stored type falls back to application/octet-stream.
			response.setContentType("".equals(attachType) ? "application/octet-stream" : attachType);
			response.setHeader("Content-Disposition", "attachment;filename="
					+ URLEncoder.encode(attach.getAttachName(), "UTF-8").replace("+", "%20"));
			response.setContentLength((int) file.length());
			Files.copy(file.toPath(), response.getOutputStream());
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * 移除 attachId 的附件（记录与文件，历史版本保留）
	 */
	public void attachRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
		remove(request, response, false);
	}

	/**
	 * 彻底删除 attachId 的附件，连同其历史版本
	 */
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		remove(request, response, true);
	}

	private void remove(HttpServletRequest request, HttpServletResponse response, boolean withHistory) throws Exception {
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			AttachService attachService = new AttachService(conn);
			for (String attachId : StringUtil.showNull(request.getParameter("attachId")).split(",")) {
				Attach attach = attachService.getAttach(attachId);
				// withHistory true calls the one-argument AttachService.remove; false passes the
				// table mt_com_attach to the two-argument form.
				if (withHistory) {
					attachService.remove(attach);
				} else {
					attachService.remove("mt_com_attach", attach);
				}
			}
			// The reply is written only after every ID is processed. An exception on any ID
			// escapes before the reply, with the earlier IDs already removed.
			WebUtil.writeHtml(response, "[{\"result\":\"1\",\"error\":\"\"}]");
		} finally {
			DbUtil.close(conn);
		}
	}

	private List<Attach> list(HttpServletRequest request) throws Exception {
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// Both parameters default to "", so a request without them asks for the list of index
			// table "" and index ID "".
			return new AttachService(conn).getAttachList(StringUtil.showNull(request.getParameter("indexTable")),
					StringUtil.showNull(request.getParameter("indexId")));
		} finally {
			DbUtil.close(conn);
		}
	}

	/** 附件列表的 JSON，不带文档文本 */
	private String toJson(List<Attach> list) {
		JsonConfig config = new JsonConfig();
		// attachTxt holds the extracted document text, which is left out of every JSON reply.
		config.setExcludes(new String[] { "attachTxt" });
		return JSONArray.fromObject(list, config).toString();
	}
}
