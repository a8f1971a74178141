/*
 * Sends blocking HTTP GET and form-encoded POST requests and downloads a POSTed response body to a
 * local file, using the deprecated Apache HttpClient 4 API. Each call builds its own
 * DefaultHttpClient, applies timeouts to it, treats any status other than 200 as an error, and
 * shuts the client's connection manager down in a finally block, so calls share no connection
 * state. Errors are caught rather than thrown: the text methods return "fail" and the download
 * returns "0". httpSendPost picks the HTTP or HTTPS sender from the URL prefix.
 */
package com.renreria.util.httpclient;

import com.renreria.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 远程调用工具类
 */
@SuppressWarnings("deprecation")
public class HttpRequest {

    /**
     * Only httpDownloadFile logs through this; the other methods print stack traces instead.
     */
    private static final Log log = LogFactory.getLog(HttpRequest.class);

    /** 超时连接时间 */
    private int HTTP_CONNECTION_TIMEOUT = 1000;
    /** 响应超时时间 */
    private int HTTP_SO_TIMEOUT = 3000;

    /**
     * Both values are in milliseconds and are copied into each request's client params;
     * httpDownloadFile ignores them and uses its own fixed values.
     */
    public HttpRequest(int httpConnectionTimeOut, int httpSoTimeOut) {
        HTTP_CONNECTION_TIMEOUT = httpConnectionTimeOut;
        HTTP_SO_TIMEOUT = httpSoTimeOut;
    }

    /**
     * Keeps the field defaults: 1000 ms to connect and 3000 ms to wait for data.
     */
    public HttpRequest() {
    }

    /**
     * get请求
     */
    public String httpSendGet(String url) {
        return this.httpSendGet(url, "UTF-8");
    }

    // get请求
    public String httpSendGet(String url, String enCode) {
        // Also returned when a 200 response has no entity, so a body that is literally "fail"
        // cannot be told apart from an error.
        String returnmsg = "fail";
        // A fresh client per call, released in the finally block even when execute throws.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet getmethod = new HttpGet(url);
            // Set before execute so they govern this single request.
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_SO_TIMEOUT);
            HttpResponse response = httpclient.execute(getmethod);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any other status, such as 204 or 404, is thrown and caught below, so the caller sees
            // "fail".
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException("HttpClient,error status code :" + statusCode);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // enCode only decodes the body when the response Content-Type declares no charset.
                returnmsg = EntityUtils.toString(entity, enCode);
                EntityUtils.consume(entity);
            }
        } catch (Exception e) {
            returnmsg = "fail";
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return returnmsg;
    }

    public String httpSendPost(String url, Map<String, String> paramMap) {
        return this.httpSendPost(url, paramMap, "UTF-8");
    }

    // post请求
    public String httpSendPost(String url, Map<String, String> paramMap, String enCode) {
        String returnmsg = "fail";
        // A null or empty charset falls back to UTF-8; the GET method has no such check.
        if (enCode == null || enCode.equals("")) {
            enCode = "UTF-8";
        }
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            // A null map yields an empty form body rather than an error.
            if (paramMap != null && paramMap.keySet() != null) {
                for (String key : paramMap.keySet()) {
                    parameters.add(new BasicNameValuePair(key, paramMap.get(key)));
                }
            }
            // Parameters are always encoded as UTF-8; enCode only affects decoding the response.
            UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(parameters, "UTF-8");
            if (url.startsWith("https")) {
                returnmsg = this.sendPostHttps(url, formEntiry, enCode);
            } else {
                returnmsg = this.sendPostHttp(url, formEntiry, enCode);
            }
        } catch (Exception e) {
            // The senders catch their own errors, so this mainly covers building the form entity
            // or a null url.
            returnmsg = "fail";
            e.printStackTrace();
        }
        return returnmsg;
    }

    // post http 请求
    private String sendPostHttp(String url, UrlEncodedFormEntity formEntiry) {
        return this.sendPostHttp(url, formEntiry, "UTF-8");
    }

    // post http 请求
    private String sendPostHttp(String url, UrlEncodedFormEntity formEntiry, String encode) {
        // Same request-response steps as the GET method, but sends formEntiry as the POST body.
        HttpClient httpClient = new DefaultHttpClient();
        String returnmsg = "fail";
        try {
            HttpPost postmethod = new HttpPost(url);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_SO_TIMEOUT);
            postmethod.setEntity(formEntiry);
            HttpResponse response = httpClient.execute(postmethod);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException("HttpClient,error status code :" + statusCode);
            }
            HttpEntity entity = response.getEntity();
            returnmsg = EntityUtils.toString(entity, encode);
            EntityUtils.consume(entity);
        } catch (Exception e) {
            returnmsg = "fail";
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return returnmsg;
    }

    // post https 请求
    private String sendPostHttps(String url, UrlEncodedFormEntity formEntiry) {
        return this.sendPostHttps(url, formEntiry, "UTF-8");
    }

    // post https 请求
    private String sendPostHttps(String url, UrlEncodedFormEntity formEntiry, String encode) {
        // Unlike the other senders this starts as null, so a 200 response without an entity
        // returns null, not "fail".
        String returnmsg = null;
        HttpClient httpClient = new DefaultHttpClient();

        try {
            // 这里指定为TLS
            SSLContext ctx = SSLContext.getInstance("TLS");
            // 使用系统默认的TrustManager来初始化该上下文，校验服务端证书
            ctx.init(null, null, null);
            // Wraps the TLS context, initialised with the platform's default trust managers, for
            // use by this client's connections.
            SSLSocketFactory socketFactory = new SSLSocketFactory(ctx);
            // Registered only in this client's scheme registry; 443 is used just when the URL
            // gives no port.
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, socketFactory));

            HttpPost httpPost = new HttpPost(url);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_SO_TIMEOUT);
            httpPost.setEntity(formEntiry);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException("HttpClient,error status code :" + statusCode);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnmsg = EntityUtils.toString(entity, encode);
                EntityUtils.consume(entity);
            }
        } catch (Exception e) {
            returnmsg = "fail";
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return returnmsg;
    }

    /**
     * httpDownload  下载远程文件,如果返回结果为0,则下载失败
     */
    public String httpDownloadFile(String url, Map<String, String> paramMap, String destFileName) {
        // "1" means success and "0" failure. An existing file is overwritten; a destination that is
        // not a file gives "0".
        String result = "1";
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost postmethod = new HttpPost(url);
            // Fixed values: 1 s to connect and 60 s between reads, independent of the instance
            // timeouts.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 1000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            if (paramMap != null && paramMap.keySet() != null) {
                for (String key : paramMap.keySet()) {
                    parameters.add(new BasicNameValuePair(key, paramMap.get(key)));
                }
            }
            UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(parameters, "UTF-8");
            postmethod.setEntity(formEntiry);
            HttpResponse response = httpClient.execute(postmethod);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException("HttpClient,error status code :" + statusCode);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                File file = new File(destFileName);
                // 新建文件，已存在的文件则覆盖
                if (FileUtil.createNewFile(file) || file.isFile()) {
                    InputStream in = null;
                    FileOutputStream fout = null;
                    try {
                        in = entity.getContent();
                        // Opening a FileOutputStream truncates an existing file before the body is
                        // written.
                        fout = new FileOutputStream(file);
                        int l = -1;
                        // Copies in 1024-byte chunks, writing only the l bytes each read returned;
                        // a 2500-byte body is written as 1024, 1024, then 452 bytes, and read
                        // returns -1 at the end.
                        byte[] tmp = new byte[1024];
                        while ((l = in.read(tmp)) != -1) {
                            fout.write(tmp, 0, l);
                        }
                        fout.flush();
                    } finally {
                        // Runs even if a read or write throws; that exception then reaches the
                        // outer catch, giving "0", and a partly written file may stay on disk.
                        FileUtil.closeInputStream(in);
                        FileUtil.closeOutputStream(fout);
                    }
                } else {
                    result = "0";
                }
                // Drains whatever is left of the entity, including when the destination is not a
                // file and the body was never read.
                EntityUtils.consume(entity);
            } else {
                result = "0";
            }
        } catch (Exception e) {
            // Covers a non-200 status, connection and timeout failures, and file I/O errors.
            log.error(e.getMessage(), e);
            result = "0";
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // "1" only when a 200 response had an entity and its whole body was copied.
        return result;
    }

}
