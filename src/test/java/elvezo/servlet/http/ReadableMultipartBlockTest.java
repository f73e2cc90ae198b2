/*
 * Checks that ReadableMultipartBlock rejects malformed headers with IOException. It also checks
 * that text and file blocks each refuse the other kind's accessor with IllegalAccessException.
 */
package elvezo.servlet.http;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class ReadableMultipartBlockTest
{

  @Test
  public void refusesMalformedBlocksAndWrongAccess() throws IOException
  {
    // The header line lacks its colon and semicolon, so it cannot be parsed.
    assertThrows(IOException.class,
      () -> new ReadableMultipartBlock("--XyZ\r\nContent-Disposition form-data name=\"a\"\r\n\r\n1\r\n".getBytes()));
    // A file block whose type header reads Type: instead of Content-Type: is refused.
    assertThrows(IOException.class, () -> new ReadableMultipartBlock(
      "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f\"\r\nType: text/plain\r\n\r\nx\r\n".getBytes()));
    ReadableMultipartBlock text = new ReadableMultipartBlock(MultipartRequestTest.part("name=\"a\"", null, "1").getBytes());
    ReadableMultipartBlock file = new ReadableMultipartBlock(
      MultipartRequestTest.part("name=\"f\"; filename=\"f.txt\"", "text/plain", "x").getBytes());
    assertThrows(IllegalAccessException.class, () -> text.getContentData());
    assertThrows(IllegalAccessException.class, () -> file.getParameterValue());
  }

}
