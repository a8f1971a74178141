/*
 * Spring multi-action controller under /attachreplace.do that replaces an attachment's stored
 * file, lists attachments with a flag for whether each file is on disk, finds the form record that
 * owns an attachment, reports upload progress, and hands out UUIDs. attachReplace and
 * attachUploadProcess share the HTTP session: the replace handler stores the built Attach under
 * "uploadedAttach", and the progress poll reads it and then removes it once the percentage reaches
 * 1. Both hold the session's lock around that attribute. Each database handler opens its own
 * connection and closes it in finally, writes its result straight to the response, and returns
 * null.
 */
package com.renreria.system.action.info;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.impl.form.tools.DocumentTextReader;
import com.renreria.system.service.attach.AttachService;
import com.renreria.system.service.file.FileUpload;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

@Controller
@RequestMapping(value = "/attachreplace.do")
/**
* 附件替换
*/
public class AttachReplaceAction extends MultiActionController{

	@RequestMapping(params="method=attachReplace")
	/**
	 * 附件替换
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView attachReplace(HttpServletRequest request,
			HttpServletResponse response) {
		// The no-cache pair and an Expires of 0 keep browsers and proxies from reusing an earlier
		// reply.
		response.setContentType("text/html;charset=utf-8");
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);

		Connection conn = null;
		String uuid = StringTools.checkNull(request.getParameter("uuid"));// 附件ID
		String file = StringTools.checkNull(request.getParameter("file"));// 上传目录
		String policy = StringTools
				.checkNull(request.getParameter("policy"));
		
		HttpSession session = request.getSession();
		// Without a user session, userId stays empty and that empty value is recorded as the
		// update user.
		UserSession userSession = (UserSession) session.getAttribute("userSession");
		String userId="";
		if(userSession!=null){
			userId=userSession.getUserId();
		}
		try {
			String attachId = uuid;
			String attachFilePath = AttachService.ATTACH_FILE_PATH;
			// A non-empty "file" adds a sub-directory under the base path; the canonical-path
			// check throws for any value that resolves outside the base, such as "../x", and the
			// outer catch only prints it.
			if (!"".equals(file)) {
				attachFilePath = attachFilePath + file + "/";
				if (!new File(attachFilePath).getCanonicalFile().toPath().startsWith(new File(AttachService.ATTACH_FILE_PATH).getCanonicalFile().toPath())) {
					throw new Exception("上传目录无效！");
				}
			}
			// 调用上传操作类
			FileUpload fileUpload = new FileUpload(request);
			Attach attach=null;
			// A fresh UUID as the stored name means the upload never overwrites the current file
			// named by attachId.
			String uploadId = StringTools.getUUID();// 新文件先以临时名保存，原文件转入历史后再取原附件ID
			// attachUploadProcess locks the same session object, so it cannot read
			// "uploadedAttach" while it is being built here.
			synchronized (session) {// 防并发
				// Only the first uploaded entry is used; its map must hold clientFileName and a
				// Long fileSize, or the cast throws.
				Map map = fileUpload.UploadFile(uploadId,attachFilePath).get(0);
				String clientFileName = (String) map.get("clientFileName");
				long fileSize = ((Long) map.get("fileSize")).longValue();

				attach = new Attach();
				attach.setAttachFile(uploadId);
				attach.setAttachFilePath(attachFilePath);
				attach.setAttachId(attachId);
				attach.setAttachName(clientFileName);
				attach.setUpdateTime(StringTools.getCurDatetime());
				attach.setUpdateUser(userId);
				attach.setFileSize(fileSize);
				// The session holds the same instance that the next steps fill with the old
				// record's index fields, so a poll reports them only if it runs after they are
				// set.
				request.getSession().setAttribute("uploadedAttach", attach);
			}
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			// 原附件转入历史表，新文件以原附件ID保存
			AttachService attachService = new AttachService(conn);
			// If no current record exists for attachId, the next line throws and the request ends
			// in the outer catch.
			Attach old = attachService.getAttach("mt_com_attach", attachId);
			// Copying the owner and type fields from the current record keeps the replacement
			// linked to the same form row.
			attach.setFileId(old.getFileId());
			attach.setIndexTable(old.getIndexTable());
			attach.setIndexId(old.getIndexId());
			attach.setIndexMetadata(old.getIndexMetadata());
			attach.setProperty(old.getProperty());
			attach.setAttachType(old.getAttachType());
			attachService.update(attach, userId);
			// After the update the temporary upload is deleted, and text is read from path plus
			// attachId, so the update must have placed the new content under the attachment ID.
			new File(attachFilePath + uploadId).delete();
			String txt = "";
			// The "simple" policy skips text extraction; a failed extraction is printed and leaves
			// txt empty, so the row update still runs.
			if (!"simple".equals(policy)) {
				try {
					String documentpath = attach.getAttachFilePath() + attach.getAttachId();
					DocumentTextReader documentTextReader = new DocumentTextReader();
					txt = documentTextReader.getDocumentString(documentpath, attach.getAttachName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			attach.setAttachTxt(txt);
			String sql = "UPDATE mt_com_attach SET ATTACHNAME=?,ATTACHFILEPATH=?,UPDATEUSER=?,UPDATETIME=?,FILESIZE=?,attachTxt=? WHERE ATTACHID=?";
			// File size is passed as a string because execute takes a String array of parameters.
			db.execute(sql, new String[]{attach.getAttachName(),attach.getAttachFilePath(),attach.getUpdateUser(),attach.getUpdateTime(),String.valueOf(attach.getFileSize()),txt,attach.getAttachId()});
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		// Returning null makes Spring render no view.
		return null;
	}

	@RequestMapping(params="method=allAttachList")
	/**
	 * 所有附件列表
	 * @param request
	 * @param response
	 * @return
	 */
	public ModelAndView allAttachList(HttpServletRequest request,
			HttpServletResponse response) {
		response.setContentType("text/html;charset=utf-8");

		Connection conn = null;
		String formid = StringTools.checkNull(request.getParameter("formid"));
		String sql="";
		
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			// "1=1" lets the optional form filter be added with a plain AND.
			sql = "SELECT attachid,attachname,attachfilepath,indextable,indexid FROM mt_com_attach WHERE 1=1 ";
			if(!"".equals(formid)){
				// The form id is inlined after escapeSqlLiteral doubles backslashes and single
				// quotes.
				sql+=" AND indextable='"+escapeSqlLiteral(formid)+"'";
			}
			sql+=" ORDER BY updatetime DESC ";
			List<Map<String, String>> list = db.getList(sql);
			// Each row gets isexists set to "存在" (exists) or "不存在" (does not exist), depending on
			// whether path plus attachid is a file on disk.
			for (int i = 0; i < list.size(); i++) {
				File f = new File(list.get(i).get("attachfilepath")+list.get(i).get("attachid"));
				if (f.exists()) {
					list.get(i).put("isexists", "存在");
				} else {
					list.get(i).put("isexists", "不存在");
				}
			}
			String json = null;
			if (list != null) {
				json = JSONArray.fromObject(list).toString();
			} else {
				json = "[]";
			}
			response.getWriter().print(json);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		return null;
	}
	
	/**
	 * Backslashes are doubled first, then each single quote, so "O'B" becomes "O''B".
	 */
	private static String escapeSqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@RequestMapping(params="method=attachForm")
	/**
	 * 由附件ID获得所属表单
	 * @param request
	 * @param response
	 * @return
	 */
	public ModelAndView attachForm(HttpServletRequest request,
			HttpServletResponse response) {
		response.setContentType("text/html;charset=utf-8");

		Connection conn = null;
		String formid = StringTools.checkNull(request.getParameter("formid"));
		String attach = StringTools.checkNull(request.getParameter("attach"));
		String sql="";
		
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			// The dictionary row of type '表单附件' for the form id holds a value shaped
			// "table:field1,field2".
			sql = "SELECT name,value FROM k_dic WHERE ctype='表单附件' and name=?";
			Map<String, String> dicMap=db.getMap(sql, formid);
			String uuid="";
			Map<String, String> uuidMap=null;
			if(dicMap.size()>0){
				// For "t_form:f1,f2" the loop builds SELECT UUID,CONCAT(',',f1,',',f2,',') attach
				// FROM t_form, and the LIKE keeps rows where the attachment id is one whole
				// comma-separated item in those fields.
				sql="SELECT * FROM ("
					+ "SELECT UUID,CONCAT(','";
				// The value needs a colon; without one, valueParts[1] throws and the catch prints
				// it.
				String[] valueParts=dicMap.get("value").split(":");
				String[] fieldNames=valueParts[1].split(",");
				for (int i = 0; i < fieldNames.length; i++) {
					if(i==0){
						sql+=","+fieldNames[i];
					}else{
						sql+=",',',"+fieldNames[i];
					}
				}
				sql+=",',') attach FROM "+valueParts[0]+" ) a WHERE a.attach LIKE CONCAT('%,',?,',%')";
				System.out.println("sql=======|"+sql);
				uuidMap=db.getMap(sql, attach);
				if(uuidMap.size()>0){
					uuid=uuidMap.get("uuid");
				}
			}
			// pkey is looked up only when a owning uuid was found.
			String pkey="";
			sql="SELECT pkey FROM `mt_jbpm_apply` WHERE foreignid='"+uuid+"'";
			if(!"".equals(uuid)){
				pkey=db.queryForString(sql);
			}
			// The reply is "uuid`pkey", which is just "`" when nothing matched.
			response.getWriter().print(uuid+"`"+pkey);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		return null;
	}


	/**
	 * 通过轮询Session实时获取上传文件百分比
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=attachUploadProcess")
	public ModelAndView attachUploadProcess(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		response.setContentType("text/html;charset=utf-8");
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);

		HttpSession session = request.getSession();
		PrintWriter out = response.getWriter();

		Object percent = session.getAttribute("uploadPercentage");
		String uploadPercentageMsg = StringTools.checkNull(session.getAttribute("uploadPercentageMsg"));
		String recoveryPercentageMsg = StringTools.checkNull(session.getAttribute("recoveryPercentageMsg"));
		
		// 获取上传百分比
		double percentage = 0.;
		String msg = "";

		if (percent == null) {
			percentage = 0;
		} else {
			// The session value may be any object; it is parsed through its string form.
			percentage = Double.parseDouble(StringTools.checkNull(percent));
		}
		
		// A pending error message is sent once and then removed, so the next poll falls back to
		// the percentage.
		if(!uploadPercentageMsg.equals("")){
			out.write("{success:false, msg: '" + uploadPercentageMsg
					+ "', percentage:'" + percentage + "', finished: false}");
			session.removeAttribute("uploadPercentageMsg");
		}else{
			// 上传百分比小于1，返回百分比信息与上传未完成信息
			if (percentage < 1) {
				// A fraction such as 0.456 becomes "45%"; the cast truncates.
				int intPercent = (int) (percentage * 100);
				msg = intPercent + "%";
				out.write("{success:true, msg: '" + msg + "', percentage:'"
						+ percentage + "', finished: false}");
			}
			// 上传百分比不小于1，返回百分比信息与上传完成信息
			else if (percentage >= 1) {
				// "正在装载..." (loading) keeps finished false even at 100%.
				if ("正在装载...".equals(recoveryPercentageMsg)) {
					out.write("{success:true, msg: '" + recoveryPercentageMsg
							+ "',percentage:'" + percentage
							+ "',  finished: false}");
				} else {
					synchronized (session) {// 防并发
						Attach attach = (Attach) session.getAttribute("uploadedAttach");
						String attachName = attach.getAttachName();
						// Single quotes are escaped because each value is written inside single
						// quotes in a JavaScript-style object literal.
						attachName = attachName.replace("'", "\\'");

						// 返回上传的文件大小、文件名、文件ID
						out.write("{success:true,finished: true,");
						out.write("attachId:" + "\'" + attach.getAttachId()
								+ "\',");
						out.write("fileSize:" + attach.getFileSize() + ",");
						out.write("attachName:" + "\'" + attachName + "\',");
						out.write("indexId:" + "\'" + attach.getIndexId()
								+ "\',");
						out.write("indexTable:" + "\'" + attach.getIndexTable()
								+ "\',");
						out.write("attachType:" + "\'" + attach.getAttachType()
								+ "\',");
						out.write("updateTime:" + "\'" + attach.getUpdateTime()
								+ "\'");
						out.write("}");

						// Removing both attributes makes later polls stop repeating the finished
						// result.
						session.removeAttribute("uploadedAttach");
						session.removeAttribute("recoveryPercentageMsg");
					}
				}				
			}
		}
		out.flush();
		return null;
	}

	/**
	* 从服务端获取一个唯一的UUID
	* @param request
	* @param response
	* @return
	* @throws Exception
	*/
	@RequestMapping(params = "method=getUUID")
	public ModelAndView getUUID(HttpServletRequest request,HttpServletResponse response) throws Exception {
		response.setContentType("text/html;charset=utf-8");
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		
		PrintWriter out = null;
		try {
			out = response.getWriter();
			// The UUID is written as bare text, not JSON.
			out.write(StringTools.getUUID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


}
