/*
 * Tests MultipartRequest by parsing hand-built multipart/form-data bodies fed through a mocked
 * HttpServletRequest. The static helpers fakeRequest and part, and the boundary XyZ in TYPE, are
 * shared with the servlet tests, which build their upload bodies the same way. The checks cover
 * repeated fields, values and file data holding CR LF or NUL, empty file fields, an unknown
 * content length, a quoted boundary, and requests that must be refused.
 */
package elvezo.servlet.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class MultipartRequestTest
{

  /**
   * The Content-Type of the fake requests, with the boundary XyZ.
   */
  public static final String TYPE = "multipart/form-data; boundary=XyZ";

  /**
   * Returns a fake request with the given Content-Type whose input stream
   * gives the body, read as ISO-8859-1 so that every char is one byte.
   */
  public static HttpServletRequest fakeRequest(String contentType, String body) throws IOException
  {
    // ISO-8859-1 maps each char up to U+00FF to one byte, so the stated length equals
    // body.length() and binary test data passes through unchanged.
    byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    HttpServletRequest req = mock(HttpServletRequest.class);
    when(req.getContentType()).thenReturn(contentType);
    // Tests that need an unknown length override this stub with -1.
    when(req.getContentLength()).thenReturn(bytes.length);
    when(req.getInputStream()).thenReturn(new ServletInputStream()
    {
      public int read()
      {
        // Returns -1 once the body is used up, which marks the end of the stream.
        return in.read();
      }
    });
    return req;
  }

  /**
   * Returns one form field's block of a body with the boundary XyZ.
   */
  public static String part(String disposition, String type, String value)
  {
    // For example, part with name="a", no type and value 1 gives --XyZ, the disposition line, a
    // blank line, 1 and CR LF. A full body then needs --XyZ-- appended.
    return "--XyZ\r\nContent-Disposition: form-data; " + disposition + "\r\n"
      + (type == null ? "" : "Content-Type: " + type + "\r\n") + "\r\n" + value + "\r\n";
  }

  @Test
  public void readsFieldsAndFiles() throws IOException
  {
    String body = part("name=\"color\"", null, "red") + part("name=\"color\"", null, "blue")
      + part("name=\"note\"", null, "line one\r\nline two")
      + part("name=\"doc\"; filename=\"a.bin\"", "application/x-test", "A\r\nB\0C")
      + part("name=\"none\"; filename=\"\"", "application/octet-stream", "") + "--XyZ--\r\n";
    MultipartRequest mreq = new MultipartRequest(fakeRequest(TYPE, body));

    // The boundary is reported with its two leading dashes, as it appears in the body.
    assertEquals("--XyZ", mreq.getBoundary());
    // Both color blocks are kept in body order, and getParameter gives the first one.
    assertArrayEquals(new String[] { "red", "blue" }, mreq.getParameterValues("color"));
    assertEquals("red", mreq.getParameter("color"));
    // The CR LF inside the value is kept, so only a full boundary line ends a value.
    assertEquals("line one\r\nline two", mreq.getParameter("note"));
    assertTrue(mreq.isNormalParameter("note"));
    assertTrue(mreq.isContentParameter("doc"));
    // A file field has no string value, only content, a type and a file name.
    assertNull(mreq.getParameter("doc"));
    assertArrayEquals("A\r\nB\0C".getBytes(StandardCharsets.ISO_8859_1), mreq.getParameterContent("doc"));
    assertEquals("application/x-test", mreq.getParameterContentType("doc"));
    assertEquals("a.bin", mreq.getParameterContentFileName("doc"));
    // The block with an empty filename and no data is dropped, so it is neither a content
    // parameter nor among the names.
    assertFalse(mreq.isContentParameter("none"));
    Set names = new HashSet(Collections.list(mreq.getParameterNames()));
    assertEquals(new HashSet(Arrays.asList("color", "note", "doc")), names);
    // Raw data holds the whole body, and under ISO-8859-1 the char count equals the byte count.
    assertEquals(body.length(), mreq.getRawData().length);
  }

  @Test
  public void readsUnknownLengthQuotedBoundaryAndUnterminatedEnd() throws IOException
  {
    // The body has no CR LF after the closing delimiter, the boundary is quoted and the length is
    // -1, yet it must still parse.
    String body = part("name=\"a\"", null, "1") + "--XyZ--";
    HttpServletRequest req = fakeRequest("multipart/form-data; boundary=\"XyZ\"", body);
    when(req.getContentLength()).thenReturn(-1);
    assertEquals("1", new MultipartRequest(req).getParameter("a"));
  }

  @Test
  public void refusesBadRequests() throws IOException
  {
    String body = part("name=\"a\"", null, "1") + "--XyZ--\r\n";
    assertThrows(IllegalArgumentException.class,
      () -> new MultipartRequest(fakeRequest("application/x-www-form-urlencoded", "a=1")));
    // A limit of 10 is below the body's length, so reading fails both when the length is declared
    // and when it is -1 and only found while reading.
    assertThrows(IOException.class, () -> new MultipartRequest(fakeRequest(TYPE, body), 10));
    HttpServletRequest unknownLength = fakeRequest(TYPE, body);
    when(unknownLength.getContentLength()).thenReturn(-1);
    assertThrows(IOException.class, () -> new MultipartRequest(unknownLength, 10));
    // A multipart type without a boundary parameter fails with IOException.
    assertThrows(IOException.class, () -> new MultipartRequest(fakeRequest("multipart/form-data", body)));
    // The same name used first as a file field and then as a normal field must be refused.
    String clash = part("name=\"a\"; filename=\"f\"", "text/plain", "x") + part("name=\"a\"", null, "1") + "--XyZ--\r\n";
    assertThrows(RuntimeException.class, () -> new MultipartRequest(fakeRequest(TYPE, clash)));
  }

}
