/*
 * Checks that WritableMultipartBlock encodes a block as --boundary, a Content-type header, a blank
 * line, the content and CR LF, and that each setter encodes the raw data again.
 */
package elvezo.servlet.http;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class WritableMultipartBlockTest
{

  @Test
  public void settersEncodeTheBlockAgain() throws IOException
  {
    WritableMultipartBlock wmb = new WritableMultipartBlock("A", "text/plain", "x");
    wmb.setBoundary("B");
    assertEquals("--B\r\nContent-type: text/plain\r\n\r\nx\r\n", new String(wmb.getRawData()));
    wmb.setContentType("image/gif");
    assertEquals("--B\r\nContent-type: image/gif\r\n\r\nx\r\n", new String(wmb.getRawData()));
    wmb.setContent(new byte[] { 0, 13, 10 });
    // The content bytes 0, 13 and 10 appear raw before the closing CR LF, and ISO-8859-1 keeps the
    // NUL as one char.
    assertEquals("--B\r\nContent-type: image/gif\r\n\r\n\0\r\n\r\n", new String(wmb.getRawData(), "ISO-8859-1"));
  }

  @Test
  public void emptyBlockEncodes() throws IOException
  {
    WritableMultipartBlock wmb = new WritableMultipartBlock("A", "text/plain");
    wmb.setBoundary("C");
    // With no content, the body between the blank line and the final CR LF is empty, and the
    // expected header type is text/html.
    assertEquals("--C\r\nContent-type: text/html\r\n\r\n\r\n", wmb.getBlockAsString());
  }

}
