/*
 * Stores and serves one photo per user. A GET, or any request that is not a multipart POST, reads
 * UserNb and streams that row's stored PhotoFile bytes as image/jpg. getLastModified returns
 * PhotoDate so HttpServlet can answer conditional GETs. A multipart POST from a user holding ENROL
 * handles each part in request order: a "file<n>" upload is decoded, shrunk to fit a 400-pixel
 * box, re-encoded as JPEG and written to row n with the current time, and a "delete<n>" field
 * clears row n. Each UPDATE is bracketed by ConLogger checkBeforeUpdate/checkAfterUpdate, and the
 * connection and logger are released in the finally block.
 */
package servlet;

import Utils.Connection;
import Utils.DinecException;
import Utils.Parse;
import Utils.log.LOG;

import app.ConLogger;
import app.LoggedUser;
import app.RIGHT;
import app.RsUser;

import data.G;

import dbm.Server6000;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class GetPhoto extends HttpServlet {
    /**
     * Bound for both dimensions: the longer side of a larger image is scaled down to this value,
     * and the other side keeps the aspect ratio.
     */
    static final int STD_HEIGHT = 400;
    /**
     * Applied only when the JPEG write parameters report that explicit compression is possible.
     */
    static final float JPG_QUAL = 0.8f;

    @Override public void init () throws ServletException {
        super.init();
    }

    

    /**
     * doGet and doPost both land here; the HTTP method together with the multipart check picks
     * between upload/delete and download.
     */
    protected void processRequest (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    
        // Without a logged user nothing is read or written; the browser is sent back to the home
        // page.
        LoggedUser loggedUser = LoggedUser.get(request.getSession());
        if (loggedUser == null) {
            response.sendRedirect("./home.jsp");
            return;
        }

        Connection con = null;
        ConLogger logger = null;
        try {
            // Opened under the user's name, and released in the finally block on every path,
            // including the early returns inside the try.
            con = G.getDB6000().getConnection(loggedUser.getName());
            int userNb = 0;
            
            // A plain, non-multipart POST is not an upload: it falls through to the download
            // branch below.
            if (request.getMethod().equals("POST") && ServletFileUpload.isMultipartContent(request)) {
                // process file from post request
                
                if (!loggedUser.checkRight(RIGHT.ENROL)) {
                    response.sendRedirect("message.jsp?message=" + java.net.URLEncoder.encode("operation not allowed", "utf-8"));
                    return;
                }
                
                // Parts larger than the 40000-byte threshold are buffered in temporary files
                // rather than memory. The 4194304-byte limit set below applies to the whole
                // request, and exceeding it makes parseRequest throw, which ends on error.jsp.
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // maximum size that will be stored in memory
                factory.setSizeThreshold(40000);

                // Create a new file upload handler
                ServletFileUpload upload = new ServletFileUpload(factory);

                // maximum file size to be uploaded.
                upload.setSizeMax(4194304);

                // Parse the request to get file items.
                List<FileItem> items = upload.parseRequest(request);
                for (FileItem item : items ) {
                    if(!item.isFormField() && item.getFieldName().startsWith("file")) {
                        // The digits after "file" are the user number, e.g. "file12" gives 12. A
                        // bare "file" or a non-numeric suffix makes parseInt throw, which leads to
                        // error.jsp.
                        userNb = Integer.parseInt(item.getFieldName().substring(4));
                        // Parts naming user 0 or a negative number are skipped without any
                        // message.
                        if (userNb > 0) {                            
                            // The user is looked up within the current entity. An external user
                            // stops the whole request with 403.
                            RsUser user = new RsUser(con, loggedUser.getCurEntityId(), userNb, null);

                            if (user.isExternal()) {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }
                            
                            // Taken before decoding. It is stored as PhotoDate, which
                            // getLastModified later returns.
                            long lastModified = Calendar.getInstance().getTimeInMillis();
                            // ImageIO.read gives null when no installed reader recognises the
                            // data; such a part is skipped and the loop goes on.
                            BufferedImage image = ImageIO.read(item.getInputStream());
                            if (image == null) { // wrong image
                                continue;
                            }
                            
                            int newWidth, newHeight;
                            // Example: 1200x900 takes the else branch and gives 400x300
                            // (900*400/1200). 600x800 gives 300x400. A square image above 400 also
                            // takes the else branch and gives 400x400. Images of 400 or less on
                            // both sides keep their size.
                            if (image.getHeight() > STD_HEIGHT || image.getWidth() > STD_HEIGHT) {
                                if (image.getHeight() > image.getWidth()) {
                                    newWidth = (image.getWidth() * STD_HEIGHT) / image.getHeight();
                                    newHeight = STD_HEIGHT;
                                } else {
                                    newWidth = STD_HEIGHT;
                                    newHeight = (image.getHeight() * STD_HEIGHT) / image.getWidth();
                                }

                                // A three-byte BGR buffer has no alpha channel, so any
                                // transparency is flattened before JPEG encoding. drawImage with
                                // an explicit width and height does the scaling.
                                BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_3BYTE_BGR);
                                Graphics2D g = resizedImage.createGraphics();
                                g.drawImage(image, 0, 0, newWidth, newHeight, null);
                                g.dispose();

                                image = resizedImage;
                               
                            }

                            // The upload size is only the initial capacity; the stream grows as
                            // needed.
                            ByteArrayOutputStream os = new ByteArrayOutputStream((int)item.getSize());
                            ImageWriter writer = null;
                            // The first registered JPEG writer is used so the quality can be set.
                            // Without one, ImageIO.write is used with its default settings.
                            Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
                            if (iter.hasNext()) {
                                writer = iter.next();
                            }
                            if (writer == null) {
                                ImageIO.write(image, "jpg", os);
                            } else {
                                ImageOutputStream ios = ImageIO.createImageOutputStream(os);
                                writer.setOutput(ios);

                                ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());

                                // Define compression level                            
                                if (iwparam.canWriteCompressed()) {
                                    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                                    iwparam.setCompressionQuality(JPG_QUAL);
                                } else {
                                    Logger.getLogger(LOG.STANDARD).warn("No JPG compression available.");
                                }
                                
                                // No thumbnails or metadata are written, only the pixels.
                                IIOImage iioimage = new IIOImage(image, null, null);
                                writer.write(null, iioimage, iwparam);
                                writer.dispose();
                                // flushes what the writer holds into os
                                ios.close();
                            }
                            // The limit is checked on the re-encoded JPEG, not on the uploaded
                            // file: 256 * 1024 = 262144 bytes. Exceeding it throws and the request
                            // ends on error.jsp.
                            long size = os.size();
                            
                            if (size > 256 * 1024) {
                                throw new DinecException("image too large : maximum is 262144");
                            }
                            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
                            
                            // replace
                            logger = new ConLogger();
                            // The logger is given the row's UserNb and PhotoDate, and
                            // checkBeforeUpdate is called before the UPDATE. checkAfterUpdate(con)
                            // follows after it, so the pair must bracket the statement.
                            logger.setQuery("SELECT UserNb, PhotoDate FROM Users WHERE UserNb=" + userNb + " ORDER BY UserNb", "Users");
                            logger.checkBeforeUpdate();
                            
                            
                            PreparedStatement pstmt = con.prepareStatement("UPDATE Users SET PhotoFile=?, PhotoDate=? WHERE UserNb=" + userNb);
                            // The length passed is the exact size of the encoded JPEG held in os.
                            pstmt.setBinaryStream(1, is, os.size());
                            pstmt.setTimestamp(2, new Timestamp(lastModified));

                            pstmt.executeUpdate();
                            pstmt.close();
                            os.close();
                            is.close();
                            
                            logger.checkAfterUpdate(con);
                            // Only uploads notify Server6000, passing the user number and name;
                            // deletions below do not.
                            Server6000.sendUser(con, userNb, Server6000.DTS_USER_NAME, user.getName());
                        }
                    } else if (item.isFormField() && item.getFieldName().startsWith("delete")) {
                        // "delete7" gives 7. Unlike uploads, there is no check that the number is
                        // positive here.
                        userNb = Integer.parseInt(item.getFieldName().substring("delete".length()));

                        RsUser user = new RsUser(con, loggedUser.getCurEntityId(), userNb, null);

                        if (user.isExternal()) {
                            response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }

                        logger = new ConLogger();
                        logger.setQuery("SELECT UserNb, PhotoDate FROM Users WHERE UserNb=" + userNb + " ORDER BY UserNb", "Users");
                        logger.checkBeforeUpdate();

                        // With both columns NULL, a later GET sends an empty body and
                        // getLastModified returns -1.
                        PreparedStatement pstmt = con.prepareStatement("UPDATE Users SET PhotoFile=NULL, PhotoDate=NULL WHERE UserNb=" + userNb);
                        pstmt.executeUpdate();
                        pstmt.close();
                        
                        logger.checkAfterUpdate(con);
                    }
                }
                // user added => notify original page
                response.setContentType("text/html");
		PrintWriter out = response.getWriter();
                out.print("<html>");
		out.print("<head><script type='text/javascript'>");
		out.print("opener.location.reload();");
		out.print("window.close();");
		out.print("</script></head>");
		out.print("<body>");
		out.print("</body>");
		out.print("</html>");
		out.close();                
            } else {
                // get user param           
                userNb = Parse.getInt(request.getParameter("UserNb"));

                if (userNb > 0) {
                    Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                    ResultSet rs = stmt.executeQuery("SELECT PhotoFile FROM Users WHERE UserNb=" + userNb);
                    OutputStream out = response.getOutputStream();
                    // A missing row and a row with a NULL photo both give image/jpg with an empty
                    // body.
                    if (rs.next()) {
                        response.setContentType("image/jpg");
                        byte[] photo = rs.getBytes(1);
                        if (photo != null) {
                            response.setContentLength(photo.length);
                            out.write(photo);
                        }
                    } else {
                        
                        response.setContentType("image/jpg");
                    }
                    // The status is 200 in every case, including when no bytes were written.
                    response.setStatus(HttpServletResponse.SC_OK);
                    out.close();
                    rs.close();
                    stmt.close();
                }
            }
        } catch (Exception e) {
            // The exception is handed to error.jsp under the standard JSP exception attribute. If
            // forwarding fails, for example because the response is already committed, it is only
            // logged.
            try {
                request.setAttribute("javax.servlet.jsp.jspException", e);
                RequestDispatcher rd = request.getRequestDispatcher("/error.jsp");
                rd.forward(request, response);
            } catch (Exception efw) {
                Logger.getLogger(LOG.STANDARD).error(e);
            }
        } catch (Throwable t) {
            // Reached only by non-Exception throwables, such as Errors, which are answered with
            // 500 and their message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
        } finally {            
            if (con != null) {
                con.release();
            }
            if (logger != null) {
                logger.release();
            }
        }
    }

    /**
     * HttpServlet calls this for GET before processRequest and compares the result with
     * If-Modified-Since; -1 means unknown, so the body is always sent. It uses its own connection
     * name, because no session user is looked up here.
     */
    public long getLastModified (HttpServletRequest request) {
        int userNb = Parse.getInt(request.getParameter("UserNb"));
        if (userNb == 0) {
            return -1L;
        }
        
        Connection con = null;

        try {
            con = G.getDB6000().getConnection("w/GetPhoto");        
            Statement stmt = con.createStatementReadOnly();

            ResultSet rs = stmt.executeQuery("SELECT PhotoDate FROM Users WHERE UserNb=" + userNb);
            // Stays -1 when there is no row or when PhotoDate is NULL.
            long lastModified = -1;
            if (rs.next()) {
                java.sql.Timestamp time = rs.getTimestamp(1);
                if (time != null) {
                    lastModified = time.getTime();
                }
            }
            rs.close();
            stmt.close();
            return lastModified;
        } catch (Exception e) {
        } finally {
            if (con != null) {
                con.release();
            }
        }
        return -1L;
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo () {
        return "Short description";
    }// </editor-fold>
}
