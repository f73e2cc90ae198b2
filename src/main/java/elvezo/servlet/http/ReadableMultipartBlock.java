package elvezo.servlet.http;

import java.io.IOException;

/**
 * Objects of this class represent a data block as defined in HTTP in the
 * context of multipart/x-mixed-replace (mime) and as used in HTML with the
 * enctype multipart/form-data. This object class does all the parsing of data
 * and allows content access to the single parameter values and its uploaded
 * content (as byte array). In essence the data block contains information about
 * a parameter (i.e. the parameter's name) as well as further information
 * about the data contained in the block plus either parameter value (if simple
 * parameter, i.e. String) or content.
 * <p>
 * Representing mime data blocks as objects allows access to
 * the data without worrying about the all the gritty stuff of parsing boundaries,
 * which lengths etc.
 * 
 * Multipart data are parsed into parameters with String values or content in
 * its raw data as byte arrays. There is no guarantee about encoding etc. 
 * 
 * Two design decisions are worth the notice because they restrict some
 * functionality by intent: (1) A block holding a Content-Type header is always
 * treated as uploaded content, its data is only available as byte array.
 * (2) Each field contains only one parameter!
 * 
 *
 * @see MultipartRequest
 * @see WritableMultipartBlock
 */
public class ReadableMultipartBlock
{

  private byte[] rawData = null;
  private String compoundString = null;

  private String boundary = null;
  private String contentType = null;
  private String contentDisposition = null;
  private String name = null;
  private String value = null;
  private String fileName = null;
  private byte[] fileContent = null;
  
  private int index = 0;
  
  /**
   * Creates a new instance of ReadableMultipartBlock from the raw data
   * <B>part</B> of the MultipartRequest request.
   * 
   * @param data 
   *        the raw data available for this block
   *        
   * @throws java.io.IOException
   *         if the supplied raw data array is malformed.
   */
  public ReadableMultipartBlock(byte[] data) throws IOException
  {
    super();
    this.rawData = data;
    // Decoding runs first, so a malformed header throws IOException before the string form is
    // built.
    decodeRawData();
    // Uses the platform default charset; binary uploads are not reproduced faithfully in this
    // String.
    this.compoundString = new String(data);
  }
  
  /**
   * Returns false if the block contains a parameter value, otherwise true. A data block
   * can always have a name and a parameter value. However, if the block holds
   * uploaded data, i.e. it has binary content, additionally the content has a
   * MIME type, i.e. it is NOT a cookie or usual parameter but a parameter
   * holding binary data.
   * 
   * @see getContentType()
   * 
   * @return true if the block does hold content and false else.
   */
  public boolean isUploadedContent()
  {
    // A block counts as an upload exactly when its third line (the one after Content-Disposition)
    // was non-empty and parsed as a Content-Type header.
    return contentType != null;
  }

  /**
   * Returns true if the data block does not contain uploaded content, i.e.
   * it holds a usual parameter value. Otherwise, if the package contains
   * binary data which has to be handled differently than usual parameter
   * data, this method returns false.
   * 
   * @return true if the block holds a normal parameter and false else.
   */
  public boolean isNormalParameter()
  {
    return contentType == null;
  }

  /**
   * Returns the parameter's name stored in this multipart block. In all possible
   * cases every block should contain exactly one parameter's name.
   * 
   * @return the name of the parameter also present in the block, never null
   */
  public String getParameterName()
  {
    return name;
  }

  /**
   * Returns the parameter value of the block as a String. If this
   * block holds uploaded content, an IllegalAccessException will be thrown.
   * Rather, if this mime block is uploaded content, getContentData() should be
   * used.
   * 
   * @return the value of the block as String
   * 
   * @throws java.lang.IllegalAccessException
   *         if the multipart block holds uploaded content rather than a parameter
   */
  public String getParameterValue() throws IllegalAccessException
  {
    if(isUploadedContent()) throw new IllegalAccessException("Multipart block holds uploaded content!");
    return value;
  }
  
  /**
   * Returns the Content-Type information of the multipart file stream as a
   * string. If this multipart data is NOT a file stream, i.e. it holds
   * a normal param, a IllegalAccessException will be thrown. Thus,
   * before accessing the getContent...() methods, it should be checked
   * with isUploadedContent() whether the object holds uploaded
   * content which was assigned to a Content-Type.
   * 
   * @return The Content-Type information for the uploaded file
   * 
   * @throws java.lang.IllegalAccessException
   *         if the multipart block does not hold uploaded content
   */
  public String getContentType() throws IllegalAccessException
  {
    if(isNormalParameter()) throw new IllegalAccessException("Multipart block does not hold any uploaded content!");
    return contentType;
  }


  /**
   * Returns the Content (i.e. file) name of the multipart file stream as a
   * string. If an empty filename was supplied in the content disposition header,
   * this method will return <b>null</b>. If this multipart data is NOT a file
   * stream, i.e. it holds a normal param, a IllegalAccessException will be
   * thrown. Thus, before accessing the getContent...() methods, it should be
   * checked with isUploadedContent() whether the object holds uploaded
   * content which was assigned to a Content-Type.
   * 
   * @return The Content (i.e. file) name of the uploaded file
   * 
   * @throws java.lang.IllegalAccessException
   *         if the multipart block does not hold uploaded content
   */
  public String getContentName() throws IllegalAccessException
  {
    if(isNormalParameter()) throw new IllegalAccessException("Multipart block does not hold any uploaded content!");
    return fileName;
  }

  /**
   * Returns the Content of the multipart file stream as a array of bytes. If
   * this multipart data is NOT a file stream, i.e. it holds a normal param,
   * a IllegalAccessException will be thrown. Thus, before accessing the
   * getContent...() methods, it should be checked with isUploadedContent()
   * whether the object holds uploaded content which was assigned to a
   * Content-Type.
   * 
   * @return The raw data of the uploaded file as a byte array
   * 
   * @throws java.lang.IllegalAccessException
   *         if the multipart block does not hold uploaded content
   */
  public byte[] getContentData() throws IllegalAccessException
  {
    if(isNormalParameter()) throw new IllegalAccessException("Multipart block does not hold any uploaded content!");
    return fileContent;
  }
  
  /**
   * Returns the whole multipart block including boundary, content type,
   * and data information as a String. This might be useful when creating
   * new instances of multipart blocks.
   * 
   * @return The full multipart block
   */
  public String getBlockAsString()
  {
    return compoundString;
  }
  
  /**
   * Returns the raw data of the multipart block. This multipart block
   * might contain binary data blocks contained in the original stream
   * or parameter values as Strings and any Strings as written in the
   * original stream.
   * 
   * @return The raw data block.
   */
  public byte[] getRawData()
  {
    return this.rawData;
  }
  

  /* ***************************************************************************
   * Private methods and classes
   */
  
    /**
    * Method for reading the raw data in this object and splitting it into
    * the according attributes. This is called by the constructor and the
    * raw data is splitted and rearranged into the relevant
    * fields of this object.
    * This method is also responsible to find out whether we
    * are dealing with uploaded content or normal parameters, it assigns the
    * contentType field accordingly.
    * 
    */
  private void decodeRawData() throws IOException
  {
    String line;
    StringBuffer res;
    boolean isFileData = false;
    
    index = 0;
    // The first line is the delimiter, with its CRLF removed.
    this.boundary = readLineAsString();
    line = readLineAsString();
    // The Content-Disposition header must be the second line; disposition, name and filename are
    // all parsed from it.
    contentDisposition = extractContentDisposition(line);
    this.name = extractName(line);
    this.fileName = extractFileName(line);
    line = readLineAsString();
    // A non-empty third line means a Content-Type header, and so an upload. An empty line means a
    // plain field whose value starts on the next line.
    isFileData = (line!=null&&line.length()>0);
    if(isFileData) this.contentType = extractContentType(line);

    line = readLineAsString();
    if(isFileData)
    {
      // An upload has exactly one header after Content-Disposition, followed by the blank line.
      if(line!=null&&line.length()>0) throw new IOException("Malformed multipart information unit!");
    }
    else
    {
      // Value lines are rejoined with CRLF, so a multi-line value keeps its line breaks. Example:
      // lines "a" and "b" give "a\r\nb".
      res = new StringBuffer(rawData.length);
      String sep = "\r\n";
      boolean first = true;
      do
      {
        if(first==false) res.append(sep);
        res.append(line);
        first = false;
      }
      while((line = readLineAsString())!=null);
      // An empty value stays null, and the request then skips the field.
      if(res.length() >0)
      {
        this.value = res.toString();
      }
    }
    
    // for uploaded content the remaining bytes of the block are the file data
    if(isFileData)
    {
      // Everything after the blank line is the file, minus the CRLF that precedes the next
      // delimiter.
      fileContent = readRestAsByteArray();
    } 
  }

  private String readLineAsString()
  {
    byte[] b = readLineAsByteArray();
    if(b == null) return null;
    return new String(b, 0, b.length);
  }
  
  private byte[] readLineAsByteArray()
  {
    // null marks the end of the block for the callers.
    if(index >= rawData.length) return null;
    
    byte cr = 13;
    byte lf = 10;
    
    int start = index;
    while(index < rawData.length && (rawData[index] != lf || (index < 1 || (rawData[index-1] != cr)))) index++;
   
    // Example: "ab\r\n" from start 0 stops with index 3 on the LF, so the length is 3 - 0 - 1 = 2,
    // giving "ab".
    byte[] result = new byte[index - start - 1];  //-1 to cut off /n (/r is dropped as well)
    System.arraycopy(rawData, start, result, 0, result.length);

    // Moves past the LF to the start of the next line.
    index++;
    return result;
  }
  
  private byte[] readRestAsByteArray()
  {
    // cut off the last two bytes if they contain /r/n
    int lastpos = rawData.length;
    byte[] result = null;
    // Example: remaining bytes "DATA\r\n" give "DATA"; without a final CRLF all remaining bytes
    // are kept.
    if(lastpos-index>=2 && rawData[lastpos-1]==10 && rawData[lastpos-2]==13) 
          result = new byte[lastpos-index-2];
    else  result = new byte[lastpos-index];
    
    System.arraycopy(rawData, index, result, 0, result.length);
    return result;
  }




  /* ***************************************************************************
   * Private static methods
   */

  private static String extractContentDisposition(String s)
    throws IOException
  {
    // The header name is matched case-insensitively. The value lies between the first space and
    // the first semicolon, e.g. "form-data" from: Content-Disposition: form-data; name="f"
    if(!s.toLowerCase().startsWith("content-disposition:")) throw new IOException("Malformed multipart information unit!");
    int pos1 = s.indexOf(" ");
    int pos2 = s.indexOf(";");
    if(pos1 == -1 || pos2 == -1) throw new IOException("Malformed multipart information unit!");
    return s.substring(pos1+1, pos2);
  }

  private static String extractName(String s)
    throws IOException
  {
    String stag = "; ";
    String rtag = "name=\"";
    int pos1 = -1;
    
    // name must be the first parameter after "; ". Example: form-data; name="f"; filename="a.txt"
    // gives "f". Without a following parameter, the last character (the closing quote) is cut off
    // instead.
    pos1 = s.indexOf(stag);
    if(pos1==-1) throw new IOException("Malformed multipart information unit!");

    String oneLeft = s.substring(pos1+stag.length(), s.length());
    if(!oneLeft.toLowerCase().startsWith(rtag)) throw new IOException("Malformed multipart information unit!");
    
    int nPos = oneLeft.indexOf("\";");
    if(nPos == -1) nPos = oneLeft.length()-1;
    
    return oneLeft.substring(rtag.length(), nPos);
  }
  
  private static String extractFileName(String s)
    throws IOException
  {
    String stag = "; ";
    String rtag = "name=\"";
    String dtag = "\"; ";
    int pos2 = -1, pos1 = -1;
    
    pos1 = s.indexOf(stag);
    if(pos1==-1) throw new IOException("Malformed multipart information unit!");

    String oneLeft = s.substring(pos1+stag.length(), s.length());
    if(!oneLeft.toLowerCase().startsWith(rtag)) throw new IOException("Malformed multipart information unit!");
    
    // filename is expected directly after the name, separated by a quote, a semicolon and a space.
    // Without that separator the block has no file name.
    pos2 = oneLeft.indexOf(dtag);
    if(pos2 == -1) return null;
    
    String nextLeft = oneLeft.substring(pos2+dtag.length());

    pos1 = "filename=\"".length();
      
    // Skips the filename=" prefix and drops the final quote, e.g. filename="a.txt" gives "a.txt".
    String name = nextLeft.substring(pos1, nextLeft.length()-1);
    // A file field left blank sends filename="" and so yields null.
    if(name.equals("")) return null;
    
    return name;
  }

  
  private static String extractContentType(String s)
    throws IOException
  {
    String rtag = "content-type: ";
    
    // Only "content-type: " with exactly one space is accepted, compared case-insensitively. The
    // rest of the line is the type.
    if(!s.toLowerCase().startsWith(rtag)) throw new IOException("Malformed content type in multipart information unit!");

    return s.substring(rtag.length(), s.length());
  }

}
