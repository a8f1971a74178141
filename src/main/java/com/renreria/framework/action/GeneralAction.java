/*
 * Serves a family of browser requests on one URL, picking the handler from the "method" request
 * parameter, and answers each by writing straight to the response instead of returning a view.
 * Widget data calls (combo, tree, grid, tree-grid, autocomplete) pass the request to DataUtil and
 * echo its JSON text. Attachment calls load an AttachHandler by class name and delegate to it. The
 * rest build Excel and Word files with jxl and PoiUtil, issue codes, run validators, keep per-user
 * grid settings, manage global locks and cache entries, and record client log lines. Handlers
 * share state only through the HTTP session ("userSession", "uploadPercentage", "parameters") and
 * the database connections each one opens and closes itself.
 */
package com.renreria.framework.action;

import com.renreria.framework.data.DataUtil;
import com.renreria.framework.data.TreeService;
import com.renreria.framework.data.autoPlusCode.AutoPlusCodeUtil;
import com.renreria.framework.data.autocode.AutoCode;
import com.renreria.framework.data.validate.Validate;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.lock.LockInfoVO;
import com.renreria.framework.pub.lock.SysGlobalLocker;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.framework.widgets.attach.AttachHandler;
import com.renreria.framework.widgets.grid.ExtGridService;
import com.renreria.framework.widgets.grid.GridConfig;
import com.renreria.framework.widgets.grid.GridSql;
import com.renreria.impl.javaScript.JsAutoScript;
import com.renreria.system.service.paper.Paper;
import com.renreria.system.service.paper.PaperDataInterface;
import com.renreria.system.service.paper.PaperService;
import com.renreria.util.common.Path;
import com.renreria.util.date.DateUtils;
import com.renreria.util.db.DbUtil;
import com.renreria.util.excel.PoiUtil;
import com.renreria.util.file.FileUtil;
import com.renreria.impl.other.util.json.JsonUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;
import com.renreria.util.zip.ZipUtil;
import com.renreria.system.service.attach.AttachService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every handler writes its own output and then returns null or is void, so Spring resolves no
 * view. Requests are routed by the "method" parameter on /general.do. The one field is a logger
 * bound to this class, used by all handlers to record caught exceptions.
 */
@Controller    		
@RequestMapping(value = "/general.do")
public class GeneralAction {
	/**
	 * 记录日志
	 * @type {Log}
	 */
	private Log log = new LogCommon(GeneralAction.class);
	
    /**
     * combox数据获取方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=combox")
    public ModelAndView combox(HttpServletRequest request,HttpServletResponse response){
    	// DataUtil reads the request and builds the whole JSON string; this method only echoes it
    	// as the response body.
    	String treejson = new DataUtil().combox(request,response);
    	
    	WebUtil.writeHtml(response, treejson);
    	return null;
    }
    
    /**
     * 上传方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=attachUpload")
    public ModelAndView attachUpload(HttpServletRequest request,HttpServletResponse response){
    	try{
	    	 // An empty handler name selects CommonHandler, and any other value is appended to the
	    	 // handler package, so handler=Foo loads com.tws.impl.attach.handler.Foo.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // A new handler instance is made by reflection for each request, so the class needs a
	    	 // public no-argument constructor. A missing class, a failed cast or an error thrown
	    	 // by the handler is caught and logged, and the client then gets whatever the handler
	    	 // had already written.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.attachUpload(request,response);
	    	 
    	}catch(Exception e){
    		log.error(e.getMessage(),e);
    	}
        
    	return null;
    }
    
    /**
     * 获得进度
     * 
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=attachUploadProcess")
    public ModelAndView attachUploadProcess(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	// The upload progress is read from the session as a fraction, where 1 means done. Any
    	// non-null value must be a Double or the cast below throws; a missing value counts as 0.
    	Object percent = request.getSession().getAttribute("uploadPercentage");
    	
    	String json = "{}";
    	String msg = "";
    	
    	double d = 0d;
    	
    	if(percent == null){
    		d = 0d;
    	}else{
    		d = (Double)percent;
    	}
    	
    	// For a fraction below 1 the percent is truncated, e.g. 0.456 becomes 45 and msg "45%".
    	// The reply is hand-built JSON-like text with unquoted keys.
    	if (d < 1) {  //上传进度小于100%
    		int intPercent = (int)(d * 100);
    		msg = intPercent + "%";
			json="{success:true, msg: '"+msg+"', percentage:'"+d+"', finished: false}";
		}else if(d >= 1){
			// This default is sent when the session parameters cannot be turned into JSON.
			String params = "[{}]";
			
			try{
				Map param = (Map)request.getSession().getAttribute("parameters");
				// The parameter map stored in the session is sent back inside an array, e.g.
				// [{...}], so the client can read what the upload stored.
				params = net.sf.json.JSONArray.fromObject(param).toString();
			}catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			// A finished upload still reports "99%" in msg; the client must use finished:true, not
			// msg, to detect completion.
			msg = "99%";
			json="{success:true,percentage:'"+d+"',finished: true,msg:'"+msg+"',params:"+params+"}";
		}
    	
    	WebUtil.writeHtml(response, json);
        
    	return null;
    }
    
    
    /**
     * 批量上传方法
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=batchUpload")
    public ModelAndView batchUpload(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	try{
	    	 // Uses the same handler resolution as attachUpload: empty means CommonHandler,
	    	 // otherwise the short class name inside the handler package.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // Delegates the whole multi-file upload, including the reply, to the chosen handler.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.batchUpload(request,response);
	    	 
 		}catch(Exception e){
 			log.error(e.getMessage(),e);
 		}
        
 		return null;
    }

    /**
     * 批量下载方法
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=batchDownload")
    public ModelAndView batchDownload(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	try{
	    	 // Same handler lookup rule as the other attachment endpoints.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // The handler streams the batch of files into the response itself; failures are only
	    	 // logged.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.batchDownload(request, response);
	    	 
 		}catch(Exception e){
 			log.error(e.getMessage(),e);
 		}
        
 		return null;
    }
    
    /**
     * 获得附件列表
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params="method=getAttachList")
    public ModelAndView getAttachList(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	try{
	    	 // Same handler lookup rule as the other attachment endpoints.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // The handler writes the attachment list to the response itself.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.getAttachList(request, response);
	    	 
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
    	
    	return null;
    }

    /**
     * 清除附件的方法
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=attachRemove")
    public ModelAndView attachRemove(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	try{
	    	 // Same handler lookup rule as the other attachment endpoints.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // The handler carries out the removal and writes any reply; this method adds nothing
	    	 // to the output.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.attachRemove(request, response);
	    	 
 		}catch(Exception e){
 			log.error(e.getMessage(),e);
 		}
        
 		return null;
    }
    /**
     * 删除文件
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=deleteFile")
    public ModelAndView deleteFile(HttpServletRequest request,HttpServletResponse response)throws Exception{
    	try{
 	    	 // Same handler lookup rule as the other attachment endpoints.
 	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
 	    	 if("".equals(handler)){
 	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
 	    	 }else{
 	    	 	handler = "com.tws.impl.attach.handler." + handler;
 	    	 }
 	    	 
 	    	 // Deleting the file and answering the client are both left to the handler.
 	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
 	    	 attachHandler.deleteFile(request, response);
 	    	 
  		}catch(Exception e){
  			log.error(e.getMessage(),e);
  		}
         
  		return null;
     }
    /**
     * 下载方法
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=attachDownload")
    public ModelAndView attachDownload(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	try{
	    	 // Same handler lookup rule as the other attachment endpoints.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // The handler writes the file bytes and headers; an exception after output has begun
	    	 // is only logged.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.attachDownload(request, response);
    	}catch(Exception e){
    		log.error(e.getMessage(),e);
    	}
    	
    	return null;
    }
    
    /**
     * 获取附件的数量
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=getAttachNumber")
    public ModelAndView getAttachNumber(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	try{
	    	 // Same handler lookup rule as the other attachment endpoints.
	    	 String handler = StringUtil.showNull(request.getParameter("handler"));
	    	 if("".equals(handler)){
	    	 	handler = "com.tws.impl.attach.handler.CommonHandler";
	    	 }else{
	    	 	handler = "com.tws.impl.attach.handler." + handler;
	    	 }
	    	 
	    	 // The handler writes the count to the response itself.
	    	 AttachHandler attachHandler = (AttachHandler)Class.forName(handler).newInstance();
	    	 attachHandler.getAttachNumber(request, response);
    	}catch(Exception e){
    		log.error(e.getMessage(),e);
    	}
    	
    	return null;
    }
    
    /**
     * 导出
     * @param request
     * @param response
     * @return
     * @throws Exception    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=expExcel")
    public ModelAndView expExcel(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	// The column layout arrives as request parameters whose names end in fixed suffixes. If
    	// two keys share a suffix, the last one met in map order wins.
    	String displayColNames = "";
		String colWidths = "";
		String colNames = "";
		String tableId = "";
		String titleName = "";
		Map<String,String> map = WebUtil.requestParams(request);
		Set<String> mapKeys = map.keySet();
		for(String mapKey:mapKeys){
			// The suffix checks do not overlap: "_DisplayColName" ends in "yColName", not
			// "_ColName", so a display-name key is never read as a column-name key.
			if(mapKey.endsWith("_DisplayColName")){
				displayColNames = StringUtil.showNull(map.get(mapKey));
			}
			if(mapKey.endsWith("_Width")){
				colWidths = StringUtil.showNull(map.get(mapKey));
			}
			if(mapKey.endsWith("_ColName")){
				colNames = StringUtil.showNull(map.get(mapKey));
			}
			if(mapKey.endsWith("_TableId")){
				tableId = StringUtil.showNull(map.get(mapKey));
			}
		}
		
		// The title is URL-decoded once more here, so a title the client percent-encoded as UTF-8
		// is restored. Plain text without % or + passes through unchanged, and a + becomes a
		// space.
		titleName = StringUtil.showNull(request.getParameter("titleName"));
		titleName = URLDecoder.decode(titleName,"UTF-8");
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		OutputStream os = null;
		
		try{
			conn = new DBConnect().getConnect();
			// With no logged-in user, an empty UserSession stands in, so the grid-SQL lookup runs
			// with whatever id that object holds instead of failing on null.
			UserSession us = (UserSession)request.getSession().getAttribute("userSession");
 			if(us == null){
 				us =  new UserSession();
 			}
 			
 			//导出该用户最近加载该表格时服务端生成的查询
 			GridSql gridSql = new ExtGridService().getGridSql(conn, us.getUserId(), tableId);
 			
			// The three lists are matched by position: header i, width i and result column i must
			// refer to the same grid column. An empty parameter splits into one empty string, so
			// the title merge below then spans only column 0.
			String[] displayColName = displayColNames.split(",");
			String[] colWidth = colWidths.split(",");
			String[] colName = colNames.split(",");
			
	        // yyyyMMddHHmmss gives a 14-digit stamp, so the name is always 18 characters of digits
	        // and ".xls".
	        String excelName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".xls";
	        String sheetName = "Sheet1";
	        
	        // The name has only digits and a dot, so URL encoding leaves it unchanged.
	        String fileName = URLEncoder.encode(excelName, "ISO8859-1");
			if(fileName.length() > 150){
				fileName= new String(excelName.getBytes("GBK"),"ISO-8859-1");
			}
	        // The second setContentType replaces the first, so the response goes out as a binary
	        // download.
	        response.setContentType("text/html;charset=UTF-8");
	        response.setContentType("application/octetstream");
	        response.addHeader("Content-Disposition", "attachment;filename="+fileName);
	        
	        // The workbook is written straight into the response body, so nothing else may be
	        // written to the response after this point.
	        os = response.getOutputStream();
			
			WritableWorkbook wwb;
			wwb = Workbook.createWorkbook(os);
			WritableSheet ws = wwb.createSheet(sheetName, 0);
			ws.getSettings().setDefaultColumnWidth(10);
			ws.getSettings().setShowGridLines(false);
			// Row 0 is made taller and merged across every header column to hold the title. Row 1
			// stays empty, headers go in row 2 and data starts in row 3.
			ws.setRowView(0, 500);
			ws.mergeCells(0, 0, displayColName.length - 1, 0);
			WritableFont wfont = null; 
			wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			for(int i=0;i<colWidth.length;i++){
				CellView cv = new CellView();
				try{
		            // The client sends pixel widths, which are turned into jxl size units with
		            // integer division: 140 gives 140/7=20, then 20*265=5300; 100 gives
		            // 14*265=3710. A non-numeric width falls back to 5300, the same as 140 pixels.
		            cv.setSize(Integer.valueOf(colWidth[i]) / 7 * 265);
				}catch(Exception ex){
					log.error(ex.getMessage(),ex);
					cv.setSize(5300);
				}
	            ws.setColumnView(i, cv);
			}
			Label label = null;
			// Header cells are 9-point with an ice-blue fill and thin grey borders; data cells
			// below use the same font and border but no fill.
			WritableCellFormat wcfColor = new WritableCellFormat(); 
			wcfColor.setFont(wfont);  
			wcfColor.setBackground(Colour.ICE_BLUE); 
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框

		    WritableCellFormat wcfDataColor = new WritableCellFormat();
		    wcfDataColor.setFont(wfont);
		    wcfDataColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    // The title uses a 22-point font, centred across the merged first row.
		    WritableFont wf = new WritableFont(WritableFont.createFont("宋体"), 22 , WritableFont.NO_BOLD);  
		    WritableCellFormat wcTitleColor = new WritableCellFormat(); 
		    wcTitleColor.setFont(wf);  
		    wcTitleColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    wcTitleColor.setAlignment(Alignment.CENTRE);
		    label = new Label(0, 0, titleName, wcTitleColor); 
		    ws.addCell(label);
			
			for(int i=0;i<displayColName.length;i++){
				label = new Label(i, 2, displayColName[i], wcfColor); 
			    ws.addCell(label);
			}
			
			// With no saved query for this user and table, the file holds only the title and
			// header row.
			if(gridSql != null){
				// The stored final SQL is run exactly as saved, so the export repeats the grid's
				// last server-side query with its filters.
				ps = conn.prepareStatement(gridSql.getFinishSql());
				rs = ps.executeQuery();
				int row = 3;
				while(rs.next()){
					// Each cell is read by column name. A name missing from the result set throws,
					// is logged, and leaves an empty cell, so one bad name does not stop the
					// export.
					for(int i=0;i<colName.length;i++){
						try{
							label = new Label(i, row, rs.getString(colName[i]), wcfDataColor); 
						}catch(Exception e){
							log.error(e.getMessage(),e);
							e.printStackTrace();
							label = new Label(i, row, "", wcfDataColor); 
						}
						ws.addCell(label);
					}
					row++;
				}
			}
	        // write() must come before close() or the workbook bytes never reach the stream. An
	        // earlier exception is only logged, and the client may then get a partial or empty
	        // file.
	        wwb.write();
	        wwb.close();
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}finally{
			// Resources are released in reverse order of opening; the output stream is closed
			// last, after the workbook has flushed into it.
			DbUtil.close(rs);
			DbUtil.close(ps);
			DbUtil.close(conn);
			FileUtil.closeOutputStream(os);
		}
    	return null;
    }
    
    /**
     * 树型JSON获取方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=getTreeJsonData")
    public ModelAndView getTreeJsonData(HttpServletRequest request,HttpServletResponse response){
    	// The tree JSON is built entirely by DataUtil from the request parameters and echoed as
    	// is.
    	String treeJson = new DataUtil().getTreeJsonData(request,response);
    	
    	WebUtil.writeHtml(response, treeJson);
    	return null;
    }
    /**
     * grid数据获取方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=getGridJsonData")
    public ModelAndView getGridJsonData(HttpServletRequest request,HttpServletResponse response){
    	// The grid JSON, built by DataUtil, is returned unchanged.
    	String treeJson = new DataUtil().getGridJsonData(request,response);
    	
    	WebUtil.writeHtml(response, treeJson);
    	return null;
    }
    
    /**
     * treeGrid数据获取方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=getTreeGridJsonData")
    public ModelAndView getTreeGridJsonData(HttpServletRequest request,HttpServletResponse response){
    	// The tree-grid JSON, built by DataUtil, is returned unchanged.
    	String treeJson = new DataUtil().getTreeGridJsonData(request,response);
    	
    	WebUtil.writeHtml(response, treeJson);
    	return null;
    }
    
    /**
     * 保存OCX数据
     * @param request
     * @param response
     * @return
     * @throws UnsupportedEncodingException    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=sendOcxData")
    public ModelAndView sendOcxData(HttpServletRequest request,HttpServletResponse response) throws UnsupportedEncodingException{
    	// The reply is the number of rows inserted: 1 when the insert succeeds, 0 on any failure.
    	int result = 0;
    	String uuid = StringUtil.showNull(request.getParameter("uuid"));
    	// Head and body are URL-decoded as UTF-8 on top of the container's own parameter decoding,
    	// so the client must encode them once more before sending.
    	String sHead =  URLDecoder.decode(StringUtil.showNull(request.getParameter("sHead")),"utf-8");
    	String sData =  URLDecoder.decode(StringUtil.showNull(request.getParameter("sData")),"utf-8");
    	Connection conn = null;
    	PreparedStatement ps = null;
    	try {
			conn = new DBConnect().getConnect();
			String sql = "INSERT INTO MT_SYS_OCX_TEMP(UUID,DATAHEAD,DATABODY) VALUES(?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setString(1,uuid);
			// getBytes() without a charset uses the platform default encoding, so the stored bytes
			// depend on the server's locale.
			ps.setBytes(2,sHead.getBytes());
			ps.setBytes(3,sData.getBytes());
			result = ps.executeUpdate();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}finally{
			// Only the connection is closed here; the statement is not closed explicitly.
			DbUtil.close(conn);
		}
    	
    	// The count goes out as text, "1" or "0".
    	WebUtil.writeHtml(response, Integer.valueOf(result));
    	return null;
    }
    
    /**
     * 自动编码方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=AutoCode")
    public ModelAndView AutoCode(HttpServletRequest request,HttpServletResponse response){
    	// An empty autoId skips all work and returns an empty body.
    	String result = "";
    	
    	try{
	    	String autoId = StringUtil.showNull(request.getParameter("autoId"));
	    	String refer = StringUtil.showNull(request.getParameter("refer"));
	    	String value = StringUtil.showNull(request.getParameter("value"));
	    	
	    	if(!"".equals(autoId)){
		    	Map<String,String> params = new HashMap<String,String>();
		    	
		    	params.put("autoId", autoId);
		    	params.put("refer", refer);
		    	params.put("value", value);
		    	
		    	AutoCode autoCode = null;
		    	
		    	// The "js:" prefix is matched in any letter case, and the rest maps dots to
		    	// folders: "js:a.b.c" points to com/tws/script/autoCode/a/b/c.js under the class
		    	// path. If that file is missing, no generator is picked, the call below throws,
		    	// the error is logged and an empty string is returned.
		    	if(autoId.toLowerCase().startsWith("js:")){
		    		String filePath = Path.getClassPath() + "com/tws/script/autoCode/" + autoId.substring(3).replaceAll("\\.", "/") + ".js";
		    		if(FileUtil.isFileExists(filePath)){
		    			autoCode = (AutoCode)Class.forName("com.renreria.framework.data.autocode.impl.AutoCodeByFile").newInstance();
		    		}
		    	}else{
		    		// Any id without the "js:" prefix is resolved by the database-backed
		    		// generator.
		    		autoCode = (AutoCode)Class.forName("com.renreria.framework.data.autocode.impl.AutoCodeByDb").newInstance();
		    		
		    	}
		    	
		    	// The generator gets autoId, refer and value in one map and returns the code text
		    	// sent to the client.
		    	result = autoCode.getAutoCode(params);
	    	}
    	}catch(Exception e){
    		log.error(e.getMessage(),e);
    	}
    	
    	WebUtil.writeHtml(response, result);
    	return null;
    }
    
    /**
     * 自动编码方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=AutoPlusCode")
    public ModelAndView AutoPlusCode(HttpServletRequest request,HttpServletResponse response){
    	// The reply is always a one-element JSON array, e.g. [{"result":"..."}]. On failure result
    	// is "0" and an error entry holds the message passed through StringUtil.left with a 500
    	// limit.
    	Map<String,String> resultMap = new HashMap<String,String>();
    	
    	Connection conn = null;
    	
    	try{
	    	
    		conn = new DBConnect().getConnect();
    		
    		String codeType = StringUtil.showNull(request.getParameter("codeType"));
	    	String codeOwner = StringUtil.showNull(request.getParameter("codeOwner"));
	    	
	    	// The utility shares this request's connection, which the finally block closes once
	    	// the code is made.
	    	String autoCode = new AutoPlusCodeUtil(conn).getAutoCode(codeType, codeOwner);
	    	resultMap.put("result", autoCode);
	    	
    	}catch(Exception e){
    		log.error(e.getMessage(),e);
    		resultMap.put("result", "0");
    		resultMap.put("error", StringUtil.left(e.getMessage(), 500));
    	}finally{
    		DbUtil.close(conn);
    	}
    	
    	WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
    	return null;
    }
    
    /**
     * 获取自动脚本
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=getAutoScript")
    public ModelAndView getAutoScript(HttpServletRequest request,HttpServletResponse response){
    	// JsAutoScript builds the script from the request, and the text is echoed as the response.
    	String result = new JsAutoScript().getScript(request,response);
    	
    	WebUtil.writeHtml(response, result);
    	return null;
    }
    
    /**
     * 验证方法
     * @param request
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=validate")
    public ModelAndView validate(HttpServletRequest request,HttpServletResponse response){
    	// The client always gets text back: the validator's result, a not-found message, or an
    	// error message.
    	String result = "";
    	
    	String validateId = StringUtil.showNull(request.getParameter("validateId"));
    	String refer = StringUtil.showNull(request.getParameter("refer"));
    	String value = StringUtil.showNull(request.getParameter("value"));
    	String uuid = StringUtil.showNull(request.getParameter("uuid"));
    	String type = StringUtil.showNull(request.getParameter("type"));
    	
    	try{
	    	if(!"".equals(validateId)){
		    	Map<String,String> params = new HashMap<String,String>();
		    	
		    	params.put("validateId", validateId);
		    	params.put("refer", refer);
		    	params.put("value", value);
		    	params.put("uuid", uuid);
		    	params.put("type", type);
		    	
		    	Validate validate = null;
		    	
		    	// Same dispatch as AutoCode: "js:a.b" looks for com/tws/script/validate/a/b.js on
		    	// the class path. If the file is absent the validator stays null, and the call
		    	// below throws into the catch, which returns the error text.
		    	if(validateId.toLowerCase().startsWith("js:")){
		    		String filePath = Path.getClassPath() + "com/tws/script/validate/" + validateId.substring(3).replaceAll("\\.", "/") + ".js";
		    		if(FileUtil.isFileExists(filePath)){
		    			validate = (Validate)Class.forName("com.renreria.framework.data.validate.impl.ValidateByFile").newInstance();
		    		}
		    	}else{
		    		// Ids without the "js:" prefix are checked by the database-backed validator.
		    		validate = (Validate)Class.forName("com.renreria.framework.data.validate.impl.ValidateByDb").newInstance();
		    		
		    	}
		    	
		    	result = validate.validate(params);
	    	}else{
	    		// Reached only when validateId is empty, so the message always shows an empty id.
	    		result = "没有找到validateId=" + validateId + "的记录!";
	    	}
    	}catch(Exception e){
    		log.error(e.getMessage(),e);
    		// The exception message is passed on to the client inside the reply.
    		result = "验证后台发生错误,出错原因:" + e.getMessage() ;
    	}
    	
    	WebUtil.writeHtml(response, result);
    	return null;
    }
    
    /**
     * 自动补全获取数据方法
     * @param request   
     *      
     * @param response
     * @return    
     *     ModelAndView    
     */
    @RequestMapping(params = "method=getAutoJsonData")
    public ModelAndView getAutoJsonData(HttpServletRequest request,HttpServletResponse response){
    	// The autocomplete JSON is built by DataUtil and echoed.
    	String treeJson = new DataUtil().getAutoJsonData(request,response);
    	
    	WebUtil.writeHtml(response, treeJson);
    	return null;
    }
    
    /**
     * 保存Grid的xsql
     * @param request
     * @param response
     * @return    
     *     void    
     */
    @RequestMapping(params = "method=gridSavePoint")
    public void gridSavePoint(HttpServletRequest request,HttpServletResponse response){
    	UserSession us = (UserSession)request.getSession().getAttribute("userSession");
		if(us == null){
			us =  new UserSession();
		}
		
		String gridSqlJson = StringUtil.showNull(request.getParameter("gridSql"));
		// The single JSON object from the client is wrapped in brackets before JsonUtil.JSONToBean
		// turns it into a GridSql.
		gridSqlJson = "["+gridSqlJson+"]";
		
		try{
			GridSql gridSql = JsonUtil.JSONToBean(gridSqlJson, GridSql.class);
			// The final SQL is stored in the session under the table id itself. expExcel gets its
			// query from ExtGridService, not from this session attribute.
			request.getSession().setAttribute(gridSql.getTableId(),gridSql.getFinishSql());
		}catch(Exception e){
			// This overload of log.error also records an action description and the user's name.
			log.error(e.getMessage(), e, "保存GRID查询条件", us.getUserName());
		}
    }
    
    /**
     * 功能描述:清除GRID配置
     * @param request
     * @param response
     */
    @RequestMapping(params = "method=clearGridConfig")
    public ModelAndView clearGridConfig(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	// Replies "ok" when the update runs, even if no row matched, and "fail" on any exception.
    	String result = "";
    	Connection conn = null;
    	try{
			conn = new DBConnect().getConnect();
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			String tableId = StringUtil.showNull(request.getParameter("tableId"));
			//排序配置
			String sort = StringUtil.showNull(request.getParameter("colSort"));
			//列顺序配置
			String seq = StringUtil.showNull(request.getParameter("colSeq"));
			//列宽配置
			String width = StringUtil.showNull(request.getParameter("colWidth"));
			//隐藏列配置
			String hide = StringUtil.showNull(request.getParameter("colHide"));
			
			String userId = userSession.getUserId();
			
			// Setting table_Id to the value it already has changes nothing; it gives the SET
			// clause a first entry so each optional reset can be appended with a leading comma.
			String sql = " update mt_sys_grid_config set table_Id=?";
			
			// Each non-empty flag blanks one stored setting. With colSort and colHide both set,
			// the SQL becomes "update mt_sys_grid_config set table_Id=? ,COL_SORT='' ,COL_HIDE=''
			// where user_Id=? and table_Id=?".
			if(!"".equals(sort)){
				sql += " ,COL_SORT=''";
			}
			
			if(!"".equals(seq)){
				sql += " ,COL_SEQ=''";
			}
			if(!"".equals(width)){
				sql += " ,COL_WIDTH=''";
			}
			if(!"".equals(hide)){
				sql += " ,COL_HIDE=''";
			}
			
			sql += " where user_Id=? and table_Id=? ";
			
			// The bind values follow placeholder order: the table id for the SET, then user id and
			// table id for the WHERE.
			DbUtil.execute(conn, sql, new String [] {tableId,userId,tableId});
			
			result = "ok";
    	
    	}catch(Exception e){
    		result = "fail";
    		log.error(e.getMessage(),e);
    	}finally{
    		DbUtil.close(conn);
    	}
    	
    	WebUtil.writeHtml(response, result);
    	return null;
    }
    
    @RequestMapping(params = "method=getGridConfig")
	public ModelAndView getGridConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
    	Connection conn = null;
		// The charset has to be set before getWriter is called, or the writer would not use UTF-8.
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = null;
		try {
			out = response.getWriter();
			conn = new DBConnect().getConnect();
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			// An anonymous caller gets an empty UserSession, so the lookup runs with that object's
			// user id.
			if(userSession==null){
				userSession = new UserSession();
			}
			String tableId = StringUtil.showNull(request.getParameter("tableId"));
			
			String userId = userSession.getUserId();
			
			ExtGridService extGridService = new ExtGridService();
			GridConfig gridConfig = extGridService.getGridConfig(conn,userId, tableId);
			// With no saved configuration the body is empty, which the client must treat as "use
			// defaults".
			if(gridConfig == null){
				out.write("");
			}else{
				// The bean is wrapped in a JSON array, so the client reads the first element.
				String jsonData = net.sf.json.JSONArray.fromObject(gridConfig).toString();
				log.debug(jsonData);
				out.write(jsonData);
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// Returning from the catch still runs the finally block, so the connection and writer
			// are closed on failure too.
			return null;
		} finally {
			DbUtil.close(conn);
			if (out != null) {
				out.close();
			}
		}
		return null;
	}
	
	@RequestMapping(params = "method=saveGridConfig")
	public ModelAndView saveGridConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Connection conn = null;
		try {
			// The connection is opened before the session check, and the finally block closes it
			// even on the early return.
			conn = new DBConnect().getConnect();
			UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
			// Without a logged-in user nothing is saved and no body is written.
			if(userSession==null){
				return null;
			}
			String userId = userSession.getUserId();
			String tableId = StringUtil.showNull(request.getParameter("tableId"));
			//排序配置
			String sort = StringUtil.showNull(request.getParameter("colSort"));
			//列顺序配置
			String seq = StringUtil.showNull(request.getParameter("colSeq"));
			//列宽配置
			String width = StringUtil.showNull(request.getParameter("colWidth"));
			//隐藏列配置
			String hide = StringUtil.showNull(request.getParameter("colHide"));
			//构造结构对象
			GridConfig gridConfig = new GridConfig();
			gridConfig.setTableId(tableId);
			gridConfig.setColSort(sort);
			gridConfig.setColSeq(seq);
			gridConfig.setColWidth(width);
			gridConfig.setColHide(hide);
			gridConfig.setUserId(userId);
			// Delete and insert run in one transaction, so a failed insert rolls back the delete
			// and the old settings stay.
			conn.setAutoCommit(false);
			ExtGridService extGridService = new ExtGridService();
			//删除原有数据
			extGridService.delGridConfig(conn,userId,tableId);
			extGridService.saveGridConfig(conn, gridConfig);
			conn.commit();
			// Auto-commit is turned back on before the finally block closes the connection.
			conn.setAutoCommit(true);
		} catch (Exception e) {
			// On failure the partial delete is undone; the client gets an empty reply in either
			// case.
			DbUtil.rollback(conn);
			log.error(e.getMessage(),e);
			return null;
		} finally {
			DbUtil.close(conn);
		}
		return null;
	}
	
    /**
     * excel方法(立即导出)
     * @param request
     * @param response
     * @return
     * @throws Exception    
     */
    @RequestMapping(params = "method=expVoucher")
    public ModelAndView expVoucher(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	// Sets no-cache headers. The content type is replaced below by the download type before
    	// any output is written.
    	response.setContentType("text/html;charset=gbk");
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		
		String voucherId=StringUtil.showNull(request.getParameter("voucherId"));
		String unitId=StringUtil.showNull(request.getParameter("unitId"));
		String dataYear=StringUtil.showNull(request.getParameter("dataYear"));
		// dowFileName becomes the downloaded file name, with ".xls" added.
		String dowFileName = StringUtil.showNull(request.getParameter("dowFileName"));
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		OutputStream os = null;
		
		try{
			conn = new DBConnect().getConnect();
			UserSession us = (UserSession)request.getSession().getAttribute("userSession");
 			if(us == null){
 				us =  new UserSession();
 			}
 			String sheetName = "记账凭证";//工作表名称
	        String fileName = dowFileName + ".xls" ;
	       // 处理中文文件名 
            fileName = URLEncoder.encode(fileName, "utf-8");   
            response.setContentType("application/x-msdownload");   
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
	        os = response.getOutputStream();//导出必须获得此对象
			
			// The workbook streams straight into the response, so the download starts only after
			// write() runs.
			WritableWorkbook wwb = Workbook.createWorkbook(os);//创建Workbook
			WritableSheet ws = wwb.createSheet(sheetName, 0); //创建某个工作表
			
			ws.getSettings().setDefaultColumnWidth(10);//设置默认列的宽度
			
			ws.getSettings().setShowGridLines(false);//不显示网格线
			ws.setRowView(0, 500);//设置行高
			// Six fixed columns: number, summary, account code, account name, debit amount and
			// credit amount.
			ws.setColumnView(0, 5);//设置列宽
			ws.setColumnView(1, 50);//设置列宽
			ws.setColumnView(2, 20);//设置列宽
			ws.setColumnView(3, 50);//设置列宽
			ws.setColumnView(4, 20);//设置列宽
			ws.setColumnView(5, 20);//设置列宽
			
			Label label = null;
			WritableFont wfont = null; 
			
			wfont = new WritableFont(WritableFont.createFont("宋体"), 14, WritableFont.NO_BOLD); 
			WritableCellFormat wcfColor =  new WritableCellFormat(); 
			wcfColor.setFont(wfont);//设置字体格式
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//设置边框
			wcfColor.setAlignment(Alignment.CENTRE);//水平居中
			wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
			
			
			// The title row spans all six columns.
			ws.mergeCells(0, 0, 5, 0);//合并
			label = new Label(0, 0, "记账凭证", wcfColor);//撰写内容
		    ws.addCell(label);
			
			String titleTop = "";
		    String titleBom = "";
		    // Fetches the voucher header with its unit name. If no row matches, the top and bottom
		    // lines stay empty and only the table is filled.
		    String sql=" SELECT T.UUID,T.FSRC,T.UNITID,T.DATAYEAR,T1.FNAME AS UNITNAME,T.VCHDATE,T.TYPEID,T.VOUCHERID,"
		    		+ "T.FILLUSER,T.AUDITUSER,T.KEEPUSER,T.FATTACHMENTS,T.DESCRIPTION,T.DEBITOCCURVALUE,T.CREDITOCCURVALUE "
		    		+ " FROM VW_C_VOUCHER T "
		    		+ " LEFT JOIN VW_C_UNIT T1 ON T.FSRC=T1.FSRC AND T.DATAYEAR=T1.DATAYEAR AND T.UNITID=T1.FID "
		    		+ " WHERE T.UUID=? AND T.UNITID=? AND T.DATAYEAR=? ";
		    
		    // The voucherId parameter is matched against T.UUID here.
		    ps = conn.prepareStatement(sql);
		    ps.setString(1, voucherId);
		    ps.setString(2, unitId);
		    ps.setString(3, dataYear);
		    rs = ps.executeQuery();
		    
		    if(rs.next()){
		    	// The top line joins unit, voucher date, type code plus voucher number, and
		    	// attachment count into one string for the merged row 1.
		    	titleTop = "单位："+rs.getString("UNITNAME")+"  凭证日期："+rs.getString("VCHDATE")+"   记账凭证："+rs.getString("TYPEID")+rs.getString("VOUCHERID")+"   货币单位：人民币   附件数: "
		    	+ rs.getString("FATTACHMENTS")+" ";
		    	titleBom = "记账人："+rs.getString("KEEPUSER")+"   审核人："+rs.getString("AUDITUSER")+"   制单人："+rs.getString("FILLUSER")+"  ";
		    }
		    
		    ws.setRowView(1, 500);//设置行高
			wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			wcfColor =  new WritableCellFormat(); 
			wcfColor.setFont(wfont);//设置字体格式
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//设置边框
			wcfColor.setAlignment(Alignment.LEFT);//水平居左
			wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
			ws.mergeCells(0, 1, 5, 1);//合并
			label = new Label(0, 1, titleTop, wcfColor);//撰写内容
		    ws.addCell(label);
		    
			wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			wcfColor = new WritableCellFormat(); 
			wcfColor.setFont(wfont);  
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
			wcfColor.setAlignment(Alignment.CENTRE);//水平居中
			wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
		    // Column headers go in row 2, centred, under the merged title and info rows.
		    label = new Label(0, 2, "序号", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(1, 2, "摘要", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(2, 2, "科目/核算编号", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(3, 2, "科目/核算名称", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(4, 2, "借方金额", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(5, 2, "贷方金额", wcfColor);//撰写内容 
		    ws.addCell(label);
		    
		    WritableCellFormat wcfDataColor = new WritableCellFormat();//数据部分的样式
		    wcfDataColor.setFont(wfont);
		    wcfDataColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    WritableCellFormat wcf2,wcf3;
		    // wcf2 and wcf3 share the thousands pattern, so 1234567.5 shows as 1,234,567.50. wcf3
		    // and wc3 add the ice-blue fill used for rows whose VTYPE is not 1.
		    NumberFormat nf2 = new NumberFormat("###,###,###.00");//定义格式化 
		    wcf2 = new WritableCellFormat(nf2); 
		    wcf2.setFont(wfont);
		    wcf2.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    NumberFormat nf3 = new NumberFormat("###,###,###.00");//定义格式化 
		    wcf3 = new WritableCellFormat(nf3); 
		    wcf3.setBackground(Colour.ICE_BLUE);
		    wcf3.setFont(wfont);
		    wcf3.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    WritableCellFormat wc3;
		    wc3 = new WritableCellFormat();
		    wc3.setBackground(Colour.ICE_BLUE);
		    wc3.setFont(wfont);
		    wc3.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    // The same voucherId value is matched against T.VOUCHERID here. Rows are sorted by
		    // entry, then type, then serial, so each main line comes before its detail lines.
		    sql=" SELECT  T.SERAIL,T.SUMMARY,T.SUBJECTID,T.SUBJECTFULLNAME,T.DEBITOCCURVALUE,T.CREDITOCCURVALUE,T.QUANTITY,T.UNITPRICE,T.UNITNAME,T.VENTRY,T.VTYPE "
		    		+ " FROM VW_C_VCASSENTRY T "
		    		+ " WHERE T.VOUCHERID=? AND T.UNITID=? AND T.DATAYEAR=? "
		    		+"ORDER BY T.VENTRY,T.VTYPE,T.SERAIL";
		    
		    ps = conn.prepareStatement(sql);
		    ps.setString(1, voucherId);
		    ps.setString(2, unitId);
		    ps.setString(3, dataYear);
		    rs = ps.executeQuery();
		    
			// Data starts in row 3. vSERAIL counts only VTYPE 1 rows, so their numbers run on
			// without gaps while other rows are interleaved.
			int row = 3;//row行
			int vSERAIL = 1;
			jxl.write.Number number = null;
		    while(rs.next()){
		    	  
		    	  // For VTYPE values 1, 2, 1, column 0 shows "1", then three spaces and that row's
		    	  // SERAIL, then "2".
		    	  if(rs.getString("VTYPE").equalsIgnoreCase("1")){//VTYPE为1的行带序号
		    			label = new Label(0, row, String.valueOf(vSERAIL), wcfDataColor);//撰写内容 
		    			vSERAIL++;
				  	    ws.addCell(label);
				  	    label = new Label(1, row, rs.getString(2), wcfDataColor);//撰写内容 
				  	    ws.addCell(label);
		  	    		label = new Label(2, row, rs.getString(3), wcfDataColor);//撰写内容 
		  	    		ws.addCell(label);
				  	    label = new Label(3, row, rs.getString(4), wcfDataColor);//撰写内容 
				  	    ws.addCell(label);
				  	    
				  	    
				  	    // getDouble returns 0 for an SQL NULL, so a missing amount shows as a
				  	    // formatted zero rather than a blank cell.
				  	    number = new jxl.write.Number(4, row, rs.getDouble(5), wcf2);//撰写内容 
				  	    ws.addCell(number);
				  	    
				  	    
				  	    number = new jxl.write.Number(5, row, rs.getDouble(6), wcf2);//撰写内容 
				  	    ws.addCell(number);
		    	  }else{
		    		  // Detail rows show their own SERAIL value, indented by three spaces, with a
		    		  // shaded fill.
		    		  label = new Label(0, row, "   "+rs.getString(1), wc3);//撰写内容 
					  ws.addCell(label);
			  	      label = new Label(1, row, rs.getString(2), wc3);//撰写内容 
			  	      ws.addCell(label);
			  	      label = new Label(2, row, rs.getString(3), wc3);//撰写内容 
			  	      ws.addCell(label);
			  	      label = new Label(3, row, rs.getString(4), wc3);//撰写内容 
			  	      ws.addCell(label);
			  	      number = new jxl.write.Number(4, row, rs.getDouble(5), wcf3);//撰写内容 
			  	      ws.addCell(number);
			  	      
			  	      number = new jxl.write.Number(5, row, rs.getDouble(6), wcf3);//撰写内容 
			  	      ws.addCell(number);
		    	  }
		    	  
		    	  row++;
		    	  
		    	  
		      }
		    
		     wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			 wcfColor = new WritableCellFormat(); 
			 wcfColor.setFont(wfont);
			 wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
			 wcfColor.setAlignment(Alignment.LEFT);//水平居左
			 wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
		     // The footer goes in the first row after the data: four entry rows fill rows 3 to 6,
		     // so the footer uses row 7.
		     ws.setRowView(row, 500);//设置行高
		     ws.mergeCells(0, row, 5, row);//合并
		     label = new Label(0, row, titleBom, wcfColor);//撰写内容
			 ws.addCell(label);
		      // Writing and closing happen only after every cell is in place; an earlier exception
		      // leaves the download empty or cut short.
		      wwb.write();
		      wwb.close();
		    
		}catch (Exception e) {
			log.error(e.getMessage(),e);
		}finally{
			DbUtil.close(rs);
			DbUtil.close(ps);
			DbUtil.close(conn);
			// The response stream is closed only after the workbook has written into it.
			if(os!=null)os.close();//导出必须关闭此对象
		}

    	return null;	
    }
    
    
    /**
     * 生成记账凭证Excel并导入到项目文档
     * @param request
     * @param response
     * @return
     * @throws Exception    
     */
    @RequestMapping(params = "method=importProject")
    public ModelAndView importProject(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	// These no-cache headers are set, but this method writes no body.
    	response.setContentType("text/html;charset=gbk");
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		
		String voucherId=StringUtil.showNull(request.getParameter("voucherId"));
		String unitId=StringUtil.showNull(request.getParameter("unitId"));
		String dataYear=StringUtil.showNull(request.getParameter("dataYear"));
		String dowFileName = StringUtil.showNull(request.getParameter("dowFileName"));//记账凭证
		String prjId= StringUtil.showNull(request.getParameter("prjId"));
		String wbsId= StringUtil.showNull(request.getParameter("wbsId"));
		String folderId=StringUtil.showNull(request.getParameter("folderId"));
		String auditeeId= StringUtil.showNull(request.getParameter("auditeeId"));
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		OutputStream os = null;//导出必须获得此对象	保存路径
		
		// The 18-character timestamp name keeps the temporary file name unique per second.
		String excelName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".xls";
		// The working folder comes from the ATTACHFILEPATH property. mkdir creates only the last
		// folder level, so its parent must already exist.
		String path = StringUtil.showNull(UTILSysProperty.getProp("ATTACHFILEPATH"));
		File file = new File(path);
		if(!file.exists() && !file.isDirectory()){
			file.mkdir();
		}
		
		// The workbook is written to this file and read back below to be stored in the database.
		path = path + "/" +excelName;
		
		try{
			conn = new DBConnect().getConnect();
			UserSession us = (UserSession)request.getSession().getAttribute("userSession");
 			
			
 			if(us == null){
 				us =  new UserSession();
 			}
 			String sheetName = "记账凭证";//工作表名称
	        
            
	        // Unlike expVoucher, the workbook goes to a local file instead of the response.
	        os = new FileOutputStream(path);//导出必须获得此对象
			
			WritableWorkbook wwb = Workbook.createWorkbook(os);//创建Workbook
			WritableSheet ws = wwb.createSheet(sheetName, 0); //创建某个工作表
			
			ws.getSettings().setDefaultColumnWidth(10);//设置默认列的宽度
			
			ws.getSettings().setShowGridLines(false);//不显示网格线
			ws.setRowView(0, 500);//设置行高
			ws.setColumnView(0, 5);//设置列宽
			ws.setColumnView(1, 50);//设置列宽
			ws.setColumnView(2, 20);//设置列宽
			ws.setColumnView(3, 50);//设置列宽
			ws.setColumnView(4, 20);//设置列宽
			ws.setColumnView(5, 20);//设置列宽
			
			Label label = null;
			WritableFont wfont = null; 
			
			wfont = new WritableFont(WritableFont.createFont("宋体"), 14, WritableFont.NO_BOLD); 
			WritableCellFormat wcfColor =  new WritableCellFormat(); 
			wcfColor.setFont(wfont);//设置字体格式
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//设置边框
			wcfColor.setAlignment(Alignment.CENTRE);//水平居中
			wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
			
			
			ws.mergeCells(0, 0, 5, 0);//合并
			label = new Label(0, 0, "记账凭证", wcfColor);//撰写内容
		    ws.addCell(label);
			
			String titleTop = "";
		    String titleBom = "";
		    // Same voucher-header query and row layout as expVoucher, so the stored file matches
		    // the downloaded one.
		    String sql=" SELECT T.UUID,T.FSRC,T.UNITID,T.DATAYEAR,T1.FNAME AS UNITNAME,T.VCHDATE,T.TYPEID,T.VOUCHERID,"
		    		+ "T.FILLUSER,T.AUDITUSER,T.KEEPUSER,T.FATTACHMENTS,T.DESCRIPTION,T.DEBITOCCURVALUE,T.CREDITOCCURVALUE "
		    		+ " FROM VW_C_VOUCHER T "
		    		+ " LEFT JOIN VW_C_UNIT T1 ON T.FSRC=T1.FSRC AND T.DATAYEAR=T1.DATAYEAR AND T.UNITID=T1.FID "
		    		+ " WHERE T.UUID=? AND T.UNITID=? AND T.DATAYEAR=? ";
		    
		    ps = conn.prepareStatement(sql);
		    ps.setString(1, voucherId);
		    ps.setString(2, unitId);
		    ps.setString(3, dataYear);
		    rs = ps.executeQuery();
		    
		    if(rs.next()){
		    	titleTop = "单位："+rs.getString("UNITNAME")+"  凭证日期："+rs.getString("VCHDATE")+"   记账凭证："+rs.getString("TYPEID")+rs.getString("VOUCHERID")+"   货币单位：人民币   附件数: "
		    	+ rs.getString("FATTACHMENTS")+" ";
		    	titleBom = "记账人："+rs.getString("KEEPUSER")+"   审核人："+rs.getString("AUDITUSER")+"   制单人："+rs.getString("FILLUSER")+"  ";
		    }
		    
		    ws.setRowView(1, 500);//设置行高
			wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			wcfColor =  new WritableCellFormat(); 
			wcfColor.setFont(wfont);//设置字体格式
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//设置边框
			wcfColor.setAlignment(Alignment.LEFT);//水平居左
			wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
			ws.mergeCells(0, 1, 5, 1);//合并
			label = new Label(0, 1, titleTop, wcfColor);//撰写内容
		    ws.addCell(label);
		    
			wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			wcfColor = new WritableCellFormat(); 
			wcfColor.setFont(wfont);  
			wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
			wcfColor.setAlignment(Alignment.CENTRE);//水平居中
			wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
		    label = new Label(0, 2, "序号", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(1, 2, "摘要", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(2, 2, "科目/核算编号", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(3, 2, "科目/核算名称", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(4, 2, "借方金额", wcfColor);//撰写内容 
		    ws.addCell(label);
		    label = new Label(5, 2, "贷方金额", wcfColor);//撰写内容 
		    ws.addCell(label);
		    
		    WritableCellFormat wcfDataColor = new WritableCellFormat();//数据部分的样式
		    wcfDataColor.setFont(wfont);
		    wcfDataColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    WritableCellFormat wcf2,wcf3;
		    NumberFormat nf2 = new NumberFormat("###,###,###.00");//定义格式化 
		    wcf2 = new WritableCellFormat(nf2); 
		    wcf2.setFont(wfont);
		    wcf2.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    NumberFormat nf3 = new NumberFormat("###,###,###.00");//定义格式化 
		    wcf3 = new WritableCellFormat(nf3); 
		    wcf3.setBackground(Colour.ICE_BLUE);
		    wcf3.setFont(wfont);
		    wcf3.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    WritableCellFormat wc3;
		    wc3 = new WritableCellFormat();
		    wc3.setBackground(Colour.ICE_BLUE);
		    wc3.setFont(wfont);
		    wc3.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
		    
		    sql=" SELECT  T.SERAIL,T.SUMMARY,T.SUBJECTID,T.SUBJECTFULLNAME,T.DEBITOCCURVALUE,T.CREDITOCCURVALUE,T.QUANTITY,T.UNITPRICE,T.UNITNAME,T.VENTRY,T.VTYPE "
		    		+ " FROM VW_C_VCASSENTRY T "
		    		+ " WHERE T.VOUCHERID=? AND T.UNITID=? AND T.DATAYEAR=? "
		    		+"ORDER BY T.VENTRY,T.VTYPE,T.SERAIL";
		    
		    ps = conn.prepareStatement(sql);
		    ps.setString(1, voucherId);
		    ps.setString(2, unitId);
		    ps.setString(3, dataYear);
		    rs = ps.executeQuery();
		    
			// Row numbering and the serial counter follow the same rules as in expVoucher.
			int row = 3;//row行
			int vSERAIL = 1;
			jxl.write.Number number = null;
		    while(rs.next()){
		    	  
		    	  if(rs.getString("VTYPE").equalsIgnoreCase("1")){//VTYPE为1的行带序号
		    			label = new Label(0, row, String.valueOf(vSERAIL), wcfDataColor);//撰写内容 
		    			vSERAIL++;
				  	    ws.addCell(label);
				  	    label = new Label(1, row, rs.getString(2), wcfDataColor);//撰写内容 
				  	    ws.addCell(label);
		  	    		label = new Label(2, row, rs.getString(3), wcfDataColor);//撰写内容 
		  	    		ws.addCell(label);
				  	    label = new Label(3, row, rs.getString(4), wcfDataColor);//撰写内容 
				  	    ws.addCell(label);
				  	    
				  	    
				  	    number = new jxl.write.Number(4, row, rs.getDouble(5), wcf2);//撰写内容 
				  	    ws.addCell(number);
				  	    
				  	    
				  	    number = new jxl.write.Number(5, row, rs.getDouble(6), wcf2);//撰写内容 
				  	    ws.addCell(number);
		    	  }else{
		    		  label = new Label(0, row, "   "+rs.getString(1), wc3);//撰写内容 
					  ws.addCell(label);
			  	      label = new Label(1, row, rs.getString(2), wc3);//撰写内容 
			  	      ws.addCell(label);
			  	      label = new Label(2, row, rs.getString(3), wc3);//撰写内容 
			  	      ws.addCell(label);
			  	      label = new Label(3, row, rs.getString(4), wc3);//撰写内容 
			  	      ws.addCell(label);
			  	      number = new jxl.write.Number(4, row, rs.getDouble(5), wcf3);//撰写内容 
			  	      ws.addCell(number);
			  	      
			  	      number = new jxl.write.Number(5, row, rs.getDouble(6), wcf3);//撰写内容 
			  	      ws.addCell(number);
		    	  }
		    	  
		    	  row++;
		    	  
		    	  
		      }
		    
		     wfont = new WritableFont(WritableFont.createFont("宋体"), 9, WritableFont.NO_BOLD); 
			 wcfColor = new WritableCellFormat(); 
			 wcfColor.setFont(wfont);
			 wcfColor.setBorder(Border.ALL,BorderLineStyle.THIN,Colour.GRAY_25);//边框
			 wcfColor.setAlignment(Alignment.LEFT);//水平居左
			 wcfColor.setVerticalAlignment(VerticalAlignment.CENTRE);//竖直居中
		     ws.setRowView(row, 500);//设置行高
		     ws.mergeCells(0, row, 5, row);//合并
		     label = new Label(0, row, titleBom, wcfColor);//撰写内容
			 ws.addCell(label);
		      wwb.write();
		      wwb.close();
		      
		}catch (Exception e) {
			log.error(e.getMessage(),e);
		}finally{
			DbUtil.close(rs);
			DbUtil.close(ps);
			DbUtil.close(conn);
			// The file must be fully written and closed here, before it is read back for storage.
			if(os!=null)os.close();//导出必须关闭此对象
		}
		
		UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
		String userId = userSession.getUserId();//得到当前登录用户id
		
		/******************************************************以下是导入文件到项目文档方法*******************************************************/
		try{
			// A new connection is needed because the export block closed its own. Auto-commit is
			// off so the three inserts and the status update succeed or fail together.
			conn = new DBConnect().getConnect();
			conn.setAutoCommit(false);//不自动提交数据库
			//获得文件二进制
			byte[] fileData = new ZipUtil().gzipBytes(FileUtil.readFile(path));
			
			//最大文件序号
			String sql = "SELECT IFNULL(PAP_INDEX,0) FROM VW_SJ_PRJ_PAPER WHERE PRJ_ID=? AND WBS_ID=? ORDER BY LENGTH(PAP_INDEX) DESC,PAP_INDEX DESC";
			
			// Sorting by length first and then by value picks the numerically highest index. For
			// "A9" and "A10", the longer "A10" comes first, whereas a plain text sort would pick
			// "A9".
			String index = DbUtil.queryForString(conn, sql, new Object[]{prjId,wbsId});
			
			// A work package with no papers starts from "0", so its first paper gets index "1".
			if(index == null || index.equals("")){
				index = "0";
			}
			
			// The trailing digits are cut off to find the prefix, and the number is incremented:
			// "A10" gives prefix "A" and 10, so the next index is "A11". An index with no trailing
			// digits, such as "AB", leaves an empty string, which makes Integer.valueOf throw and
			// rolls everything back.
			String prefix = index.replaceAll("\\d+$", "");
			Integer indx = Integer.valueOf(index.substring(prefix.length()));//取出查询出的序号末尾的数字
			
			//取序号末尾数字之前的部分与末尾数字自增加后的值相添加，得到下一个序号的值
			index = prefix + (indx + 1);
			
			//小类id
			String papId = StringUtil.getUUID();
			
			//向MT_SJ_PRJ_PAPER表中插入一条记录
			sql = "insert into mt_sj_prj_paper(prj_id,pap_id,pap_index,pap_name,folder_id,wbs_id,src_type,createby,createdate,file_type,STATUS,UPDATEBY,UPDATEDATE,AUDITEE) values(?,?,?,?,?,?,1,?,?,'xls',1,?,?,?)";
			// Bind order follows the column list; src_type, STATUS and file_type are fixed in the
			// SQL text.
			DbUtil.executeUpdate(conn, sql, new Object[]{prjId,papId,index,dowFileName,folderId,wbsId,userId,DateUtils.getNowTimestamp(),userId,DateUtils.getNowTimestamp(),auditeeId});
			// One new id serves as the attachment key, the stored file name, and the path suffix
			// after 'prjPaper/' through || concatenation.
			String attachId = StringUtil.getUUID();
			String time = DateUtils.getCurrentDateTime();//获得当前日期
			//向MT_COM_ATTACH_PRJ_PAPER表中插入一条记录
			sql = "INSERT INTO MT_COM_ATTACH_PRJ_PAPER(ATTACHID,ATTACHNAME,ATTACHFILE,ATTACHFILEPATH,ATTACHTYPE,UPDATEUSER,UPDATETIME,INDEXTABLE,INDEXID,FILETYPE)VALUES(?,?,?,'prjPaper/'||?,'application/octet-stream',?,?,'prjPaper',?,'xls')";
			DbUtil.executeUpdate(conn, sql, new Object[]{attachId,dowFileName + ".xls",attachId,attachId,userId,time,papId});
			
			//向MT_COM_ATTACH_PRJ_PAPER_DATA表中插入一条记录
			sql="INSERT INTO MT_COM_ATTACH_PRJ_PAPER_DATA(ATTACHID,FILEDATA,UPDATEDATE) VALUES(?,?,?)";
			// The gzip-compressed bytes of the generated workbook are stored under the same
			// attachment id.
			DbUtil.executeUpdate(conn, sql, new Object[]{attachId,fileData,DateUtils.getNowTimestamp()});
			
			//更新项目节点状态,向父节点
			List<String> parentWbs = new TreeService().getAllParentById(conn, "MT_SJ_PRJ_WBS", "WBS_ID", "PARENTID", wbsId, " PRJ_ID = ? ", prjId);
			// The work package itself is added to its ancestors so the whole chain is marked
			// unfinished.
			parentWbs.add(wbsId);
			//节点id以绑定参数传入
			StringBuilder marks = new StringBuilder();
			// Slot 0 holds the project id and the rest hold the node ids in order. For three nodes
			// the marks read "?,?,?" and the array has four entries.
			Object[] updateParams = new Object[parentWbs.size() + 1];
			updateParams[0] = prjId;
			for(int k=0;k<parentWbs.size();k++){
				if(k > 0){
					marks.append(",");
				}
				marks.append("?");
				updateParams[k + 1] = parentWbs.get(k);
			}
			sql = "UPDATE MT_SJ_PRJ_WBS SET WBS_STATUS = 0, finishdate='' WHERE PRJ_ID = ? AND WBS_ID IN ("+marks+")";
			DbUtil.executeUpdate(conn, sql, updateParams);
			// Only after the commit is the temporary file deleted. On failure the file stays on
			// disk at path.
			conn.commit();//提交
			
			File fileFile = new File(path);
			fileFile.delete();//删除掉该文件
		
		}catch(Exception e){
			log.error(e.getMessage(),e);
			// Rolls back the paper, attachment and status changes together.
			DbUtil.rollback(conn);
		}finally{
			
			DbUtil.close(conn);
		}
		// No reply body is written; the client learns the outcome only by reloading the project
		// data.
		return null;
		
    }
   
    @RequestMapping(params = "method=isSysGlobalLocked")
	public ModelAndView isSysGlobalLocked(HttpServletRequest request,HttpServletResponse response){
    	// A missing or empty key returns nothing, not "N".
    	String key = request.getParameter("key");
    	if(key==null||key.equals("")){
    		return null;
    	}
    	// "Y" means checkLock found a lock entry for the key, whoever holds it.
    	LockInfoVO lockInfoVO =  SysGlobalLocker.checkLock(key);
    	if(lockInfoVO != null){
    		WebUtil.writeHtml(response, "Y");
    	}else{
    		WebUtil.writeHtml(response, "N");
    	}
    	return null;
    }
    
    @RequestMapping(params = "method=addSysGlobalLocked")
	public ModelAndView addSysGlobalLocked(HttpServletRequest request,HttpServletResponse response){
    	String key = request.getParameter("key");
    	if(key==null||key.equals("")){
    		return null;
    	}
    	// The lock is recorded under the session user's id, so a logged-in user is required.
    	UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
    	String userId = userSession.getUserId();
    	try {
			// "Y" means the lock was taken; "N" means locked() threw, and the reason is only
			// logged.
			SysGlobalLocker.locked(key, userId);
			WebUtil.writeHtml(response, "Y");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			WebUtil.writeHtml(response, "N");
		}
    	return null;
    }
    
    @RequestMapping(params = "method=removeSysGlobalLocked")
	public ModelAndView removeSysGlobalLocked(HttpServletRequest request,HttpServletResponse response){
    	String key = request.getParameter("key");
    	if(key==null||key.equals("")){
    		return null;
    	}
    	// The session user's id is passed so the locker knows who is releasing the lock.
    	UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
    	String userId = userSession.getUserId();
    	try {
			// "Y" on success; "N" when unlocked() throws.
			SysGlobalLocker.unlocked(key, userId);
			WebUtil.writeHtml(response, "Y");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			WebUtil.writeHtml(response, "N");
		}
    	return null;
    }
    
    @RequestMapping(params = "method=getCacheValue")
	public void getCacheValue(HttpServletRequest request,HttpServletResponse response){
    	// An empty key short-circuits to an empty body. Otherwise the cached object for that node
    	// type and key is handed to writeHtml.
    	String nodeType = StringUtil.showNull(request.getParameter("nodeType"));
    	String key = StringUtil.showNull(request.getParameter("key"));
    	if(key.equals("")){
    		WebUtil.writeHtml(response, "");
    	}else{
    		Object obj = CacheService.getCacheByKey(nodeType, key);
    		WebUtil.writeHtml(response, obj);
    	}
    }
    
    @RequestMapping(params = "method=removeCache")
	public void removeCache(HttpServletRequest request,HttpServletResponse response){
    	// No key check here: empty values go straight to removeCacheByKey, and the reply is always
    	// "Y".
    	String nodeType = StringUtil.showNull(request.getParameter("nodeType"));
    	String key = StringUtil.showNull(request.getParameter("key"));
    	CacheService.removeCacheByKey(nodeType, key);
    	WebUtil.writeHtml(response, "Y");
    }
    
    /**
     * 按模板导出成WORD
     * @param request
     * @param response    
     *     void    
     */
    @RequestMapping(params = "method=expWord")
    public void expWord(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	Connection conn = null;
    	BufferedInputStream bis = null; 
        BufferedOutputStream bos = null;
    	// Set first for the text reply; the body is only the zip file URL, written at the end.
    	response.setContentType("text/html;charset=utf-8");
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
    	try{
	    	String unitId = StringTools.checkNull(request.getParameter("unitId"));
	    	String uuid = StringTools.checkNull(request.getParameter("uuid"));
	    	String word = StringTools.checkNull(request.getParameter("word"));
	    	String tables = StringTools.checkNull(request.getParameter("tables"));
	    	String wordType = StringTools.checkNull(request.getParameter("wordType"));
	    	
	    	// These request values reach each paper's PaperDataInterface so custom classes can
	    	// shape their data.
	    	Map<String,String> param = new HashMap<String,String>();
	    	param.put("unitId", unitId);
	    	param.put("uuid", uuid);
	    	param.put("word", word);
	    	param.put("tables", tables);
	    	param.put("wordType", wordType);
	    	
	    	// A fresh id per request gives each export its own working folder and zip name.
	    	String tempId = StringTools.getUUID();
	    	
	    	// Templates are read from the papData folder under the attachment root; results are
	    	// built under print/word/tempdata inside the web app.
	    	String wordTempPath = AttachService.ATTACH_FILE_PATH+ "papData/";//模板路径
        	String zipFile = Path.getWarPath() + "print/word/tempdata/"+tempId+"/";
			
			conn = new DBConnect().getConnect();
			
			// This is the framework DbUtil, bound to the connection, not the static util.db.DbUtil
			// used for closing.
			com.renreria.framework.pub.db.DbUtil db = new com.renreria.framework.pub.db.DbUtil(conn);
			
			AttachService attachService = new AttachService(conn);
			PaperService paperService = new PaperService();
			
			String[] uIds = uuid.split(",");
			String[] docx = word.split(",");
			String[] aTables =  tables.split(",");
			
			// "".split(",") yields one empty string, so an empty tables parameter goes to the else
			// branch.
			if(aTables.length > 0 && !aTables[0].equals("")){//多表
				// One document is produced for each record id and each template type, so 2 ids and
				// 3 types give up to 6 documents.
				for(int i=0;i<uIds.length;i++){
					String uId = StringTools.checkNull(uIds[i]);		
					for(int j = 0; j < docx.length ;j++){
						String doc = StringTools.checkNull(docx[j]);
						if(!"".equals(doc)){
				    		// Types that match no paper for this unit are skipped quietly.
				    		Paper paper = paperService.queryByType(conn, doc, unitId);
				    		if(paper != null){
				    			
				    			PaperDataInterface paperDataImpl = null;
				    			String className=paper.getClassname();
								if(className!=null&&!className.equals("")){
									// A paper may name a class that post-processes its data; with
									// no class, raw query results are used.
									paperDataImpl =  (PaperDataInterface)Class.forName(className).newInstance();
								}
				    			
				    			Attach attach = paperService.getPaperAttach(conn, paper);//找到模板对于的附图
				    			// The template is copied out of the document store to local disk
				    			// so PoiUtil can open it by path.
				    			attachService.reFreshLocalFile(attach);//把模板文件从文档库得出文件存放到本地
				    			
				    			// The timestamp becomes both a sub-folder and part of the file
				    			// name.
				    			String _file = StringTools.getCurDateTime2();
					    		String wordDataPath = zipFile + _file + "/";//生成出来的word存放路径
					    		String fileName = doc + "-"+ _file + ".docx";
					    		String templateFile = "";
					    		// The tables parameter holds comma-separated groups; each group
					    		// holds "|"-separated steps of table`type`field with an optional
					    		// `orderBy. The first step of each group reads the template, and
					    		// later steps reread the file just written, so
					    		// "t1`map`id|t2`list`pid" fills t1 fields and then the t2 list
					    		// into one document. Each new group starts again from the template
					    		// and writes to the same file name.
					    		for(int c=0;c<aTables.length;c++){
					    			String[] aSets = aTables[c].split("\\|");
					    			for(int d=0;d<aSets.length;d++){
					    				if(d==0){
					    					templateFile = wordTempPath+attach.getAttachId();
					    				}else{
					    					templateFile = wordDataPath+fileName;
					    				}
					    				
					    				String[] aParams = aSets[d].split("`");
					    				// Every step needs at least three backtick-separated
					    				// parts.
					    				String table = aParams[0];
					    				String type = aParams[1];
					    				String field = aParams[2];
					    				
					    				if("list".equals(type)){
					    					String orderBy = "";
					    					// Only a fourth part sets the sort order; the query is
					    					// otherwise unordered.
					    					if(aParams.length==4)orderBy= aParams[3];
					    					
					    					Map<String,List<Map>> listmap = new HashMap<String,List<Map>>();
					    					List data = null;
					    					if(orderBy.equals("")){
					    						// The rows are fetched where the given field equals
					    						// the current record id.
					    						data = db.getList(table,field,uId);
					    					}else{
					    						data = db.getList(table,field,uId,orderBy);
					    					}
					    					
					    					if(paperDataImpl!=null){
					    						data  = paperDataImpl.generalData(param,data);
					    					} 
					    					
					    					// The list is keyed by table name, so the template
					    					// must name its repeating section after that table.
					    					listmap.put(table, data);
					    					PoiUtil.createDocumentFromTableTemplate(templateFile, wordDataPath,fileName,null, listmap);
					    				}else{
					    					// A non-list step fills single-value placeholders from
					    					// the one matching record.
					    					Map map = db.get(table, field, uId);
                                            if(paperDataImpl!=null){
                                            	map  = paperDataImpl.generalData(param,map);
					    					} 
                                            PoiUtil.createWordFromTemplate(templateFile, wordDataPath, fileName, map);
					    				}
					    			}
					    		}
				    		}
						}
					}
				}
			}else{
				// Without table steps, only the paper's custom class supplies data. With no class,
				// the template is filled from an empty list or map.
				for(int i=0;i<uIds.length;i++){
					for(int j = 0; j < docx.length ;j++){
						String doc = StringTools.checkNull(docx[j]);
						if(!"".equals(doc)){
				    		Paper paper = paperService.queryByType(conn, doc, unitId);
				    		if(paper != null){
				    			PaperDataInterface paperDataImpl = null;
				    			String className=paper.getClassname();
								if(className!=null&&!className.equals("")){
									paperDataImpl =  (PaperDataInterface)Class.forName(className).newInstance();
								}
				    			
				    			Attach attach = paperService.getPaperAttach(conn, paper);//找到模板对于的附图
				    			attachService.reFreshLocalFile(attach);//把模板文件从文档库得出文件存放到本地
				    			
				    			String _file = StringTools.getCurDateTime2();
					    		String wordDataPath = zipFile + _file + "/";//生成出来的word存放路径
					    		String fileName = doc + "-"+ _file + ".docx";
					    		String templateFile = wordTempPath+attach.getAttachId();
					    		
					    		if("list".equals(wordType)){
					    			Map<String,List<Map>> listmap = new HashMap<String,List<Map>>();
					    			List data = new ArrayList();
					    			if(paperDataImpl!=null){
					    				data  = paperDataImpl.generalData(param,data);
					    			} 
					    			// The fixed key "table" is used in this branch, unlike the
					    			// per-table keys above.
					    			listmap.put("table", data);
					    			PoiUtil.createDocumentFromTableTemplate(templateFile, wordDataPath,fileName,null,listmap);
					    		}else{
					    			Map map = new HashMap();
	                                if(paperDataImpl!=null){
	                                	map  = paperDataImpl.generalData(param,map);
	                                } 
	                                PoiUtil.createWordFromTemplate(templateFile, wordDataPath, fileName, map);
					    		}
				    		}
						}
					}
				}
			}
			// The whole working folder, including every timestamp sub-folder, is packed into one
			// zip named after the request id.
			new com.renreria.util.zip.ZipUtil().zip(zipFile, Path.getWarPath() + "print/word/tempdata/"+tempId+".zip");
			// The client gets a context-relative URL to fetch the zip; on error nothing is written
			// and the reply is empty.
			String path = request.getContextPath() + "/print/word/tempdata/"+tempId+".zip";
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			out.write(path);
    	}catch (Exception e) {
    		log.error("导出成WORD:"+e.getMessage(),e);
		}finally{
			if(bis != null){bis.close();}
	        if(bos != null){bos.close();}
			DbUtil.close(conn);
		}
    }
    
    @RequestMapping(params = "method=clientLog")
    public ModelAndView clientLog(HttpServletRequest request,HttpServletResponse response) throws Exception{
    	// Records a message sent by the browser; the type decides where it goes and gives an empty
    	// reply.
    	String foreignid = StringUtil.showNull(request.getParameter("foreignid"));
    	String type = StringUtil.showNull(request.getParameter("type"));
    	String optFunc = StringUtil.showNull(request.getParameter("optFunc"));
    	String optSql = StringUtil.showNull(request.getParameter("optSql"));
    	String optText = StringUtil.showNull(request.getParameter("optText"));
    	
    	// Types are matched in any case. "warn" and "info" make the same log.info call, and any
    	// other type is ignored.
    	if(type.equalsIgnoreCase("database")){//记录到数据库
	    	optText.indexOf("页面");
	    	LogInfo caselogInfo = new LogInfo(request);
	    	// optText is passed both as the first argument and again as the fourth.
	    	caselogInfo.setLogData(optText, optFunc, optSql, optText, foreignid);
	    	log.database(caselogInfo);
    	}else if(type.equalsIgnoreCase("warn")){//记录警告信息
    		log.info(optText,optFunc,request,optSql);
    	}else if(type.equalsIgnoreCase("info")){//记录提示信息
    		log.info(optText,optFunc,request,optSql);
    	}
    	
    	return null;
    }
}
