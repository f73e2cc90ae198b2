/*
 * Drives UploadServlet end to end with the fake requests and responses from the multipart tests,
 * and checks that an uploaded file is echoed back byte for byte. The Accept header decides the
 * path. When it names the file's exact type, the data is served inline under a sandbox policy;
 * otherwise it is sent as an attachment named after the upload. A body with no file content must
 * fail with a ServletException.
 */
package elvezo.multipart.webclient;

import static elvezo.servlet.http.MultipartRequestTest.fakeRequest;
import static elvezo.servlet.http.MultipartRequestTest.TYPE;
import static elvezo.servlet.http.MultipartRequestTest.part;
import static elvezo.servlet.http.MultipartResponseTest.fakeResponse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class UploadServletTest
{

  /**
   * JUnit makes a new instance for each test, so every test starts with empty bytes, but posts
   * within one test keep appending to it.
   */
  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  private HttpServletResponse res;

  private void post(String body, String accept) throws Exception
  {
    // Each post makes a new mock response, so later verify calls only see the latest post.
    res = fakeResponse(bytes);
    // init runs before doPost, as in a container, and the config gives it a mock ServletContext.
    ServletConfig config = mock(ServletConfig.class);
    when(config.getServletContext()).thenReturn(mock(ServletContext.class));
    UploadServlet servlet = new UploadServlet();
    servlet.init(config);
    HttpServletRequest req = fakeRequest(TYPE, body);
    when(req.getHeader("Accept")).thenReturn(accept);
    servlet.doPost(req, res);
  }

  @Test
  public void echoesUploadAsAttachment() throws Exception
  {
    // Accept lists text/html and a wildcard but not image/png, so the file comes back as an
    // attachment. Its CR LF and NUL bytes must survive unchanged.
    post(part("name=\"upload\"; filename=\"a.png\"", "image/png", "\u0089PNG\r\n\0") + "--XyZ--\r\n", "text/html, */*");
    verify(res).setContentType("image/png");
    verify(res).setHeader("Content-Disposition", "attachment; filename=a.png");
    assertEquals("\u0089PNG\r\n\0", bytes.toString("ISO-8859-1"));
    // A missing Accept header also leads to the attachment path.
    post(part("name=\"upload\"; filename=\"a.png\"", "image/png", "x") + "--XyZ--\r\n", null);
    verify(res).setHeader("Content-Disposition", "attachment; filename=a.png");
  }

  @Test
  public void echoesAcceptedTypeInline() throws Exception
  {
    // Accept names text/plain exactly, so the upload is shown inline with no Content-Disposition.
    post(part("name=\"upload\"; filename=\"a.txt\"", "text/plain", "hello") + "--XyZ--\r\n", "text/plain");
    verify(res).setContentType("text/plain");
    verify(res, never()).setHeader(eq("Content-Disposition"), anyString());
    verify(res).setHeader("Content-Security-Policy", "sandbox");
    assertEquals("hello", bytes.toString("ISO-8859-1"));
  }

  @Test
  public void refusesMissingFile()
  {
    // An empty filename with empty data counts as no uploaded file.
    String body = part("name=\"upload\"; filename=\"\"", "application/octet-stream", "") + "--XyZ--\r\n";
    ServletException ex = assertThrows(ServletException.class, () -> post(body, "*/*"));
    assertEquals("No content found.", ex.getMessage());
  }

}
