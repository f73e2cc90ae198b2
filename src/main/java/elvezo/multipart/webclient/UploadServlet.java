/*
 * Echoes the file sent in the multipart part named "upload" back as the response body.
 * MultipartRequest parses the whole request body in its constructor, so every lookup below reads
 * already parsed data. The response uses the part's own content type, a sandbox policy, and an
 * attachment header when the client's Accept header does not list that type.
 */
package elvezo.multipart.webclient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import elvezo.servlet.http.MultipartRequest;

public class UploadServlet extends HttpServlet 
{

  protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException 
  {
    log("Working on request");
    MultipartRequest mreq = new MultipartRequest(req);
    
    // A part with zero bytes is never stored during parsing, so an empty upload also ends here.
    if(mreq.isContentParameter("upload") == false || mreq.getParameterContent("upload") == null)
    {
      throw new ServletException("No content found.");
    }
    else
    {
      log("Content-Length:" + mreq.getContentLength() + " (maybe -1 if it holds binary content)");
      String contentType = mreq.getParameterContentType("upload");
      // A part that gives no type is sent as generic binary data.
      if(contentType == null || contentType.equals("")) contentType = "application/octet-stream";
      res.setContentType(contentType);
      res.setHeader("Content-Security-Policy", "sandbox");  // run no script of the upload in this origin
      log("Content-Type for response is " + contentType);
      if(req.getHeader("Accept") == null || req.getHeader("Accept").indexOf(contentType)<0)      // send attached if necessary
      {
        res.setHeader("Content-Disposition", "attachment; filename="+ mreq.getParameterContentFileName("upload"));
        log("Setting file attachment header");
      }
      ServletOutputStream out = res.getOutputStream();
      byte[] content = mreq.getParameterContent("upload");
      if (content == null) throw new ServletException("Couldn't retrieve content.");
      log("Found content, size is (bytes) " + content.length);
      out.write(content);
      out.flush();
      out.close();
    }
  }
  
  public String getServletInfo() 
  {
    return "Short description";
  }
}
