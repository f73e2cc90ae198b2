package elvezo.servlet.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Wrapper for HttpServletRequests increasing their capabilities to handle
 * multipart/form data. To be used whenever you need to have the basic parsing
 * of multipart/form data request done for you. This object wraps an
 * HttpServletRequest object and adds its multipart/form data parsing functions
 * to the capabilities of HttpServletRequest. As usual, additional parsing is
 * done upon retrieving parameters and their data.
 * <P>
 * Using a MultipartRequest (the "wrapper") is rather simple - just replace your
 * usual HttpServletRequest object by this object. So just continue to use the
 * <TT>request</TT> parameter of the <TT>service</TT> method of your servlet
 * and call the handler method of this object instead of the actual servlet's
 * one. Here is an example how to do so:
 * <PRE>
 * protected void service(HttpServletRequest request, HttpServletResponse response)
 *   throws ServletException, java.io.IOException
 * {
 *   if(request.getContentType().toLowerCase().startsWith("multipart/form-data"))
 *   {
 *     this.handleMultipartRequest(new MultipartRequest(request), response);
 *   }
 *   else
 *   {
 *     this.handleNormalRequest(request, response);
 *   }
 * }
 * </PRE>
 * This code is an example for a Servlet class' service method. The decision
 * whether it's a multipart request is made based on the content type of the
 * request. If you are sure to always receive multipart/form-data requests you
 * might want to skip the if-clause. Otherwise, if the request is a multipart
 * request, its parameters and their contents can be retrieved by calling the
 * parameters's names. In the example the method
 * <TT>handleMultipartRequest(MultipartRequest request, HttpServletResponse response)</TT>
 * is called, and inside this method the parameters of multipart/form-data can be
 * extracted as usual, for example:
 * <PRE>
 * ...
 * Object o = null;
 * byte[] blobValue = null;
 * 
 * o = request.getParameter("text_parameter");    // returns a String if available
 * if(o != null) {
 *   p(out, "Text Parameter: '" + o + "'");
 * }
 * 
 * blobValue = request.getParameterContent("blob");  // returns a byte array if available
 * if(blobValue != null) {
 *   p(out, "BLOB: length=" + blobValue.length);
 * }
 * ... 
 * </PRE>
 * 
 * <p>
 * The parsing of the multipart/form data is implicitly triggered when creating
 * the MultipartRequest object via its constructor ( <TT>new MultipartRequest(request)</TT> ).
 * This is necessary in order to recognize how many parameters are sent with
 * this request. In fact the parsing of a whole (!) multipart request is triggered,
 * but implicitly - this functionality is hidden inside the MultipartRequest
 * object for you. In practice this means, that before using the MultipartRequest's
 * functions (e.g. <TT>getParameter(String key)</TT> etc.), you have to wrap the
 * request by creating a new MultipartRequest and using this in place of the
 * HttpServletRequest object. After doing so however any additional
 * specialization of the wrapped HttpServletRequest is no longer available
 * in the MultipartRequest object (which has to be kept in mind). 
 * <p>
 * The multipart/form data request may contain binary data. This is being
 * interpreted as uploaded files and is handled rather specially: Such content
 * parameters do <BLOCKQUOTE>not appear</BLOCKQUOTE>
 * as usual parameters holding a String as their value, although it would be
 * possible to coerce a binary stream into a string but make no sense at all to
 * do so. Such parameters are available when calling their parameter name, but
 * they neither hold a string value nor they can be directly accessed via
 * <TT>getParameter(String key)</TT>. If you want to check whether a parameter
 * holds uploaded content you can do so via
 * <TT>isContentParameter(String key)</TT>. If this is true, you can get the
 * uploaded data as an array of bytes via
 * <TT>getParameterContent(String key)</TT> etc.<br/>
 * Usual parameters, i.e. non content, are very special, too: Multiple values for
 * one parameter are possible, thus the values are stored as a String array.
 * Multiple values for one parameter means they hold the same name (which
 * can occur e.g. when using checkboxes, <KBD>select</KBD> form
 * elements (i.e. dropdown lists or usual lists) etc. Thus the value for a normal
 * parameter is always an array of strings and <TT>getParameterValues(String key)</TT>
 * returns this. Since you might not be aware that another parameter with the same name
 * exists, <TT>getParameter(String key)</TT> will always return only the FIRST
 * value or null if the parameter is no String parameter or if it doesn't exist
 * at all.
 * <p>
 * Now, since getParameter(key) will always return just the first value and
 * getParameterValues(key) will return an array of Strings (i.e. with a length
 * of 1 as well if of course only one value exists) the method
 * <TT>isNormalParameter(String key)</TT> is there to
 * enquire, which kind of parameter you have: normal (with Strings as values)
 * or content (with binary data as value).<br/>
 * Whenever the parameter has Strings as values, you might want to check
 * if for this parameter exist only one value. Since getParameter(key) returns
 * always only the first value (if any exist) it might be advisable to check
 * whether your parameter has more values in total: this you will get by
 * <TT>getParameterValues(String key)</TT> and can access the length of that
 * String[] array.
 * 
 *
 * @see WritableMultipartBlock
 */
public class MultipartRequest implements HttpServletRequest
{
   /**
   * The maximum size in bytes of uploaded files: 16 MB
   */
  private static int MAX_SIZE = 16 * 1024 * 1024; //16 Mb
  
  /**
   * The wrapped request object which receives all method calls.
   */
  private HttpServletRequest request = null;
  
  /**
   * The maximum size in bytes of uploaded files. Locally overrides the static
   * maximum size field.
   */
  private int maxSize = MAX_SIZE;
  
  /**
   * The boundary separator as used in the multipart/form data stream.
   */
  private String boundary = "";

  /**
   * HashMap containing the parameter names (as keys) and their parsed (!) parameter
   * values (always Strings and always a String[]). This contains ONLY 
   * non content data.
   */
  private HashMap params = new HashMap (5);
  
  /**
   * Hashtable containing the parameter names (as keys) and their uploaded
   * information as instances of UploadedContent (including filename and -type as
   * well as the actual binary data of the uploaded file. This contains ONLY
   * content data (i.e. with Content-Type streams in the multipart/form data).
   */
  private Hashtable files = new Hashtable (5);
  
  /**
   * The raw data received from the request.
   */
  private byte[] data;
  
  /**
   * Creates a new instance of MultipartRequest.
   * 
   * @param request 
   *        the original HttpServletRequest instance
   *        
   * @throws java.io.IOException
   *         if an error occurs
   */
  public MultipartRequest(HttpServletRequest request) throws IOException
  {
    // Uses the class-wide limit of 16 * 1024 * 1024 = 16,777,216 bytes.
    this(request, MAX_SIZE);
  }
  
  /**
   * Creates a new instance of MultipartRequest.
   * 
   * @param request 
   *        the original HttpServletRequest instance
   * @param maxSize 
   *        the maximum size of multipart data this request is allowed to have
   *        
   * @throws java.io.IOException
   *         if an error occurs
   */
  public MultipartRequest(HttpServletRequest request, int maxSize) throws IOException
  {
    super();
    this.request = request;
    this.maxSize = maxSize;
        
    // The content type is compared by prefix and case-insensitively, so parameters such as the
    // boundary may follow it. A missing header is rejected as well.
    if(request.getContentType()==null || request.getContentType().toLowerCase().startsWith("multipart/form-data")==false)
    {
      throw new IllegalArgumentException("Not a multipart request! Found Content Type " + request.getContentType()); 
    }
    // Early rejection based on the declared length. A length of -1 (unknown) passes here and is
    // checked again while the body is read.
    if( request.getContentLength() > this.maxSize )
      throw new IOException("Detected Denial of Service Attack: Content length exceeds maximum allowed size!");

    // The stored boundary already carries the leading "--", so it can be compared directly with
    // delimiter lines in the body.
    boundary = extractBoundary(request.getContentType());
    if(boundary == null || boundary.equals("")) 
      throw new IOException("No valid boundary supplied in the request!");
    // begin processing
    new MultipartInputStreamHandler();
  }
  
  /**
   * Returns the boundary used for the multipart blocks. 
   * 
   * @return a String
   */
  public String getBoundary()
  {
    // Includes the leading "--" added by extractBoundary.
    return this.boundary;
  }
  
  /**
   * Returns the value of a request parameter as a String, or null if the parameter
   * does not exist. Request parameters are extra information sent with the
   * request if this is a usual HTTP/1.0 request coming from a browser (i.e.
   * a Post or Get request). Internally in a servlet this extra information is
   * passed as a part of the request, so this method returns the (maybe queried)
   * value of the parameter named '<TT>key</TT>'.
   * 
   * <p>
   * If the parameter has more than one value, only the first value is returned.
   *
   * <p>
   * If the parameter has a binary value, its properties can be obtained via
   * getParameterContentType(String key), getParameterContentFileName(String key),
   * and getParameterContent(String key).
   *
   * <p>
   * If the parameter exists, but its value is a binary block, this method will return
   * <B>null</B>, since is is a uploaded file rather than a parameter containing strings.
   * 
   * @param key
   *        the names of the parameter to retrieve the value from
   * @return the single value of the parameter named '<TT>key</TT>' in the request.
   */
  public String getParameter(String key)
  {
    String[] values = getParameterValues(key);
    if(values == null || values.length == 0) return null;

    // Only the first of possibly several same-named values. Uploads are kept apart from params, so
    // a name that exists only as an upload yields null.
    return values[0];
  }
  
  /**
   * Returns the values of a request parameter as an array of String objects,
   * or null if the parameter does not exist. Request parameters are extra
   * information sent with the request if this is a usual HTTP/1.0 request
   * coming from a browser (i.e. a Post or Get request). Internally in a
   * servlet this extra information is passed as a part of the request, so
   * this method returns the (maybe queried) value of the parameter named
   * '<TT>key</TT>'. Parameters may exist more than once (e.g. in the case of
   * multiple selection lists or such HTML-Elements).
   * 
   * <p>
   * If the parameter exists, but its value is a binary block, 
   * this method will return <B>null</B>. 
   * 
   * @param key 
   *        the names of the parameter to retrieve the value from
   * @return the values of the parameter named '<TT>key</TT>' in the request.
   */
  public String[] getParameterValues(String key)
  {
    // Returns the stored array itself, so changing its elements changes the parsed parameters.
    return (String[])params.get(key);
  }
  
  /**
   * Returns the value of a request parameter as an array of bytes, or null if
   * the parameter does not exist or more importantly if the parameter is
   * not binary content, i.e. an uploaded file. Request parameters are extra
   * information sent with the request if this is a usual HTTP/1.0 request
   * coming from a browser (i.e. a Post or Get request). Internally in a
   * servlet this extra information is passed as a part of the request, so
   * this method returns the (maybe queried) contents value of the parameter
   * named '<TT>key</TT>'. Parameters may exist more than once (e.g. in the case of
   * multiple selection lists or such HTML-Elements), however this is not supported
   * for content parameters. Since usually files can hold Strings as well if the
   * content is understood as a character stream, these values are accessible
   * as well via this method. However, binary data needs to be handled with
   * care, e.g. by using exotic encodings like Base64 to represent them.
   * 
   * @param key 
   *        the name of the parameter to retrieve the content value from
   * @return the values of the parameter named '<TT>key</TT>' in the request.
   * 
   * @see getParameterContentType(String)
   * @see getParameterContentFileName(String)
   */
  public byte[] getParameterContent(String key)
  {
    // Empty uploads were never stored, so a file field left blank returns null here just like an
    // unknown name.
    UploadedContent uc = (UploadedContent)files.get(key);
    if(uc == null) return null; 

    return uc.getData();
  }

  /**
   * Returns the MIME content type of a  request parameter as a String, 
   * or null if the parameter does not exist. Request parameters are extra
   * information sent with the request if this is a usual HTTP/1.0 request
   * coming from a browser (i.e. a Post or Get request). Internally in a
   * servlet this extra information is passed as a part of the request, so
   * this method returns the (maybe queried) value of the parameter named
   * '<TT>key</TT>'. Parameters may exist more than once (e.g. in the case of
   * multiple selection lists or such HTML-Elements). Here we find the mime
   * type of the content of a parameter holding binary data. That means
   * this value will only by different from null when the parameter field
   * where uploaded contents appear.
   * 
   * @param key 
   *        the name of the parameter to retrieve the mime type value from
   * @return the value of the mime type of the named '<TT>key</TT>' content.
   * 
   * @see getParameterContent(String)
   * @see getParameterContentFileName(String)
   */
  public String getParameterContentType(String key)
  {
    UploadedContent uc = (UploadedContent)files.get(key);
    if(uc == null) return null; 

    return uc.getContentType();
  }

  /**
   * Returns the file name of a  request parameter as a String, 
   * or null if the parameter does not exist. Request parameters are extra
   * information sent with the request if this is a usual HTTP/1.0 request
   * coming from a browser (i.e. a Post or Get request). Internally in a
   * servlet this extra information is passed as a part of the request, so
   * this method returns the (maybe queried) value of the parameter named
   * '<TT>key</TT>'. Parameters may exist more than once (e.g. in the case of
   * multiple selection lists or such HTML-Elements). Here we find the file
   * name which was present in the uploaded field (i.e. is the form input) and
   * which is circulated as part of the uploaded package in the header of the
   * multipart block.<br/>
   * There is no guarantee about the file name in the Content-Disposition
   * header: It might be fake or incorrect, there is no way to check the
   * correspondence between the file name and the contents. Additionally, the
   * amount of uploaded data has to be checked by the application to prevent
   * attacks by filling up your hard disk aso.
   * 
   * @param key 
   *        the name of the parameter to retrieve the file name value from
   * @return the value of the filename of the named '<TT>key</TT>' content.
   * 
   * @see getParameterContentType(String)
   * @see getParameterContent(String)
   */
  public String getParameterContentFileName(String key)
  {
    UploadedContent uc = (UploadedContent)files.get(key);
    if(uc == null) return null; 

    return uc.getFileName();
  }

  /**
   * Checks whether a String parameter with the given name exists in the
   * request. The difference between String parameters and binary content
   * parameters matters in the way how the data has to be accessed:
   * Parameters holding binary content do not have Strings as value, but rather a
   * byte[] value, hence retrieved by getParameterContent(String), etc.
   * 
   * @see MultipartRequest
   * @see getParameterValues(String)
   * 
   * @param key
   *        the name of the parameter to check
   * @return true if the parameter is a String parameter and false else.
   */
  public boolean isNormalParameter(String key)
  {
    // True only for names parsed as plain values; uploaded files are kept in a separate table.
    return params.containsKey(key);      
  }

  /**
   * Checks the following: (1) Whether the content parameter exists in the request.
   * (2) Whether a parameter is a String parameter or a binary content
   * parameter. The difference matters in the way how the data has to be accessed:
   * Parameters holding binary content do not have Strings as value, but rather a
   * byte[] value, hence retrieved by getParameterContent(String), etc.
   * 
   * @see MultipartRequest
   * @see getParameterContentType(String)
   * @see getParameterContentFileName(String)
   * @see getParameterContent(String)
   * 
   * @param key
   *        the name of the parameter to check
   * @return true if the parameter does hold content and false else.
   */
  public boolean isContentParameter(String key)
  {
    // Empty uploads are not recorded, so this is false for a file field left blank.
    return files.containsKey(key);      
  }
  
  /**
   * Returns the names of all parameters of this request as an enumeration of
   * String objects. Additionally, if the request has no parameters, returns
   * an empty enumeration. Request parameters are extra
   * information sent with the request if this is a usual HTTP/1.0 request
   * coming from a browser (i.e. a Post or Get request). Internally in a
   * servlet this extra information is passed as a part of the request, so
   * this method returns the names of all parameterS of the request.
   * 
   * <p>This method returns an enumeration of String objects. Each name is
   * contained only once, even if the parameter is present more than once in
   * the original multipart request.
   * 
   * @return an enumeration of String objects, or an empty enumeration if there are no request parameters
   */
  public java.util.Enumeration getParameterNames()
  {
    // The capacity fits both tables. Plain parameter names are listed first, then upload names.
    Vector v = new Vector(params.size()+files.size());
    for(Iterator it = params.keySet().iterator(); it.hasNext(); )
    {
      v.addElement(it.next());
    }
    for(Enumeration e = files.keys(); e.hasMoreElements(); )
    {
      v.addElement(e.nextElement());
    }
    return v.elements();
  }
 
  
  public Cookie[] getCookies()
  {
    return request.getCookies();
  }
  
  
  public String getMethod()
  {
    return request.getMethod();
  }

  
  public String getRequestURI()
  {
    return request.getRequestURI();
  }


  public String getServletPath()
  {
    return request.getServletPath();
  }
  
  /**
   * Always returns "multipart/form-data" since this class is supposed
   * to be used only to parse such requests.
   * 
   */
  public String getContentType()
  {
    return "multipart/form-data";
  }
  
  
  public String getProtocol()
  {
    return request.getProtocol();
  }

  
  public String getScheme()
  {
    return request.getScheme();
  }

  
  public String getServerName()
  {
    return request.getServerName();
  }

  
  public int getServerPort()
  {
    return request.getServerPort();
  }

  
  public String getRemoteAddr()
  {
    return request.getRemoteAddr();
  }

  
  public String getRemoteHost()
  {
    return request.getRemoteHost();
  }

  /**
   * @deprecated
   */
  public String getRealPath(String path)
  {
    return request.getRealPath(path);
  }

  /**
   * The constructor already read the body from this stream up to its end.
   */
  public ServletInputStream getInputStream()
    throws IOException
  {
    return request.getInputStream();
  }

  
  public Object getAttribute(String name)
  {
    return request.getAttribute(name);
  }

  
  /**
   * The constructor already called getInputStream on the wrapped request. The servlet API allows
   * only one of getInputStream and getReader per request, so this throws IllegalStateException.
   */
  public BufferedReader getReader()
    throws IOException
  {
    return request.getReader();
  }

  /**
   * @deprecated
   */
  public boolean isRequestedSessionIdFromUrl()
  {
    return request.isRequestedSessionIdFromUrl();
  }


  public boolean isRequestedSessionIdFromURL()
  {
    return request.isRequestedSessionIdFromURL();
  }

  
  public HttpSession getSession(boolean create)
  {
    return request.getSession(create);
  }


  
  public HttpSession getSession()
  {
    return request.getSession();
  }

  
  public String getRequestedSessionId()
  {
    return request.getRequestedSessionId();
  }

  
  public boolean isRequestedSessionIdValid()
  {
    return request.isRequestedSessionIdValid();
  }

  
  public boolean isRequestedSessionIdFromCookie()
  {
    return request.isRequestedSessionIdFromCookie();
  }


  /**
   * Returns the content length of the wrapped request.
   * 
   */
  public int getContentLength()
  {
    // This is the header value of the wrapped request, -1 when unknown, not the size of the parsed
    // data.
    return request.getContentLength();
  }

  
  public String getCharacterEncoding()
  {
    return request.getCharacterEncoding();
  }

  
  public String getPathInfo()
  {
    return request.getPathInfo();
  }

  
  public String getContextPath()
  {
    return request.getContextPath();
  }

  
  public String getPathTranslated()
  {
    return request.getPathTranslated();
  }

  
  public String getQueryString()
  {
    return request.getQueryString();
  }

  
  public String getRemoteUser()
  {
    return request.getRemoteUser();
  }

  
  public String getAuthType()
  {
    return request.getAuthType();
  }

  
  public String getHeader(String name)
  {
    return request.getHeader(name);
  }

  
  public Enumeration getAttributeNames()
  {
    return request.getAttributeNames();
  }

  
  public Enumeration getHeaders(String name)
  {
    return request.getHeaders(name);
  }

  
  public int getIntHeader(String name)
  {
    return request.getIntHeader(name);
  }

  
  public long getDateHeader(String name)
  {
    return request.getDateHeader(name);
  }

  
  public Enumeration getHeaderNames()
  {
    return request.getHeaderNames();
  }


  
  public Locale getLocale()
  {
    return request.getLocale();
  }

  
  public Enumeration getLocales()
  {
    return request.getLocales();
  }

  
  public RequestDispatcher getRequestDispatcher(String path)
  {
    return request.getRequestDispatcher(path);
  }

  
  public StringBuffer getRequestURL()
  {
    return request.getRequestURL();
  }
  
  
  public boolean isSecure()
  {
    return request.isSecure();
  }
  
  
  public boolean isUserInRole(String role)
  {
    return request.isUserInRole(role);
  }

  
  public Principal getUserPrincipal()
  {
    return request.getUserPrincipal();
  }
  
  
  /**
   * Returns the java.util.Map containing parameter names as keys
   * and parameter values as map values. The keys in the parameter map
   * will be of type String and the values will be of type String[]. This
   * map contains only String holding parameters, but not content parameter.
   * For the latter binary content one has to use the <tt>get...Content...</tt>
   * methods.
   * 
   */
  public Map getParameterMap()
  {
    // Returns the internal map itself. Its values are String[], and uploads are not included.
    return params;
  }
  
  /**
   * Sets the attribute on the wrapped request.
   * 
   */
  public void setAttribute(String name, Object value)
  {
    request.setAttribute(name, value);
  }
  
  
  /**
   * Removes the attribute from the wrapped request.
   * 
   */
  public void removeAttribute(String s)
  {
    request.removeAttribute(s);
  }
  
  
  /**
   * Sets the character encoding of the wrapped request.
   * 
   */
  public void setCharacterEncoding(String str)
    throws UnsupportedEncodingException
  {
    // Parameters were already decoded with the platform default charset during construction, so
    // this does not change them.
    request.setCharacterEncoding(str);
  }

  
  
  /* ***************************************************************************
   * Additional methods available for MultipartRequest objects
   */  
    
  /**
   * Returns the raw data this MultipartRequest object contains. It can be
   * regarded as the byte array representation of this multipart/form data
   * block.
   * 
   * @return The raw data of this request.
   */
  public byte[] getRawData()
  {
    // The whole body as read, including every delimiter line. This is the field itself, not a
    // copy.
    return data;
  }

  

  /* ***************************************************************************
   * Private methods and classes
   */  
    
    
    /**
     * This private input stream handler does the parsing of the uploaded files.
     */
    private class MultipartInputStreamHandler
    {
      
      private ServletInputStream stream = null;
      /**
       * Read position in data, shared by getNextBlock and readLine.
       */
      private int index = 0;
      /**
       * Set once the closing delimiter "--boundary--" has been read.
       */
      private boolean done = false;
      
      /**
       * Reads the whole input stream of the request into the raw data array
       * and parses it into parameters and uploaded contents, using the
       * boundary of the request to separate the blocks.
       */

      MultipartInputStreamHandler()
        throws IOException
      {
        this.stream = request.getInputStream();
        // The length is used only as initial capacity; an unknown length of -1 is clamped to 0.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(request.getContentLength(), 0));
        int nextByte = 0;
        // Reads one byte at a time. The check after each write stops at maxSize + 1 bytes, even
        // when the length header was absent or understated.
        while( (nextByte = stream.read()) != -1) {
          baos.write(nextByte);
          if( baos.size() > maxSize )  // the length may be unknown (-1) before reading
            throw new IOException("Detected Denial of Service Attack: Content length exceeds maximum allowed size!");
        }
        data = baos.toByteArray();
        // Parsing starts only once the whole body is in memory.
        evaluate();
      }
      
      
      private void evaluate()
        throws IOException
      {
        index = 0;
        ReadableMultipartBlock mpb = null;
        UploadedContent uc = null;
        
        // Loops block by block until getNextBlock has read the closing delimiter.
        while(!done)
        {
          // Each block starts with its own delimiter line, which ReadableMultipartBlock consumes
          // as its first line.
          mpb = new ReadableMultipartBlock(getNextBlock());
          try
          {
            if(mpb.isUploadedContent())
            {
              uc = new UploadedContent(mpb.getContentName(), mpb.getContentType(), mpb.getContentData());
              // Empty uploads are dropped, so such a field is neither a content nor a plain
              // parameter.
              if( uc.getData() != null && uc.getData().length > 0 ) // skip empty uploads
              {
                // A later upload with the same name replaces the earlier one, so only one file per
                // name is kept.
                files.put(mpb.getParameterName(), uc);
              }
            }
            else if(mpb.getParameterValue() != null)
            {
              // A field with an empty value yields null above and is skipped. Same-named values
              // accumulate in arrival order.
              insertParameterValue(mpb.getParameterName(), mpb.getParameterValue());
            }
          }
          catch(IllegalAccessException ex)
          {
            // The accessors are called only on the matching kind of block, so this is not reached
            // by the calls above.
            ex.printStackTrace();
          }
        }
      }
      
      
      private byte[] getNextBlock()
        throws IOException
      {
        // Reaching the end of data before a closing delimiter is reported as malformed.
        if(index >= data.length) throw new IOException("Malformed multipart/form-data request!");
        
        byte[] line = readLine();
        // The block must begin at a delimiter line, so any preamble before the first boundary is
        // rejected.
        if(new String(line, 0, line.length).startsWith(boundary) == false)
          throw new IOException("Malformed multipart/form-data request!");

        String s;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        while(true)
        {
          // The delimiter line is kept at the front of the block, and every following line is
          // appended with its CRLF.
          baos.write(line, 0, line.length);
          line = readLine();
          
          // A line counts as a delimiter when it merely starts with the boundary, so both
          // "--b\r\n" and "--b--\r\n" end the block.
          if( (s = new String(line)).startsWith(boundary) == true ) break;
        }
        // Steps back over the delimiter just read, so the next call starts on it. readLine
        // advanced exactly line.length bytes past its start.
        index -= line.length;
        // The closing delimiter ends the loop in evaluate after this block.
        if(s.startsWith(boundary+"--")) done = true;

        // The block runs from its delimiter line through the CRLF that precedes the next
        // delimiter.
        return baos.toByteArray();
      }
      
      
      /**
       * Returns the bytes from index up to and including the next CRLF. A bare LF does not end a
       * line. Example: data "ab\r\ncd" read from 0 gives the 4 bytes "ab\r\n" and leaves index at
       * 4.
       */
      private byte[] readLine()
      {
        byte cr = 13;
        byte lf = 10;
        
        int start = index;
        while(index < data.length && (data[index] != lf || (index < 1 || (data[index-1] != cr)))) index++;
       
        // The length includes the LF. Math.min keeps the copy inside data when no CRLF was found
        // before the end.
        byte[] result = new byte[Math.min(index + 1, data.length) - start];
        System.arraycopy(data, start, result, 0, result.length);

        // Moves past the LF to the start of the next line.
        index++;
        return result;
      }
    }
    
    
  /* ************************************************************************** *
   * Private Static Methods
   * ************************************************************************** */

  /**
   * Extracts and returns the boundary token from a line.
   */
  private static String extractBoundary(String line)
  {
    // The first occurrence of "boundary" is used. Everything after "boundary=" to the end of the
    // header becomes the value, with all double quotes removed.
    int index = line.indexOf("boundary");
    if (index < 0) 
    {
      return null;
    }
    String boundary = line.substring(index + 9).replace("\"", "");  // 9 for "boundary="
    // Example: "multipart/form-data; boundary=xyz" or boundary="xyz" both give "--xyz", the
    // delimiter as it appears at line starts in the body.
    return (new StringBuffer("--").append(boundary).toString());
  }


  /**
   * Puts the String value into this instances internal data structure.
   *
   * @param key
   *        the parameter's name as the key to which the to be inserted value belongs
   * @param newValue
   *        the value to be inserted into this objects internal parameter structure.
   */
  private void insertParameterValue(String key, String newValue)
  {
    String[] oldValues = null;
    
    // A plain value under a name already taken by an upload throws a RuntimeException. evaluate
    // does not catch it, so it escapes the constructor.
    if(isContentParameter(key)) throw new RuntimeException("Content and String parameter cannot have the same name!");
    
    oldValues = (String[])params.get(key);
    
    // Grows by copying into an array one longer, keeping arrival order. Example: two checkboxes
    // "a" then "b" give {"a", "b"}.
    String[] newValues = oldValues==null ? new String[1] : new String[oldValues.length+1];
    if( oldValues != null ) // more than one value exists.
    {
      System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
    }
    newValues[newValues.length-1] = newValue;

    params.put(key, newValues);
  }

  
}
