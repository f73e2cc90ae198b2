package elvezo.servlet.http;

/**
 * Objects of this class hold the uploaded file of one parameter of a
 * multipart/form-data request: the file name and the Content-Type as given
 * in the header of its multipart block, and the binary data of the file.
 *
 * @see MultipartRequest
 * @see ReadableMultipartBlock
 */
public class UploadedContent
{

  /**
   * Stays null when the block named no file; nothing in this class checks for that.
   */
  private String fileName;

  private String contentType;

  /**
   * The array is kept as passed in and getData hands out that same array, so a change made through
   * any reference is seen by every holder.
   */
  private byte[] data;

  /**
   * Creates a new instance of UploadedContent.
   * 
   * @param fileName
   *        the file name of the uploaded file, may be null
   * @param contentType
   *        the MIME Content-Type of the uploaded file
   * @param data
   *        the binary data of the uploaded file
   */
  public UploadedContent(String fileName, String contentType, byte[] data)
  {
    super();
    this.fileName = fileName;
    this.contentType = contentType;
    this.data = data;
  }

  /**
   * Returns the file name of the uploaded file.
   * 
   * @return the file name, or null if none was supplied
   */
  public String getFileName()
  {
    return this.fileName;
  }

  /**
   * Returns the MIME Content-Type of the uploaded file.
   * 
   * @return the Content-Type as a String
   */
  public String getContentType()
  {
    return this.contentType;
  }

  /**
   * Returns the binary data of the uploaded file.
   * 
   * @return the data as a byte array
   */
  public byte[] getData()
  {
    return this.data;
  }

}
