/*
 * Servlet filter that serves files under the application's images directory itself, and hands any
 * request it cannot serve to the rest of the chain. init turns it on only when that directory
 * exists. doFilter then calls doSendImage, which maps the URI to a file, answers conditional
 * requests with 304, and streams the file with caching headers. A false return or any exception
 * sends the request on down the chain.
 */
package filter;

import Utils.TheContext;
import Utils.log.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilterImage implements Filter {

    private  FilterConfig           filterConfig = null;
    /**
     * Set once in init; while false, every request goes straight to the chain.
     */
    boolean                         bUsed = false;
    
    /**
     *   Send image
     */    
    private boolean doSendImage (HttpServletRequest request, 
            HttpServletResponse response)  throws IOException, ServletException {
        String      filePath;
        String      mimeType;
        ServletOutputStream     out;
        FileInputStream         fis;
        File                    file;
        long                    ldate;        
        String      sURI = request.getRequestURI();
        
        // URIs containing "/images/D" are always left to the chain.
        if (sURI.indexOf("/images/D") >= 0) {
            return false;
        }
        
        filePath = URLDecoder.decode(
                TheContext.getAppDirectory(filterConfig.getServletContext()) + 
                    sURI.substring(sURI.indexOf("/images/")) , "UTF-8");
        
        file = new File (filePath);
        // reject paths that resolve outside the images directory
        String      imagesDir = new File(URLDecoder.decode(
                TheContext.getAppDirectory(filterConfig.getServletContext()) + "/images", "UTF-8")).getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(imagesDir + File.separator)) {
            return false;
        }
        if (file.isDirectory() || ! file.canRead()) {
            return false;
        }
        ldate = request.getDateHeader("If-Modified-Since");        
        // The header has whole-second resolution while lastModified has milliseconds, so 999 ms of
        // slack is allowed: a file changed 500 ms after the header time still gets 304. A missing
        // header returns -1 and skips this check.
        if (ldate > 0L && file.lastModified() <= ldate + 999L) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }

        // The MIME type comes from the first path, even when a zero-length file is swapped below;
        // an unknown type leaves the request to the chain.
        mimeType = filterConfig.getServletContext().getMimeType(filePath);
        if (mimeType == null) {
            return false;
        }
        
        // An empty file in the application directory falls back to the container's real path for
        // the same URI.
        if (file.length() == 0L) {
            filePath = filterConfig.getServletContext().getRealPath(
                    URLDecoder.decode(sURI.substring(sURI.indexOf("/images/")),"UTF-8"));
            file = new File (filePath);
            
            if (file.isDirectory() || ! file.canRead()) {
                return false;
            }
        }
        
        // Expires is a fixed offset from now; Last-Modified lets later requests reach the 304
        // branch above.
        response.setDateHeader("Expires", System.currentTimeMillis() + 1471228928L);
        response.setContentType(mimeType);
        // The cast to int truncates lengths above Integer.MAX_VALUE.
        response.setContentLength ((int) file.length());
        response.setStatus(HttpServletResponse.SC_OK);
        response.setDateHeader("Last-Modified", file.lastModified());
        
        out = response.getOutputStream();
        fis = new FileInputStream (file);
        
        // Copies one byte at a time; the finally block closes the file even if a write fails,
        // while the output stream is closed only after a full copy.
        try {
            int     c;
            while ((c = fis.read()) != -1) { 
                out.write(c);
            }
        } finally {
            fis.close();
        }
        out.close();
        
        return true;
    }
    
    public  void    doFilter(ServletRequest req, ServletResponse response, FilterChain chain)  
            throws IOException, ServletException {    
    	// Errors are only logged, so a failing image lookup falls back to normal handling instead
    	// of failing the request.
    	try {
    		if (bUsed && doSendImage ((HttpServletRequest) req, (HttpServletResponse) response)) {
    			return;
    		}
        } catch (Exception e) {
    		Debug.log(e);
        }
    	chain.doFilter(req, response);
    } 
    
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }
    
    public   void        destroy(){
    }
    
    public   void        init(FilterConfig filterConfig) {
        String  path;
        File    file;
        
        this.filterConfig = filterConfig;        
        path = TheContext.getAppDirectory(filterConfig.getServletContext()) + "/images";        
        file = new File (path);
        bUsed = file.isDirectory();
    }
    
    public   String      toString(){
        if (filterConfig == null) {
            return ("ImageFilter()");
        } 
        else {
            StringBuffer sb = new StringBuffer("ImageFilter(");
            sb.append(filterConfig);
            sb.append(")");
            return (sb.toString());
        }
    } 
}
