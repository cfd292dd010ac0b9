/*
 * Fetches the content of a URL with HTTP GET, picking at class load either commons-httpclient,
 * when its HttpClient class can be loaded, or the JDK URLConnection. Callers fill a Request with
 * URL, method, credentials, headers, cookies and timeout and pass it to service, which fills a new
 * Response with status, body, content type and elapsed time. The getUrl overloads are the
 * URLConnection path and return the body as text. Timeouts are read once from system properties by
 * static initializers, and main fetches one URL given on the command line.
 */
package neo.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
* Handle URL content retrieval. Only the GET method is supported.
* <br/>
* The GetUrl Java class will use the commons-httpclient API if that class is 
* found on the classpath. If not, it will fall back to the built-in URL content
* retrieving built into the JVM URLConnection.<br/>
* <br/>
* <pre>  
* Usage: java neo.util.GetUrl [&lt;username> &lt;password>] &lt;URL>
* </pre>
*/
public class GetUrl {
    public static final Logger LOGGER = Logger.getLogger(GetUrl.class);
    
	public static final boolean commonsAvailable;
	
  static {
		boolean available;
		
		try {
			// Loading the class by name is the probe; catching Throwable turns a missing class or
			// a failed link into false instead of failing GetUrl's own initialization.
			Class.forName("org.apache.commons.httpclient.HttpClient");
			available = true;
		} catch (Throwable t) {
			available = false;
		}
		
		commonsAvailable = available;
	}

	/**
	 * Both default to 30,000 ms; an absent or non-numeric system property makes Long.parseLong
	 * throw, which is ignored, so the default stays.
	 */
	private static long maxTimeout = 30 * 1000;
	/**
	 * Only CommonsHttpClient uses connectionTimeout, while maxTimeout only caps
	 * Request.setTimeout.
	 */
	private static long connectionTimeout = 30 * 1000;

  static {
		try {
			maxTimeout = Long.parseLong(System.getProperty(
							"neo.util.GetUrl.timeout"));
		} catch (Exception e) {
			/* ignore */
		}

		try {
			connectionTimeout = Long.parseLong(System.getProperty(
							"neo.util.GetUrl.connectionTimeout"));
		} catch (Exception e) {
			/* ignore */
		}
	}
	
	public static void main(String[] args) {
		try {
		    Request request;
			// With three arguments the URL comes last, after user name and password.
			if(args.length == 3) {
				request = new Request(args[2], args[0], args[1]);
			} else if(args.length == 1) {
				request = new Request(args[0]);
			} else {
				System.err.println("Usage : java neo.util.GetUrl [<username> <password>] <URL>");
                System.err.println("using commons-httpclient: " + commonsAvailable);
				return;
			}
			
			// main never calls setTimeout, so the request's mTimeout stays 0.
			Response response = service(request);
            System.err.println("HTTP/" + response.getResponseCode() + " " +
                response.getDownloadTime() + "ms.");
			System.out.println(response.getContent());
		} catch(IOException ioe) {
			System.err.println(ioe.toString());
            ioe.printStackTrace();
		}
	}

	/**
	* Get the content of the provided URL.
	*/
	public static String getUrl(String url, String userName, String password)
		throws IOException {
		
		// For user name "user" and password "pw" the header value becomes "Basic dXNlcjpwdw==";
		// the bytes come from the platform default charset.
		String userpassword = userName + ":" + password;
		String encoding = new String(java.util.Base64.getEncoder().encode(userpassword.getBytes()));
	
		Properties p = new Properties();
		p.put("Authorization", "Basic " + encoding);
			
		return getUrl(url, p);
	}
		
	/**
	* Get the content of the provided URL.
	*/
	public static String getUrl(String url, Properties requestProperties)		
		throws IOException {
		// With a null context URL the string must be absolute, or the constructor throws
		// MalformedURLException.
		URL u = new URL(null, url);
		URLConnection uc = u.openConnection();
	
		if (requestProperties != null) {
			// keys() and get() see only entries put directly into this Properties, not its
			// defaults; an entry with a non-String key or value would fail the casts.
			Enumeration enumeration = requestProperties.keys();
			
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					String value = (String) requestProperties.get(key);
				
					if (key != null && value != null) {
						uc.setRequestProperty(key, value);
					}
				}
			}
		}
		
		// The body is decoded with the platform default charset, whatever charset the server
		// declares.
		InputStreamReader ir = new InputStreamReader(uc.getInputStream());
		
		char[] c = new char[256];
		int len = 0;
		StringBuffer buf = new StringBuffer();
		
		// read returns -1 at end of stream; each pass appends only the len chars actually filled
		// into the 256-char buffer.
		while ((len = ir.read(c)) != -1) {
			buf.append(c, 0, len);
		}
		
		return buf.toString();
	}

	/**
	* Get the content of the provided URL with a User-Agent request property
	* set to <i>GetURL</i>.
	*/
	public static String getUrl(String url)
		throws IOException {
		Properties properties = new Properties();
		properties.put("User-Agent", "GetURL");
		
		return getUrl(url, properties);
	}

  /*
   * Fetches the request's URL and records status, content and download time.
   * Setting the neo.util.GetUrl.command system property is not supported and
   * results in an UnsupportedOperationException.
   */
	public static Response service(Request request)
			throws IOException {
		// The property is checked before any fetch, so while it is set every call fails.
		String command = System.getProperty("neo.util.GetUrl.command");
        Response response = new Response();
        // Until the end of this method the download-time field holds a start time, not a duration.
        response.setDownloadTime(System.currentTimeMillis());

		if (command != null) {
            throw new UnsupportedOperationException(
                "Extrenal URL fetching commands not implemented");
        }
        
        // Both paths fill the same Response, but the commons path lets IOException reach the
        // caller, while the URLConnection path turns every exception into a status code.
        if(commonsAvailable) {
            new CommonsHttpClient().service(request, response);
        } else {
            try {
                if(request.mUserName != null) {
                    String userpassword = request.mUserName + ":" + request.mPassword;
                    String encoding = new String(java.util.Base64.getEncoder().encode(userpassword.getBytes()));
                
                    // The Authorization header goes into the Request's own Properties, so it is
                    // still there after this call.
                    request.getRequestProperties().put("Authorization", "Basic " + encoding);
                }
             
                // The status becomes 200 only after the whole body was read; on failure the
                // content stays null.
                response.setContent(getUrl(request.mUrl, request.getRequestProperties()));
                response.setResponseCode(HttpStatus.SC_OK);
            } catch(FileNotFoundException e) {
                // URLConnection reports a missing resource, such as an absent file or an HTTP 404,
                // with FileNotFoundException, which maps to 404 here; any other exception maps to
                // 500.
                response.setResponseCode(HttpStatus.SC_NOT_FOUND);
            } catch(Exception e) {
                response.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
        }

        // turn the start time into the elapsed time
        response.setDownloadTime(System.currentTimeMillis() - 
            response.getDownloadTime());
        
        return response;
	}

    /**
     * Fetches URLs with commons-httpclient. Kept in its own class so that
     * GetUrl can be loaded without that library.
     */
    public static class CommonsHttpClient {
        /**
         * Runs the request on a new HttpClient with a fresh HttpState holding the request's
         * cookies and credentials, then copies status, body and Content-Type into the response.
         */
        public void service(Request pRequest, Response pResponse) throws IOException {
			HttpClient client = new HttpClient();
			HttpMethod method = null; 
			HttpState initialState = new HttpState();
			
			Cookie[] testCookies = pRequest.getCookies();
			if(testCookies != null){
				// Cookie values are masked as *** in the debug log, while domain, name, path,
				// expiry and secure flag are shown.
				LOGGER.debug("length:" + testCookies.length);
				for(int i=0; i < testCookies.length; i++){
					LOGGER.debug("domain" + testCookies[i].getDomain() + ",name:" + testCookies[i].getName() + ",value:" 
							+ "***" + ",path:" + testCookies[i].getPath() + ",expires:" + testCookies[i].getExpiryDate() + ",secure:" + testCookies[i].getSecure());
				}
			}
		
			initialState.addCookies(pRequest.getCookies());
			initialState.setCookiePolicy(CookiePolicy.COMPATIBILITY);
			
			
			// Only GET, compared ignoring case, is handled; any other method is logged and
			// answered with 500 without any network call.
			if ("GET".equalsIgnoreCase(pRequest.mMethod)) {
                method = new GetMethod(pRequest.mUrl);
                
                // Credentials are set only for a non-blank user name, with null realm and host.
                if(!StringUtils.isBlank(pRequest.mUserName)) {
				    initialState.setCredentials(null, null, 
    					new UsernamePasswordCredentials(pRequest.mUserName, 
                            pRequest.mPassword));
                
    				method.setDoAuthentication(true);
                }

			    // The read timeout is the Request's mTimeout, 0 unless setTimeout was called;
			    // connectionTimeout is the class-wide value.
			    client.setTimeout((int) pRequest.mTimeout);
			    client.setConnectionTimeout((int) connectionTimeout);
			
                try {
                	client.setState(initialState);
			        int status = client.executeMethod(method);

                    pResponse.setResponseCode(status);
			        pResponse.setContent(method.getResponseBodyAsString());

                    Header contentType = method.getResponseHeader("Content-Type");

                    if(contentType != null) {
                        pResponse.setContentType(contentType.getValue());
                    }
                } finally {
                    // Releasing in finally returns the connection even when executeMethod or
                    // reading the body throws.
                    method.releaseConnection();
                }
                return;
            } 

            LOGGER.error("Unknown method: " + pRequest.mMethod + " when attempting to retrieve " + pRequest.mUrl);
            pResponse.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Fields are package-private and read directly by service and CommonsHttpClient; the defaults
     * are method GET, an empty Properties, no cookies and timeout 0.
     */
    public static class Request {
        String mUrl;
        String mMethod = "GET";
        String mUserName;
        String mPassword;
        Properties mRequestProperties = new Properties();
        long mTimeout;
		Cookie[] cookies = null;

        public Request(String pUrl) {
            mUrl = pUrl;
        }
        
        public Request(String pUrl, String pUserName, String pPassword) {
            this(pUrl);
            mUserName = pUserName;
            mPassword = pPassword;
        }

		/**
		* Set this request's timeout.<br/>
		* 
		* The value is capped at <code>maxTimeout</code>, which is read from
		* <code>neo.util.GetUrl.timeout</code> in the system properties.
		*
		* @param pTimeout
		* 		the maximum amount of time in milliseconds that this request may
		*		take. If the value of <code>pTimeout</code> is negative it will
		* 	be set to <code>0</code>.
		*/
        public void setTimeout(long pTimeout) {
            // With the default maxTimeout of 30,000, setTimeout(-5) stores 0 and setTimeout(60000)
            // stores 30,000.
            mTimeout = pTimeout < 0 ? 0 : pTimeout;
            
			if (mTimeout > maxTimeout) {
				mTimeout = maxTimeout;
			}
		}

        public void setMethod(String pMethod) {
            mMethod = pMethod;
        }
        
        public void setCookies(Cookie[] cookies) {
			this.cookies = cookies;
        }
        
        public Cookie[] getCookies() {
        	return cookies;
	    }


        public Properties getRequestProperties() {
            return mRequestProperties;
        }
        
        public void setRequestProperties(Properties pRequestProperties) {
            mRequestProperties = pRequestProperties;
        }
    }
    
    /**
     * The package-private constructor lets only code in neo.util, such as service, create
     * responses.
     */
    public static class Response {
        /**
         * During service this holds the start time in milliseconds; afterwards it holds the
         * elapsed milliseconds.
         */
        long mDownloadTime;
        String mContent;
        int mResponseCode;
        String mContentType;

        Response() {
        }

        public String getContentType() {
            return mContentType;
        }

        public void setContentType(String pContentType) {
            mContentType = pContentType;
        }
        
        public void setContent(String pContent) {
            mContent = pContent;
        }
        
        public String getContent() {
            return mContent;
        }
        
        public void setResponseCode(int pResponseCode) {
            mResponseCode = pResponseCode;
        }
        
        public int getResponseCode() {
            return mResponseCode;
        }

        public void setDownloadTime(long pDownloadTime) {
            mDownloadTime = pDownloadTime;
        }
        
        public long getDownloadTime() {
            return mDownloadTime;
        }
    }
}
