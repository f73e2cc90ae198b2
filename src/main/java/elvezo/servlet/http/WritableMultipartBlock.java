package elvezo.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Objects of this class represent a data block as defined in HTTP in the
 * context of multipart/x-mixed-replace (mime). Mime data blocks are used for
 * mixing several parts of data into one HTTP data block.
 * <p>
 * Representing mime data blocks as objects allows access and modification to
 * the data without worrying about the all the gritty stuff of encoding boundaries,
 * which lengths etc.
 *
 * @see MultipartResponse
 */
public class WritableMultipartBlock
{

  /**
   * Stays null until encode runs. The two-argument constructors do not encode, so getRawData
   * returns null for them until a setter is called.
   */
  private byte[] rawData;

  private String compoundString;

  private String boundary;

  /**
   * This default applies only to the constructors that do not set a type.
   */
  private String contentType = "text/html";

  private byte[] contentData = new byte[0];

  /**
   * Constructs a new mime block from the boundary, the content type and the
   * content given as a String. The block is encoded immediately; the String
   * is converted to bytes using the platform's default encoding.
   * 
   * @param boundary
   *        the boundary to be used when encoding this data block - the
   *        separating line of the block will be "--" + boundary
   * @param contentType
   *        the MIME Content-Type information, e.g. "text/html"
   * @param content
   *        a String containing the data to be contained in this multipart
   *        block.
   * 
   */
  public WritableMultipartBlock(String boundary, String contentType, String content)
  {
    super();

    this.boundary = boundary;
    this.contentType = contentType;
    // Converted with the platform default charset, so the encoded bytes depend on the JVM's
    // default encoding.
    this.contentData = content.getBytes();
    this.encode();
  }

  /**
   * Constructs a new mime block from the boundary, the content type and the
   * content given as a byte array. The block is encoded immediately.
   * 
   * @param boundary
   *        the boundary to be used when encoding this data block - the
   *        separating line of the block will be "--" + boundary
   * @param contentType
   *        the MIME Content-Type information, e.g. "text/html"
   * @param content
   *        a byte array containing the data to be contained in this multipart
   *        block. Be sure to care about the character encoding if you have
   *        e.g. Unicode.
   * 
   */
  public WritableMultipartBlock(String boundary, String contentType, byte[] content)
  {
    super();

    this.boundary = boundary;
    this.contentType = contentType;
    // The array is kept, not copied. rawData is encoded from it now, so later changes to the array
    // do not reach rawData until the next encode.
    this.contentData = content;
    this.encode();
  }

  /**
   * Creates an empty multipart block; the arguments are not used.
   */
  public WritableMultipartBlock(String boundary, String contentType)
  { }

  /**
   * Creates an empty multipart block; the arguments are not used.
   */
  public WritableMultipartBlock(String boundary, byte[] content)
  { }

  /**
   * Sets a new boundary for this data block.
   * 
   * @param boundary
   *        the new boundary to use.
   */
  public void setBoundary(String boundary)
  {
    this.boundary = boundary;
    // Every setter re-encodes, so rawData and compoundString follow the current fields.
    this.encode();
  }

  /**
   * Returns the current boundary used for this data block.
   * 
   * @return a String representing the boundary type of this block.
   */
  public String getBoundary()
  {
    return this.boundary;
  }

  /**
   * Sets the type of the data provided in this mime mixed replace block. The
   * data is provided as mime type like e.g. "text/html" or "image/jpg"
   *
   * @param contentType
   *        the mime type to be set
   */
  public void setContentType(String contentType)
  {
    this.contentType = contentType;
    this.encode();
  }

  /**
   * Gets the mime type information of this mixed replace block and returns it
   * as a String.
   * 
   * @return The mime-type in which the contents are specified as a String
   */
  public String getContentType()
  {
    return this.contentType;
  }

  /**
   * Sets the contents of this mime mixed replace block to the specified
   * byte array.
   *
   * @param content
   *        the contents to be put into the data of this multipart/x-mixed-replace
   */
  public void setContent(byte[] content)
    throws IOException
  {
    // A null array makes encode throw NullPointerException on its length.
    this.contentData = content;
    this.encode();
  }

  /**
   * Sets the contents of this mime mixed replace block to the specified string.
   * The string is transformed to its byte equivalent using the platform's
   * default encoding (see java.lang.String.getBytes() for further details).
   *
   * @param content
   *        the contents to be put into the data of this multipart/x-mixed-replace
   */
  public void setContent(String content)
    throws IOException
  {
    this.contentData = content.getBytes();
    this.encode();
  }

  /**
   * Returns the contents of this MIME block as a String.
   * 
   * @return a String rendering of the contents of this mimeblock
   */
  public String getContentAsString()
  {
    return new String(getContentAsByteArray());
  }

  /**
   * Returns the contents of this MIME block as an byte array.
   * 
   * @return a byte array rendering of the contents of this mimeblock
   */
  public byte[] getContentAsByteArray()
  {
    return this.contentData;
  }

  /**
   * Returns the whole mime mixed replace block (including boundary, content
   * type, and data information) as a String.
   * 
   * @return The full multipart/x-mixed-replace block
   */
  public String getBlockAsString()
  {
    return this.compoundString;
  }

  /**
   * Returns the raw data of the mime mixed replace block.
   * 
   * @return The raw data block.
   */
  public byte[] getRawData()
  {
    return this.rawData;
  }

  /**
   * Encodes this mime block into its raw data: the boundary line, the
   * content type header, an empty line and the content data.
   * Called within the constructors and setters.
   */
  private void encode()
  {
    // The size is only an initial capacity: about 100 bytes for the header plus the content
    // length.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(100 + this.contentData.length);
    // The header text goes through the PrintWriter with the platform default charset.
    PrintWriter p = new PrintWriter(baos, true);
    p.print("--");
    p.print(this.boundary);
    p.print("\r\n");
    p.print("Content-type: ");
    p.print(this.contentType);
    p.print("\r\n");
    p.print("\r\n");
    // The header must be flushed into baos before the raw bytes are written, or the bytes would
    // land ahead of the still-buffered header.
    p.flush();
    // write the content bytes unchanged so binary data is not altered
    baos.write(this.contentData, 0, this.contentData.length);
    // The trailing CRLF separates the data from the next delimiter. Example: boundary "Stop", type
    // "text/plain" and data "hi" give "--Stop\r\nContent-type: text/plain\r\n\r\nhi\r\n".
    p.print("\r\n");
    // Flushes the final CRLF into baos before its bytes are taken.
    p.flush();
    p.close();
    this.rawData = baos.toByteArray();
    // Uses the default charset, so for binary content only getRawData holds the exact bytes.
    this.compoundString = new String(this.rawData);
  }

}
