package com.renreria.framework.widgets.attach;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
 * 附件业务处理接口
 */
public interface AttachHandler {
	
	/**
	 * 文件上传到服务器
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void attachUpload(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 当文件上传到服务器后，的业务处理
	 * @param request
	 * @param attach
	 * @throws Exception
	 */
	public void afterUpload(HttpServletRequest request, Attach attach) throws Exception;
	
	/**
	 * 批量上传文件
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void batchUpload(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/***
	 * 批量下载文件
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void batchDownload(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**获取相应状态附件列表
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getAttachList(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 获取附件个数
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getAttachNumber(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 附件下载
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void attachDownload(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 附件移除
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void attachRemove(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * 附件彻底删除
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
