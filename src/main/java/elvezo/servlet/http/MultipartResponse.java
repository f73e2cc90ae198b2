package elvezo.servlet.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * The class to be used to output multipart/x-mixed-replace (mime) data from a
 * <Tt>HttpServlet</TT>.
 * <p>
 * This kind of data is represented in a <CODE>MultipartResponse</CODE> via a HTTP
 * response content type which is also known as 'server push'. The content
 * provided by the server can be divided several pages which are decorated by
 * mime boundaries. That property makes it possible to download and display several
 * pages in an endless loop via a single HTTP request. Once the <CODE>ServletResponse</CODE>
 * is finished, an according closing boundary is written to the output stream.
 * That way clients will realize that all data has already been served when all
 * bytes have been received.
 * <p>
 * The use of this class is very easy. Once a new <CODE>MultipartResponse</CODE>
 * object is instantiated with the <CODE>HttpServletResponse</CODE> object the
 * method <CODE>sendNewResponsePart(String, String)</CODE> allows to write new
 * pages to the content. In a typical use scenario it may look like this:
 *
 * <DIV align='center'>
 * ...<BR>
 * MultipartResponse mime = <B>new</B> MultipartResponse(resp);<BR>
 * <B>while</B> (x < 100) {<BR>
 * &nbsp; mime.sendNewResponsePart("text/html", "Hello World " + x);<BR>
 * &nbsp; x++;<BR>
 * }<BR>
 * mime.finish();<BR>
 * ... 
 * </DIV>
 *
 */
public class MultipartResponse 
{

  private HttpServletResponse response;
  private ServletOutputStream outStream;
  /**
   * Fixed delimiter. Part contents must not contain a line starting with "--Stop", since clients
   * split the stream there.
   */
  private final String boundary = "Stop";
  

  /**
   * Creates a new <CODE>MultipartResponse</CODE> object to deal with mixed replace MIME data.
   *
   * @param resp
   *        The <CODE>HttpServletResponse</CODE> that will be decorated with multipart/x-mixed-replace data
   * @throws java.io.IOException if something went wrong
   */
  public MultipartResponse(HttpServletResponse resp)
    throws IOException 
  {
    super();
    response = resp;
    // The header carries the bare boundary; WritableMultipartBlock and finish add the leading
    // "--".
    response.setContentType("multipart/x-mixed-replace;boundary=" + boundary);
    // Taking the output stream here means getWriter can no longer be used on this response under
    // the servlet API.
    outStream = response.getOutputStream();
  }
  
  
  /** 
   * Writes a new block data into the servlet response. A multipart
   * response may contain several blocks with the same or different Content-Type.
   * This way a whole set of HTML pages (in one QUERY_STRING) or several
   * images may be downloaded at once. So this methods closes a previously
   * opened block (if exists) and adds a new one with the given Content-Type
   * and content. This allows a endless video stream by just closing and
   * opening blocks in an endless loop.
   * 
   * @param mimeType
   *        String object containing the parsed Content-Type information
   * @param message
   *        String object to be inserted into the new Servlet response stream
   * 
   * @throws java.io.IOException
   *         if something goes wrong on the Servlet output stream
   */
  public void sendNewResponsePart(String mimeType, String message) throws IOException
  {
    // Each part is encoded as "--Stop", a Content-type header, a blank line, the message and a
    // trailing CRLF.
    WritableMultipartBlock wmb = new WritableMultipartBlock(boundary, mimeType, message);

    outStream.write(wmb.getRawData());
    // Flushing after every part sends it to the client at once, which is what lets the client
    // replace the previous part.
    outStream.flush();
  }


  /**
   * Writes a new block data into the servlet response. A multipart
   * response may contain several blocks with the same or different Content-Type.
   * This way a whole set of HTML pages (in one QUERY_STRING) or several
   * images may be downloaded at once. So this methods closes a previously
   * opened block (if exists) and adds a new one with the given Content-Type
   * and content. This allows a endless video stream by just closing and
   * opening blocks in an endless loop.
   * 
   * @param mimeType
   *        String object containing the parsed Content-Type information
   * @param message
   *        byte array to be inserted into the new Servlet response stream
   * 
   * @throws java.io.IOException
   *         if something goes wrong on the Servlet output stream
   */
  public void sendNewResponsePart(String mimeType, byte[] message) throws IOException
  {
    WritableMultipartBlock wmb = new WritableMultipartBlock(boundary, mimeType, message);
    
    outStream.write(wmb.getRawData());
    outStream.flush();
  }
  
  /**
   * Finishes this multipart session gracefully by ending the data with an
   * multipart boundary. It is important to close all blocks so browsers
   * show the files properly. After finishing the servlet file stream is
   * closed and cannot be reopened again.
   * 
   * @throws java.io.IOException
   *         if the servlet file stream is not available.
   */
  public void finish() throws IOException 
  {
    // Writes the closing delimiter "--Stop--". The stream is closed afterwards, so no part may be
    // sent after finish.
    outStream.print("--");
    outStream.print(boundary);
    outStream.print("--\r\n");
    outStream.flush();
    outStream.close();
  }

}
