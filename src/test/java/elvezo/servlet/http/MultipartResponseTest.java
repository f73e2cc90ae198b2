/*
 * Checks that MultipartResponse sets a multipart/x-mixed-replace type with the boundary Stop. Each
 * part must be written as a boundary line, a Content-type header, a blank line, the data and CR
 * LF, and the response must end with the closing boundary. fakeResponse collects the written bytes
 * for this test and the servlet tests.
 */
package elvezo.servlet.http;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class MultipartResponseTest
{

  /**
   * Returns a fake response whose output stream writes into the given bytes.
   */
  public static HttpServletResponse fakeResponse(ByteArrayOutputStream bytes) throws IOException
  {
    HttpServletResponse res = mock(HttpServletResponse.class);
    when(res.getOutputStream()).thenReturn(new ServletOutputStream()
    {
      public void write(int b)
      {
        bytes.write(b);
      }
    });
    return res;
  }

  @Test
  public void writesPartsAndClosingBoundary() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    HttpServletResponse res = fakeResponse(bytes);
    MultipartResponse mime = new MultipartResponse(res);
    mime.sendNewResponsePart("text/html", "<b>1</b>");
    // Binary bytes, CR and LF included, are written unchanged, so the expected string shows them
    // raw.
    mime.sendNewResponsePart("application/octet-stream", new byte[] { 0, 13, 10, 2 });
    mime.finish();

    verify(res).setContentType("multipart/x-mixed-replace;boundary=Stop");
    assertEquals("--Stop\r\nContent-type: text/html\r\n\r\n<b>1</b>\r\n"
      + "--Stop\r\nContent-type: application/octet-stream\r\n\r\n\0\r\n\2\r\n--Stop--\r\n",
      bytes.toString("ISO-8859-1"));
  }

}
