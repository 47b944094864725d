package welredex.redirector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class iawsRedirector extends HttpServlet {
	// logger
	ServletLog _log;

	// Vector of configuration records for iAWS and ML servers
	Vector _iAWS_table;
	Vector _ML_table;

	// current server number for iAWS Round Robin
	private int CURR_iAWS_SERVER_NUM = 0;
	/**
	 * Read and advanced only in the synchronized getRoundRobinServer, and reset in readConfigFile.
	 */
	private int CURR_ML_SERVER_NUM = 0;

	// maximum number of iAWS Servers, used for Round Robin
	private int MAX_iAWS_SERVER_NUM = 0;
	private int MAX_ML_SERVER_NUM = 0;

	/**
	 * Smallest number of path segments getDestURI accepts.
	 */
	private static final int MIN_TOK = 3;

	public static final int MAX_HEADERS = 100; // maximum number of client HTTP headers

	/**
	 * The same name is matched by the request cookie regex and by addMachineAlias when the alias
	 * is appended.
	 */
	private static final String IAWS_COOKIE_NAME="JSESSIONID";

	// cookie used in iAWS urls
	private static final String IAWS_URL_COOKIE_NAME="jsessionid";

	/**
	 * Path parameter form, added to the request line as "/path;jsessionid=abc".
	 */
	private static final String JSESSION_COOKIE=";jsessionid=";

	private static final String ML_COOKIE_NAME="iAWStransient";

	/**
	 * Response header through which a server passes its context path. It is consumed and applied
	 * to rewritten cookie paths.
	 */
	private static final String CONTEXT_PATH="iAWS-Redirector-ContextPath";

	private static final String iAWS_STR="iaws";
	private static final String ML_STR="ml";
	private static final String ADMIN_STR="admin";

	/**
	 * Also the chunk size for bodies sent chunked and the flush interval for the other copies.
	 */
	private static final int READ_SIZE=512; // number of bytes to read for the char and byte read methods

	/**
	 * Sentinel carried in result[0] of getServerURL and getConnURL; it must never equal a route
	 * URL.
	 */
	private static final String CLIENT_ID_ERROR="client_id_error"; // special string used to indicate an ML client-id header was not found in request

	// thread to check the status of servers
	long _sleep=30000; // milliseconds between pinging servers
	HttpPingThread _pingThread;
	int _iaws_dead_count; // number of times an iaws server should fail to be seen
		// alive for it to be considered down and not routed to
	int _ml_dead_count; // number of times an ml server should fail to be seen
		// alive for it to be considered down and not routed to

	// alias for machine running RedirectorServlet
	int _redirector_port;
	String _redirector_host="";

	// userid/passwd for admin
	String _admin_userid="";
	String _admin_password="";

	// ML Client Id List
	int _ml_client_timeout;
	/**
	 * Maps each ml-client-id to the ml server it was last routed to. It is only touched inside
	 * synchronized methods.
	 */
	Hashtable _client_list;

	// servlet initialization
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		_log.setGenericServlet(this);

		_log.log("Servlet init....", 1);
		_log.log("ConfigFile: " + config.getInitParameter("ConfigFile"),
			2);

		// read the config file to get list of machines (iAWS and ML) to route/
		// redirect to
		readConfigFile(config.getInitParameter("ConfigFile"));

		// Start thread to ping the machines in config table
		_pingThread = new HttpPingThread(_sleep, _ML_table, _iAWS_table, _log);

		// HttpPingThread gets the tables and _sleep when it is built, so readConfigFile must run
		// before the thread is created and started.
		_pingThread.start();

		// set up ml server client id list
		_client_list = new Hashtable();
	}

	// read config file for Redirector
	private void readConfigFile(String filename) throws ServletException {
		// if no config file parameter
		if ( filename == null ) {
			// init fails without a ConfigFile parameter, so the servlet is never put in service.
			throw new ServletException("ConfigFile parameter MUST be provided " +
				"for the Redirector servlet. E.g. ConfigFile=D:\\redirector.config");
		}

		ConfigFileReader r = new ConfigFileReader(filename, _log);
		if ( ! r.readFile() ) {
			throw new ServletException("Redirector Error: Failed to read config " +
				"file: " + filename);
		}

		_iAWS_table = r.getIAWSTable();
		_ML_table = r.getMLTable();
		_sleep = r.getThreadSleepMilliSec();
		_redirector_host = r.getRedirectorHost();
		_redirector_port = r.getRedirectorPort();
		_ml_client_timeout = r.getMLClientTimeout();
		_admin_userid = r.getAdminUserid();
		_admin_password = r.getAdminPassword();
		_log.setLogLevel(r.getLogLevel());

		// reset round robin positions and set the server counts
		CURR_iAWS_SERVER_NUM=0;
		CURR_ML_SERVER_NUM=0;

		// The round robin bounds come from the table sizes read here. The positions are reset so
		// they never point past a shorter table.
		MAX_iAWS_SERVER_NUM=_iAWS_table.size();
		MAX_ML_SERVER_NUM=_ML_table.size();
	}

	// checks to see if the current connection is secure (https)
	public boolean isHttpsOn(HttpServletRequest req) {
		// The scheme must equal "https" exactly.
		if (req.getScheme().equals("https"))
			return true;
		else
			return false;
	}

	// print the init parameters
	private void printInitParam(ServletConfig config) {
		_log.log("Reading init params....", 2);
		Enumeration e = config.getInitParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = config.getInitParameter(name);
			_log.log("    initParam:" + name + ": " + value, 2);
		}
	}

	private void printDebugHeaders(HttpServletRequest req) {
		_log.log("Client request headers as is: ", 2);
		Enumeration e = req.getHeaderNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = req.getHeader(name);
			_log.log("    " + name + ": " + value, 2);
		}

		Cookie[] c = req.getCookies();
		for ( int i=0; c!=null && i < c.length; i+=1) {
			_log.log(" Cookie: " + c[i].getName() + "=" + c[i].getValue(), 2);
		}

		_log.log(" RequestURI: " + req.getRequestURI(), 2);
		_log.log(" QueryString: " + req.getQueryString(), 2);
		_log.log(" RequestedSessionId: " + req.getRequestedSessionId(), 2);
		_log.log(" getContextPath: " + req.getContextPath(), 2);
		_log.log(" getPathInfo: " + req.getPathInfo(), 2);
		_log.log(" getServletPath: " + req.getServletPath(), 2);
	}

	// returns the 3 parts of the path requested based in the format:
	// /redirector/[route_id]/[iaws|ml]/path_to_query
	// returns an array of:
	// result[0] - path to query
	// result[1] - server type (iaws|ml)
	// result[2] - /redirector/[route_id]/[iaws|ml] (the path prefix)
	// returns null if invalid protocol specified
	private String[] getDestURI(String path) {
		// "/redirector/r1/iaws/a/b" gives {"/a/b", "iaws", "/redirector/r1/iaws"}. The tokenizer
		// skips empty segments, so "//" collapses.
		StringBuffer dest = new StringBuffer();
		StringBuffer prefix = new StringBuffer();

		String[] result = { "", "", "" };

		StringTokenizer tok = new StringTokenizer(path, "/");
		// With exactly three segments the path to query is "".
		if ( tok.countTokens() < MIN_TOK ) return null;

		int i=1;
		prefix.append("/");
		String t = null;

		while ( tok.hasMoreTokens() ) {
			if ( i < 3 ) { // first two tokens (context-path, servlet-path) pass right through
				prefix.append(tok.nextToken());
				prefix.append("/");
			} else if ( i == 3 ) { // [iaws|ml]
				String temp = tok.nextToken();
				if ( (temp.equals(iAWS_STR)) || (temp.equals(ML_STR)) || (temp == iAWS_STR) || (temp == ML_STR) ) {
					prefix.append(temp);
					t = temp;
				} else
					return null;
			} else { // the remainder of the tokens complete the path to the target
				dest.append("/");
				dest.append( tok.nextToken() );
			}
			i+=1;
		}

		result[0] = dest.toString();
		result[1] = t;
		result[2] = prefix.toString();
		
		return result;
	}
	
	// expects the path info to start with the server type (iaws|ml)
	// returns an array of:
	// result[0] - path to query
	// result[1] - ml or iaws type
	// result[2] - context/servlet path
	private String[] pathInfo_noServlet(HttpServletRequest req)  {
		String temp="";
		String temp2="";
		String servl_pref="";
		String path="";
		String[] result = { "", "", "" };

		try {
			String c = req.getContextPath();
			servl_pref = c + req.getServletPath();

			String pathinfo = req.getPathInfo();

			StringTokenizer st = new StringTokenizer(pathinfo, "/");

			if ( ! st.hasMoreTokens() ) return null;

			else {
				temp = st.nextToken();
				if ( (temp.equals(iAWS_STR)) || (temp.equals(ML_STR)) ) {
					servl_pref += "/" + temp;
					// extract the remaining part of the path
					// exclude any query params (just in case is a get request)
					// we have to pass the query parms separately
					if ( st.hasMoreTokens() ) {
						// Switching the delimiter to '?' returns the rest of the path info after
						// the type as one token, slashes included, so "/ml/app/page" gives
						// "/app/page".
						temp2 = st.nextToken("?");
						path = temp2; // just remainder
					}

					StringTokenizer st_alias = new StringTokenizer(temp2, "@");
					if ( st_alias.hasMoreTokens() ) {
						path = st_alias.nextToken(); // just the path (1st part)
					}
					result[0] = path;
					result[1] = temp;
					result[2] = servl_pref;

					return result;
				} else
					return null;
			}
		} catch ( Exception e ) {
			_log.log("pathInfo() Error: " + e, 1);
			return null;
		}
	}

	// gets the path of the servlet the client invoked and determines the
	// rest of the path, dropping anything after an '@' (machine alias).
	// The type (iaws/ml/admin) is looked for in the servlet path first,
	// then as the first part of the path info.

	// returns an array of:
	// result[0] - path to query
	// result[1] - type (iaws|ml|admin)
	// result[2] - context/servlet path, including the type
	private String[] pathInfo(HttpServletRequest req)  {
		// With context "/ctx", servlet "/red" and path info "/iaws/app/page@node1", the path
		// becomes "/app/page", the type "iaws" and the prefix "/ctx/red/iaws". A null path info
		// makes the tokenizer throw, which returns null and leads to a 400.
		String temp = "";
		String servl_pref = "";
		String path = "";
		String[] result = { "", "", ""};
		boolean foundType=false;

		try {
			String c = req.getContextPath();
			servl_pref = c + req.getServletPath();

			String pathinfo = req.getPathInfo();

			// take out the part after '@'
			StringTokenizer st0 = new StringTokenizer(pathinfo, "@");
			// Everything from the first '@' onward is dropped.
			if ( ! st0.hasMoreTokens() ) return null;

			path = st0.nextToken();

			// saw iaws/ml/admin in servlet path?
			st0 = new StringTokenizer(servl_pref, "/");
			// When the type is a segment of the servlet path, the prefix already holds it and the
			// path keeps its whole value.
			while ( st0.hasMoreTokens() ) {
				temp = st0.nextToken();
				if ( (temp.equals(iAWS_STR)) || (temp.equals(ML_STR)) || (temp.equals(ADMIN_STR)) ) {
					foundType=true;
					break;
				}
			}

			// if originally not found, then try path of url
			if ( ! foundType ) {
				st0 = new StringTokenizer(path, "/");

				if (! st0.hasMoreTokens() ) return null;

				temp = st0.nextToken(); // found it?
				if ( (temp.equals(iAWS_STR)) || (temp.equals(ML_STR)) || (temp.equals(ADMIN_STR)) ) {
					foundType=true;
					// Assumes the path starts with "/" followed directly by the type, so the type
					// length plus 1 strips "/iaws".
					path = path.substring(temp.length()+1); // exclude leading "/"
					servl_pref += "/" + temp; // add the type to the servlet path
				}
			}

			if ( ! foundType ) return null; // type (iaws,ml,admin) was not found!

			// fill in results
			result[0] = path;
			result[1] = temp; // type (iaws,ml,admin) found
			result[2] = servl_pref;

			return result;
		} catch ( Exception e ) {
			_log.log("pathInfo() Error: " + e, 1);
			return null;
		}

	}

	// returns an array of
	// result[0] - actual url to connect to
	// result[1] - url of the server that was chosen (with http:// prefix)
	// result[2] - the machine alias matched in the config table
	// returns null if can't find a server!
	private String[] getConnURL(HttpServletRequest req,
								boolean retry_flag, String path,
								String serverType) {
		String[] result = {"", "", "" };
		String[] serverResult = { "", "" };

		StringBuffer dest = new StringBuffer();

		String queryStr = req.getQueryString();

		try{

			// CLIENT_ID_ERROR is passed on in result[0] so connectToServer can tell it apart from
			// "no server" (null).
			serverResult = getServerURL(req, retry_flag, serverType);

			if ( serverResult == null ) {
				return null;
			} else if ( serverResult[0].equals( CLIENT_ID_ERROR ) ) {
				result[0] = CLIENT_ID_ERROR;
				return result;
			}
			dest.append(serverResult[0]);
			dest.append(path);

			if ( queryStr != null && queryStr.length() > 0 ){
				dest.append('?');
				dest.append(queryStr);
			}
			result[0] = dest.toString();
			result[1] = serverResult[0];
			result[2] = serverResult[1];
		} catch (Exception e) {
			_log.log("getConnURL() Error: " + e, 1);
			return null;
		}

		return result;
	}

	private long getCurrTimeSeconds() {
		Date d = new Date();
		// Whole seconds since the epoch, truncated.
		return ( d.getTime() / 1000 );

	}

	// Return url and alias of the destination machine.  Try to find a
	// server based on where request came from.  If not found in header,
	// try to look in the URL.  If not found in either, do Round Robin
	private String[] getServerURL(HttpServletRequest req, boolean retry_flag, String serverType) {
		Cookie c = null;
		String[] destMachine = { "", ""};
		String[] found = null;
		String temp;
		String alias;
		boolean isMLServer = false;

		try {

			// handle ML or iaws requests
			isMLServer = ! ( serverType.toUpperCase().equals(iAWS_STR.toUpperCase()) );
			if ( serverType.toUpperCase().equals(iAWS_STR.toUpperCase()) ) {
				c = findCookie(req);
	
				if ( c != null && retry_flag ) { // look up server stored in cookie
					_log.log("getServerURL() looking for cookie in Request HEADER..", 2);
					temp = c.getValue(); // format is jsessid@alias
					// get the alias machine stored in cookie
					StringTokenizer tok = new StringTokenizer(temp, "@");
					temp = tok.nextToken();
					if ( tok.hasMoreTokens() ) {
						alias = tok.nextToken();
						_log.log("getServerURL(): looking up alias: " + alias, 2);
						if ( (alias != null) && (alias.length() > 0) ) { // non-null
							temp = lookupAlias(alias, _iAWS_table);
							if ( (temp != null) && (temp.length() > 0) ) {
								destMachine[0] = addHttpProtocol(temp);
								destMachine[1] = alias;
								_log.log("getServerURL(): Found server from Req COOKIE HEADER: " + destMachine[0], 2);
								return destMachine;
							} else {
								// else server is down, continue to check other places for server
								found = null;
							}
						}
					} else
						_log.log("getServerURL(): WARNING! alias not found in Req cookie!", 2);
				}
			}

			if ( (found == null) && retry_flag && isMLServer==false ) { // try to look for cookie in path;jsessionid=xyz format sent by client
				_log.log("getServerURL() cookie not found in header, try to find cookie in url", 2);
				String theURI = req.getRequestURI();
				String sessId = null;

				// find the string jsessionid
				int x = 0;
				// Everything from "jsessionid" to the end of the URI is kept. The alias is the
				// text after the first '@', so "jsessionid=abc@node1" gives "node1".
				if ( (x = theURI.indexOf(IAWS_URL_COOKIE_NAME)) != -1 ) { // found it, get the session id
					sessId = theURI.substring(x);
				}

				// client may have turned off cookies? SessionId may still be in URL
				if ( sessId == null ) {
					sessId = req.getRequestedSessionId();
				}

				if ( sessId != null ) {
					StringTokenizer tok2 = new StringTokenizer(sessId, "@");
					temp = tok2.nextToken();
					if ( tok2.hasMoreTokens() ) { // else not found
						alias = tok2.nextToken();
						if ( (alias != null) && (alias.length() > 0 ) ) { // non-null
							temp = lookupAlias(alias, _iAWS_table);
							if ( (temp != null) && (temp.length() > 0) ) {
								destMachine[0] = addHttpProtocol(temp);
								destMachine[1] = alias;
								_log.log("getServerURL(): Found server from REWRITTEN URL COOKIE: " + destMachine[0], 2);
								return destMachine;
							} else {
								// else server is down, continue to check other places for server
								found = null;
							}
						}
					} else
						_log.log("getServerURL(): WARNING! alias not found in Url cookie!", 2);

				} // end if for checking jsessionid in url
			}

			if ( isMLServer ) { // handle ML request
				// An ml request without the ml-client-id header is refused. CLIENT_ID_ERROR
				// travels up through getConnURL to connectToServer, which returns null.
				String clientId = req.getHeader( "ml-client-id" );
				if ( clientId == null ) {
					_log.log("getServerURL():  ml-client-id header NOT FOUND in request headers! Aborting request.", 1);
					destMachine[0] = CLIENT_ID_ERROR;
					return destMachine;
				}

				MLClientIdNode node = getMLServerFromClientid( clientId );
				if ( node != null ) {
					_log.log("getServerURL() FOUND server from ML client list, server: " +
							node.getAddressPort(), 2);
					destMachine[0] = addHttpProtocol( node.getAddressPort() );
					return destMachine;
				} else {
					// else client id is either NOT in list or has TIMED OUT
					found = null; // continue to do round robin
				}

			}

			if ( found != null ) { // found it!
				return destMachine;
			}

			_log.log("getServerURL() cookie not found niether in header nor url, do RoundRobin", 2);

			// call round robin function
			destMachine = getRoundRobinServer(serverType);
			// A null from round robin means the picked server is marked down. The caller counts
			// that as a failed attempt and asks again.
			if ( destMachine != null ) {
				destMachine[0] = addHttpProtocol(destMachine[0]);
				_log.log("getServerURL(): Found server from ROUND ROBIN: " + destMachine[0], 2);
				return destMachine;
			}

		} catch ( Exception e ) {
			_log.log("getServerURL() Error: " + e, 1);
			return null;
		}

		return null;
	}

	// return a cookie from the request if found named JSESSIONID
	private Cookie findCookie(HttpServletRequest req) {
		Cookie c = null;
		Cookie[] cl = req.getCookies();
		if ( cl == null || cl.length == 0 )
			return null;

		// find the cookie named JSESSIONID
		for ( int i=0; i < cl.length; i+=1 ) {
			c = cl[i];
			if ( c == null ) continue;

			// The first cookie named exactly JSESSIONID wins; the match is case-sensitive.
			if ( (c.getName()).equals(IAWS_COOKIE_NAME) ) {
				return c;
			}
		}

		return null;
	}

	// given a machine alias return route url
	// returns null if not found!
	private String lookupAlias(String alias, Vector serverTable) {
		for ( int i = 0; i < serverTable.size(); i+=1 ) {
			ConfigNode node = (ConfigNode) serverTable.elementAt(i);
			// Aliases match exactly and case-sensitively, and the first matching entry is used.
			if ( (node.getAlias()).equals(alias) )
				return node.getRouteURL();
		}

		_log.log(" Redirector.lookupAlias(): Alias: " + alias + " NOT FOUND!", 2);
		return null;
	}

	// round robin between the iaws servers listed in the
	// config file by returning the address of the current server and
	// incrementing for the next time around
	// returns null if the server should be skipped because marked as "down"
	private synchronized String[] getRoundRobinServer(String serverType) {
		// Synchronized because the position counters are shared by all request threads. Each call
		// advances the counter even when the picked server is down, so the next call tries the
		// next entry; with 3 servers the order is 0, 1, 2, 0. An empty table makes elementAt
		// throw, and getServerURL catches that and returns null.
		ConfigNode node=null;
		String[] result = { "", "" };

		// handle ML servers as well
		if ( (serverType.toUpperCase().equals(iAWS_STR.toUpperCase())) || (serverType.toUpperCase() == iAWS_STR.toUpperCase()) ) {
			// Uses >= so any position at or past the end restarts at 0.
			if ( CURR_iAWS_SERVER_NUM >= MAX_iAWS_SERVER_NUM ) {
				CURR_iAWS_SERVER_NUM=0;
			}
			node = ( (ConfigNode) _iAWS_table.elementAt(CURR_iAWS_SERVER_NUM) );
			CURR_iAWS_SERVER_NUM+=1;
		} else { // ml
			if ( CURR_ML_SERVER_NUM >= MAX_ML_SERVER_NUM ) {
				CURR_ML_SERVER_NUM=0;
			}
			node = ( (ConfigNode) _ML_table.elementAt(CURR_ML_SERVER_NUM) );
			CURR_ML_SERVER_NUM+=1;
		}

		if ( node.isServerUp() ) {
			result[0] = node.getRouteURL();
			result[1] = node.getAlias();
			return result;
		} else {
			_log.log("getRoundRobinServer() Server: " + node.getRouteURL() +
				" is marked down!", 2);
			return null;
		}
	}

	// look up the ML server assigned to a client id
	synchronized private MLClientIdNode getMLServerFromClientid(String clientId) {
		// Times are whole seconds. With inTime 1000 and a timeout of 60, the entry is still used
		// at 1060 and dropped at 1061. Once an entry is removed, the client goes through round
		// robin and is added again on connect.
		MLClientIdNode node = (MLClientIdNode) _client_list.get(clientId);

		if ( node == null ) {
			_log.log("getMLServerFromClientid() returned null for clientid: " +
						clientId, 2);
			return null;
		} else if ( ( getCurrTimeSeconds() - node.getInTime()) > _ml_client_timeout) {
			// if too much time has elapsed, remove client-id from client list
			_log.log("ml-client-id FOUND but timeout ELAPSED! removing " +
					"client-id: " + clientId + " from list", 2);
			Object o = _client_list.remove(clientId);
			if ( o == null ) {
				_log.log("Failed to remove ml-client-id: " + clientId +
							" from list", 1);
			}

			return null;
		}
		else return node;

	}

	// add http protocol portion
	private String addHttpProtocol(String str) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		sb.append(str);

		return sb.toString();
	}

	private String getMachineAddrPort(HttpServletRequest req) {
		StringBuffer sb = new StringBuffer();
		String s=req.getServerName().trim();

		// strip a trailing '.' from the host name
		if ( s.endsWith(".") ) {
			// A name with a trailing dot, "host.example.com.", becomes "host.example.com" before
			// the port is appended.
			s = s.substring(0, s.length()-1);

		}

		sb.append(s);

		sb.append(':');
		sb.append(req.getServerPort());

		return sb.toString();
	}

	private String getRedirectorAddrPort() {
		StringBuffer sb = new StringBuffer();

		sb.append(_redirector_host);
		sb.append(':');
		sb.append(_redirector_port);

		return sb.toString();
	}

	// copy request headers as is from client's request to iaws station's
	// request
	private void copyRequestHeaders(HttpServletRequest req,
		URLConnection dest, String servlPref, String thealias) {

		Enumeration e = req.getHeaderNames();
		_log.log("CLIENT_REQUEST_HEADERS: ", 2);

		StringBuffer sb = new StringBuffer();

		while ( e.hasMoreElements() ) {
			String name = (String) e.nextElement();
			String value = req.getHeader(name);

			// if header is cookie, take off the "@machinealias" part
			if ( value.toUpperCase().indexOf("COOKIE") != -1 ) {
				StringTokenizer t2 = new StringTokenizer(value, "=");
				sb.append(t2.nextToken());
				sb.append("=");
				String temp = t2.nextToken();
				_log.log("Cookie value: " +temp, 2);
				StringTokenizer t3 = new StringTokenizer(temp, "@");
				sb.append(t3.nextToken());
	
				// set the request header
				dest.setRequestProperty(name, sb.toString());
	
				_log.log("\tcopied cookie header> " + name + ": " +
						sb.toString(), 2);

			} else {
				dest.setRequestProperty(name, value);
			}
		}

		// These added headers carry the prefix, the host:port the client addressed and the chosen
		// alias.
		dest.setRequestProperty("iAWS-Redirector-Prefix", servlPref);

		// host and port the client addressed
		dest.setRequestProperty("iAWS-Redirector-Addr-Port", getMachineAddrPort(req));

		// the machine alias of the chosen server
		dest.setRequestProperty("iAWS-Machine-Alias", thealias);
	}

	// wrapper function to write a single HTTP header to the output stream
	// return false fails
	private boolean outputHeader(OutputStream out, String name, String value) {
		StringBuffer sb = new StringBuffer();

		try {
			sb.append(name);
			sb.append(": ");
			sb.append(value);

			_log.log("\twrote header> " + sb.toString(), 2);

			// The CRLF is added after logging, so the log line holds no line break. Every header
			// is flushed as it is written.
			sb.append("\r\n");

			out.write(sb.toString().getBytes());
			out.flush();

		} catch ( Exception e) {
			_log.log("outputHeader() write Error! " + e.toString(), 1);
			return false;
		}

		return true;
	}

	private String removeAlias(String sess) {
		try {
			// "abc@node1" gives "abc"; an empty string gives null.
			StringTokenizer st = new StringTokenizer(sess, "@");
			if ( ! st.hasMoreTokens() ) return null;
			return st.nextToken();
		} catch ( Exception e ) {
			_log.log("removeAlias() session: " + sess + " Error: " + e, 1);
			return null;
		}
	}

	// copy request headers as is from client's request to iaws station's
	// request
	private boolean copyRequestHeadersSocket(HttpServletRequest req,
		Socket s, String servlPref, String thealias, String pathInfo, String serverType) {

		StringBuffer sb = new StringBuffer();
		StringBuffer cookieBuf = new StringBuffer();

		OutputStream out = null;

		String headerName="";
		boolean isChunked=false;
		int contentL=-1;
		BufferedInputStream in = null;
		int bytesRead=0;

		// if there is a GET query param portion
		String sq = req.getQueryString();

		// if thre is a jsessionid portion
		String sessId = req.getRequestedSessionId();

		try {
			out = s.getOutputStream();
			_log.log("CLIENT_REQUEST_HEADERS (SOCKET): ", 2);

			// the path is decoded, encode it again for the request line
			pathInfo = new URI(null, null, pathInfo, null).toASCIIString();

			// The request line carries the path percent-encoded again by URI, so "/a b" goes out
			// as "/a%20b". With a query string the session id is added for both server types;
			// without one, only for iaws. Example: "GET /app/page;jsessionid=abc?x=1 HTTP/1.1".
			if ( ( sq != null ) && (sq.length() > 0) ) {
				String t = req.getMethod() + " " + pathInfo;
				// add jsessionid to url if necessary
				if ( ( sessId != null ) && (sessId.length() > 0) ) {
					// removeAlias drops the "@alias" part, so the server sees only its own session
					// id.
					t += JSESSION_COOKIE + removeAlias(sessId);
				}
				sb.append(t).append("?").append(sq).append(" ");
				sb.append(req.getProtocol()).append("\r\n");
			} else {
				String t = req.getMethod() + " " + pathInfo;
				// add jsessionid to url if necessary (this url has NO "?")
				if ( ( sessId != null ) && (sessId.length() > 0) &&
					(serverType.toUpperCase().equals(iAWS_STR.toUpperCase()) ) ) {

					t += JSESSION_COOKIE + removeAlias(sessId);
				}
				sb.append(t).append(" ");
				sb.append(req.getProtocol()).append("\r\n");
			}

			// The request line is flushed on its own, before any header.
			out.write(sb.toString().getBytes());
			out.flush();
			_log.log(sb.toString(), 2);


			Enumeration e = req.getHeaderNames();

			while ( e.hasMoreElements() ) {
				headerName = (String) e.nextElement();
				String value = req.getHeader(headerName);

				// if header is cookie, take off the "@machinealias" part of the session cookie
				if ( headerName.toUpperCase().indexOf("COOKIE") != -1 ) {
					// Strips the alias only from the JSESSIONID value and keeps every other
					// cookie, so "JSESSIONID=abc@node1; x=1" becomes "JSESSIONID=abc; x=1". The
					// cookie name is matched case-sensitively.
					cookieBuf = new StringBuffer(value.replaceAll("(" + IAWS_COOKIE_NAME + "=[^;@]*)@[^;]*", "$1"));

					if ( ! outputHeader(out, headerName, cookieBuf.toString()) )
						return false;

				} else if ( headerName.toUpperCase().indexOf("CONTENT-LENGTH") != -1 ) {
					 // The line is rebuilt as "name: value" so getContentLength can split it. A
					 // value that is not an integer gives -1, and then no body is copied unless
					 // chunking is set.
					 contentL = getContentLength(headerName + ": " + value);

					// output the header unchanged
					if ( ! outputHeader(out, headerName, value) )
						return false;
				} else if ( headerName.toUpperCase().indexOf("TRANSFER-ENCODING") != -1 ) {
					// find out if theres CHUNKING used on the input		
					String[] tokens = getHeaderFromLine(headerName + ": " + value );
					if ( tokens[1].toUpperCase().indexOf("CHUNKED") != -1 ) {
						isChunked=true;
					} 

					// output the header unchanged
					if ( ! outputHeader(out, headerName, value) )
						return false;
				} else { // copy header as is to next hop
					if ( ! outputHeader(out, headerName, value) )
						return false;
				}
			}

			// output the servlet prefix
			StringBuffer s2 = new StringBuffer();
			// These headers are written after all of the client's own headers. They carry the
			// prefix the client used, the configured redirector host:port and the alias of the
			// chosen server.
			s2.append("iAWS-Redirector-Prefix: ").append(servlPref).append("\r\n");

			// host and port of the redirector
			s2.append("iAWS-Redirector-Addr-Port: ").append(getRedirectorAddrPort()).append("\r\n");

			// the machine alias of the chosen server
			s2.append("iAWS-Machine-Alias: ").append(thealias).append("\r\n");
			// tell the server the client connected over https
			if ( isHttpsOn(req) ) {
				// Sent only for https clients; for plain http the header is absent rather than
				// "off".
				s2.append("iAWS-Redirector-HTTPS: on").append("\r\n");
			}
			// end empty line
			s2.append("\r\n");

			// This block ends with the blank line, so it must be written before any body bytes.
			out.write(s2.toString().getBytes());
			out.flush();
			_log.log("\twrote req header> " + s2.toString(), 2);

			// Chunking takes priority over Content-Length. The Transfer-Encoding header was
			// forwarded unchanged, so the body goes to the server encoded as chunks again.
			if ( isChunked ) {
				_log.log("copyRequestHeaderSocket() using CHUNKING for socket reads..", 2);
				in = new BufferedInputStream(req.getInputStream());
				bytesRead = readWriteChunkedStream(in, out);
				_log.log("Size of chunked data read from client: "+bytesRead, 2);
			} else if ( contentL >= 0 ) {
				_log.log("copyRequestHeaderSocket() using CONTENT-LENGTH: " + contentL, 2);
				in = new BufferedInputStream(req.getInputStream());
				bytesRead = readWriteByteStream2(in, out, contentL);
			} else {
				// an empty request
				_log.log("copyRequestHeaderSocket() NO BODY (data) in request..", 2);
			}
		} catch ( Exception e ) {
			_log.log("copyRequestHeadersSocket() Error: " + e.toString(), 1);
			return false;
		}

		return true;
	}

	// splits a header line into its two parts: name[0] and value[1]
	// returns null if error encountered
	private String[] getHeaderFromLine(String header) {
		String[] headers = new String[2];

		int pos = -1;

		try {
			if ( header == null ) return null;

			pos = header.indexOf(':');
			if ( pos < 0 ) return null;
	
			headers[0] = header.substring(0, pos);
			headers[1] = header.substring(pos+1);

			return headers;
		} catch ( Exception e ) {
			_log.log("getHeaderFromLine() Error: " + e, 1);
			return null;
		}
	}

	// return the status code if found
	// else return -1
	// "HTTP/1.1 200 OK"
	private int getStatus(String line) {
		String temp="";

		try {
			if ( line == null )
				return -1;

			StringTokenizer st = new StringTokenizer(line, " ");
			if ( ! st.hasMoreTokens() ) return -1;

			temp = st.nextToken(); // skip first one (HTTP/1.1)
			if ( ! st.hasMoreTokens() ) return -1;

			temp = st.nextToken(); // <- this should be status code
			// "HTTP/1.1 200 OK" gives 200. A missing or non-numeric second token gives -1.
			return ( Integer.parseInt(temp) );
		} catch ( Exception e ) {
			_log.log("getStatus() Error: " + e, 1);
			return -1;
		}
	}

	// parses a given client request header and converts value portion to int
	// if returns -1 if none exists or an error is encountered
	private int getContentLength(String line) {
		String[] nameValue = { "", "" };
		int length = -1;

		try {
			nameValue = getHeaderFromLine(line);
			if ( nameValue == null )
				return -1;

			// The value is trimmed, so "Content-Length: 42" gives 42.
			length = Integer.parseInt(nameValue[1].trim());

		} catch (Exception e) {
			_log.log("getContentLength() Error: " + e, 1);
			return -1;
		}

		return length;
	}


	// Removes EOL from the given string
	private String removeEOL(String str) {
		int pos=-1;

		try {
			if ( (pos = str.indexOf("\r\n") ) == -1 )
				return str;

			return str.substring(0,pos);
		} catch ( Exception e ) {
			_log.log("removeEOL() Error: " + e, 1);
			return str;
		}

	}

	// modifies the iaws generated cookies from the iaws server
	// for fool the client to return the modified header to the server
	// adds the servlet prefix to the cookie path and appends the machine
	// alias to the session id
	private String fixServerHeader(String pathPref, String serverType, String thealias, String header, String contextPath) {
		// Only Set-Cookie headers from iaws servers are changed; ml cookies and all other headers
		// pass through. Example: "Set-Cookie: JSESSIONID=abc; Path=/app" with prefix
		// "/ctx/red/iaws", context path "/app" and alias "node1" becomes JSESSIONID=abc@node1 with
		// Path=/ctx/red/iaws/app. The client then sends the cookie back through the redirector,
		// carrying the alias.
		String newValue="";
		String[] nameValue = { "", "" };

		try {
			// find out if was set-cookie
			nameValue = getHeaderFromLine(header);
			if ( nameValue == null )
				return header;

			if ( (nameValue[0].trim().toUpperCase() == "SET-COOKIE") ||
				(nameValue[0].trim().toUpperCase().equals("SET-COOKIE")) ) {

				// do not fix if was ML
				if ( ! serverType.toUpperCase().equals(iAWS_STR.toUpperCase()) ) return header;

				// change the path portion of the cookie header
				newValue = changeCookiePath(nameValue[1], pathPref, contextPath);
				// The path is rewritten before the alias is appended.
				newValue = addMachineAlias(newValue, true, thealias);

				return ( nameValue[0] + ": " + newValue );
			} else {
				return header;
			}
		} catch ( Exception e ) {
			_log.log("fixServerHeader() Error: " + e, 1);
			return header;
		}
	}

	// reads/writes the stream character by character
	// returns the number of bytes read/written
	// use length as number of bytes to read if was not a chunked response
	private int readWriteStream(BufferedInputStream in, OutputStream out,
								int length) {
		int count = 0;
		String genBuf = "";
		int temp=-1;

		try {
			if ( length > 0 )
				_log.log("Socket read using content-length: " + length, 2);
			else
				_log.log("Socket read NOT using content-length", 2);

			temp = in.read(); // first char read
			while ( temp >= 0 ) { // retry while bytes are being read
				count += 1;
				genBuf += (char) temp;

				if ( (length > 0) && (count == length) ) break; // length was available

				if ( (count % READ_SIZE) == 0 ) {
					out.write(genBuf.getBytes());
					out.flush();
					genBuf = "";
				}

				temp = in.read();
			}

			// output the remainder
			out.write(genBuf.getBytes());
			out.flush();

			return count;
		} catch ( Exception e ) {
			_log.log("readWriteStream() Error: " + e.toString(), 1);
			return -1;
		}
	}

	// reads/writes the stream byte[]
	private void readWriteByteStream(BufferedInputStream in,
								OutputStream out, int length) {

		int temp=0;
		int numRead=0;

		try {
			byte[] genBuf = new byte[READ_SIZE];

			_log.log("readwritestream() attempt to read first bytes", 2);
			numRead = in.read(genBuf);

			while ( numRead >= 0 ) {
				temp += numRead;

				// stop when you read number specified
				// but immediately output what you just got
				if ( (length > 0) && (temp == length) ) {
					// A length of 0 or -1 copies until the end of the stream. Otherwise copying
					// stops when the running total reaches length.
					out.write(genBuf, 0, numRead);
					out.flush();
					break;
				}

				out.write(genBuf, 0, numRead);
				out.flush();

				numRead = in.read(genBuf);
			}

			_log.log("readWriteByteStream() Total bytes read: " + temp, 2);

			return;
		} catch ( Exception e ) {
			_log.log("readWriteByteStream() Error: " + e, 1);
			return;
		}
	}

	// reads/writes the stream byte[] and converts it into chunks
	private int readWriteChunkedStream(BufferedInputStream in,
								OutputStream out) {

		int count=0;
		int curr=0;

		try {
			byte[] genBuf = new byte[READ_SIZE];

			int temp = in.read();
			while ( temp >= 0 ) {
				count+=1;

				genBuf[curr] = (byte) temp;
				curr += 1;

				// Every full READ_SIZE buffer goes out as one chunk, so 1100 bytes become chunks
				// of 512, 512 and 76, then the last chunk. A null from ChunkEncoder ends the copy
				// with -1.
				if ( (count % READ_SIZE) == 0 ) { // read filled up buffer
					byte[] chunk = ChunkEncoder.createChunk(genBuf);
					if ( chunk == null ) return -1;
					out.write(chunk);
					out.flush();
					curr = 0;
				}

				temp = in.read();
			}

			// The zero-length last chunk ends the body and is sent even when no byte was read.
			if ( curr > 0 ) { // didn't fill up the last buffer, need to output
				byte[] chunk = ChunkEncoder.createChunk(genBuf, 0, curr);
				if ( chunk == null ) return -1;
				out.write(chunk);
				out.flush();
			}

			// "Send the sentinel"
			out.write(ChunkEncoder.createLastChunk().getBytes());
			out.flush();

			return count;
		} catch ( Exception e ) {
			_log.log("readWriteChunkedStream() Error: " + e.toString(), 1);
			return -1;
		}
	}



	// copies the stream in buffers of READ_SIZE bytes
	// returns the total number of bytes read/written
	// stops once length bytes have been read
	private int readWriteByteStream2(BufferedInputStream in, OutputStream out,
								int length) {
		int count=0;
		int curr=0;

		try {
			byte[] genBuf = new byte[READ_SIZE];

			_log.log("readWriteByteStream2() start reading/writing stream..", 2);

			int temp = in.read();
			while ( temp >= 0 ) {
				count+=1;
				genBuf[curr] = (byte) temp;
				curr += 1;

				// read SIZE reached in buffer
				if ( (count % READ_SIZE) == 0 ) {
					out.write(genBuf, 0, curr); // curr same as READ_SIZE
					out.flush();
					curr = 0; // reset buffer
				}

				// Stops after exactly length bytes, so a body of 1100 is written as 512, 512 and a
				// 76-byte remainder, and nothing beyond the body is read from the client.
				if ( count == length ) {
					break;
				}
				temp = in.read();
			}

			// output the remainder..
			if ( curr > 0 ) {
				_log.log("readWriteByteStream2() writing remaining bytes: " + curr, 2);
				out.write(genBuf,0, curr);
				out.flush();
			}

			genBuf = null;

			return count;

		} catch ( Exception e ) {
			_log.log("readWriteByteStream2() Error: " + e.toString(), 1);
			return -1;
		}
	}


	// given a cookie header, returns just the jsessionid value at
	// beginning of header as the first string
	private String[] parseCookie(String cookie) {
		int pos = -1;
		String[] tokens = new String[2];
		String t = "";

		try {
			if ( cookie == null )
				return null;

			StringTokenizer st = new StringTokenizer(cookie, ";");
			if ( ! st.hasMoreTokens() ) return null;
	
			t = st.nextToken();
			pos = cookie.indexOf('=');

			if ( pos < 0 ) return null;

			tokens[0] = t.substring(0,pos);
			tokens[1] = t.substring(pos+1);

			return tokens;
		} catch ( Exception e ) {
			_log.log("parseCookie() Error: " + e, 1);
			return null;
		}

	}

	// copy server response headers as is from iaws server's response to
	// client's response. Also copies message body.
	// header format is:
	// HTTP/1.1 200 OK CRLF
	// (headers delimited by CRLF)
	// CRLF
	// (message body)
	private HttpServletResponse copyResponseHeadersSocket(HttpServletResponse dest,
		boolean retry, String servlPref,
		Socket s, String serverType, String machineAlias) {

		StringBuffer sb = new StringBuffer();

		BufferedInputStream in = null;

		boolean sawLastEOL=false; // marks end of headers where 2nd CRLF is seen
		String genBuf;
		int temp;
		String[] headerNV;
		int contentL=-1;
		int status=-1;
		String contextPath=null;

		try {
			_log.log("SERVER_RESPONSE_HEADERS: ", 2);

			in = new BufferedInputStream(s.getInputStream());

			temp = in.read();

			while ( temp >= 0 ) {
				// CR and LF never enter the line buffer, so each finished line holds just the
				// header text, e.g. "Content-Length: 42".
				if ( temp != '\r' && temp != '\n' ) {
					sb.append((char) temp);
				}

				// A CR counts only together with the LF read right after it, and that LF is
				// consumed here. A CRLF that directly follows another CRLF is the blank line that
				// ends the header block. Any other byte clears sawLastEOL in the else branch
				// below.
				if ( ( temp == '\r' ) && ( in.read() == '\n' ) ) {
					if ( sawLastEOL ) {
						_log.log("End of headers reached.", 2);
						break;
					} else {
						_log.log("Seen Line< " + sb.toString(), 2);
						sawLastEOL=true;

						// Content-Length is not copied as a header. It goes to setContentLength
						// below and also bounds the body copy.
						if ( sb.toString().toUpperCase().indexOf("CONTENT-LENGTH") != -1) {
							contentL = getContentLength(sb.toString());
						} else if ( sb.toString().indexOf(CONTEXT_PATH) != -1 ) {
							headerNV = getHeaderFromLine(sb.toString());
							if ( headerNV != null ) {
								contextPath = headerNV[1]; // new custom header
							}
						} else if ( sb.toString().toUpperCase().indexOf("HTTP/") != -1 ) {
							// Any line containing "HTTP/" is taken as the status line, so
							// "HTTP/1.1 404 Not Found" sets 404. An unreadable code leaves the
							// response status as it was.
							status = getStatus(sb.toString());
							if ( status != -1 ) // if we couldn't get status, leave status unchanged
								dest.setStatus(status);
						} else { // fix the headers then output back to client
							genBuf = fixServerHeader(servlPref, serverType, machineAlias, sb.toString(), contextPath);
							headerNV = getHeaderFromLine(genBuf);
							if ( headerNV != null ) {
								if ( headerNV[0].toUpperCase().indexOf("SET-COOKIE") != -1 ) {
									_log.log("Adding cookie> " + headerNV[0] + "<=>" +
										headerNV[1], 2);
								}
								_log.log("ADDING " + headerNV[0] + ": " + headerNV[1],
									2);

								if ( headerNV[0].toUpperCase().indexOf("SET-COOKIE") != -1 ) {
									// Set-Cookie uses addHeader so several cookies in one response
									// all reach the client. Every other header uses setHeader, so
									// a repeated name keeps only its last value.
									dest.addHeader(headerNV[0], headerNV[1]); // keep every cookie
								} else
									dest.setHeader(headerNV[0], headerNV[1]);
							}
						}
						sb = new StringBuffer();
						genBuf = "";
					}
				} else
					sawLastEOL=false;

				temp = in.read();
		    }


			// A 204 response gets a zero length, and its body is never read from the server
			// socket.
			if ( status == 204 ) {
				dest.setContentLength(0); // status no message body for client
			}

			if ( contentL != -1 ) {
				dest.setContentLength(contentL);
			}

			if ( status != 204 ) {
				// With no Content-Length (contentL is -1) the body is copied until the server
				// closes the connection.
				readWriteByteStream(in, dest.getOutputStream(), contentL);
			}

			_log.log("copyResponseHeadersSocket() finished copying server's response successfully",
				2);

			s.close(); // close our half
		} catch ( Exception e ) {
			_log.log("copyResponseHeadersSocket() Error: " + e, 1);
		}

		return dest;
	}


	// takes a cookie header and appends "@[machineAlias]" to the session
	// cookie part, so the cookie refers to the iaws server machine-alias
	private String addMachineAlias(String header, boolean isSessionCookie,
		String machineAlias) {

		StringBuffer sb = new StringBuffer();

		_log.log("alias passed in: " + machineAlias, 2);
		sb.append("");

		StringTokenizer st = new StringTokenizer(header, ";");

		while ( st.hasMoreTokens() ) {
			String t = st.nextToken();

			int pos=-1;
			if ( isSessionCookie ) {
				pos = t.indexOf(IAWS_COOKIE_NAME);
			} else { // must be ml cookie
				pos = t.indexOf(ML_COOKIE_NAME);
			}

			// "@alias" is appended to every token that contains the cookie name, e.g.
			// "JSESSIONID=abc" becomes "JSESSIONID=abc@node1". Other tokens are joined again with
			// ';'.
			if ( pos != -1 ) {
				sb.append(t);
				sb.append("@");
				sb.append(machineAlias);
			} else {
				if ( sb.length() > 0 ) sb.append(";");
				sb.append(t);
			}

		}

		return sb.toString();
	}

	// replaces the cookie path with the servlet prefix followed by the
	// server's context path, so the client sends the cookie back through
	// the redirector
	private String changeCookiePath(String cookieV, String servlPref, String contextPath) {
		StringBuffer beg = new StringBuffer();
		StringBuffer end = new StringBuffer();

		int pos=-1;
		boolean pathHeader=false;
		String rem="";
		boolean begPart=true;

		// if path header doesn't exist in cookie, leave unchanged
		if ( ( pos = cookieV.toUpperCase().indexOf("PATH=") ) == -1 ) {
			// A cookie without a Path attribute keeps its path unchanged.
			return cookieV;
		}

		beg.append("");
		end.append("");

		// find the portion between Path= and ;
		StringTokenizer st = new StringTokenizer(cookieV, ";");

		while ( st.hasMoreTokens() ) {
			String t = st.nextToken();

			if ( ( pos = t.toUpperCase().indexOf("PATH=") ) != -1 ) {
				pathHeader = true;
				rem = t;
			} else if ( ! pathHeader ) { // parts before the path attribute
				if ( begPart ) {
					beg.append(t);
					begPart=false; // turn off the flag
				} else {
					beg.append(";");
					beg.append(t);
				}
			} else { // parts after the path attribute
				end.append(";");
				end.append(t);
			}
		}

		// tokenize rem and extract the path value
		st = new StringTokenizer(rem, "=");
		// The old path value is discarded. An empty "Path=" has no second token, so nextToken
		// throws and fixServerHeader returns the header unchanged.
		st.nextToken(); // Path
		String lastTok = st.nextToken();

		// the new path attribute
		StringBuffer finalS = new StringBuffer();
		if ( lastTok != null ) {
			finalS.append(";");
			finalS.append("Path=");
			finalS.append(servlPref);
			if (contextPath != null)
				finalS.append(contextPath.trim());
		} else {
			finalS.append(";Path=/");
		}

		// the beginning part, the changed middle, the unchanged last part
		return beg.toString() + finalS.toString() + end.toString();
	}

	// generates a new cookie object from the string cookieStr
	// given a cookie string, attempts to generate a new cookie
	// with similar attributes (max-age, etc)
	private Cookie generateCookie(String cookieStr, String servlPath) {
		Cookie c = null;
		String temp="";
		StringTokenizer t1;
		StringTokenizer t2; // for parsing tokens

		try {
			if ( cookieStr == null ) return c;

			// generate cookie based on cookie string returned to client
			t1 = new StringTokenizer(cookieStr, ";");

			while ( t1.hasMoreTokens() ) { // make new cookie
				t2 = new StringTokenizer(t1.nextToken(), "=");
				while ( t2.hasMoreTokens() ) {
					String cookieName = t2.nextToken();
					// Attributes are applied to the cookie built from the iAWStransient token,
					// which is renamed JSESSIONID. An attribute that comes before that token hits
					// the null cookie, and the method returns null.
					if ( cookieName.toUpperCase().startsWith(
						"IAWSTRANSIENT") ) {
						// rename cookie to JSESSIONID
						c = new Cookie("JSESSIONID", t2.nextToken());
					} else if ( cookieName.toUpperCase().startsWith("EXPIRES") ) {
						temp = t2.nextToken();
						// Any Expires value sets a max age of 1800 seconds; the date itself is not
						// read.
						c.setMaxAge(1800);
					} else if ( cookieName.toUpperCase().startsWith("DOMAIN") ) {
						c.setDomain(t2.nextToken());
					} else if ( cookieName.toUpperCase().startsWith("PATH") ) {
						temp = t2.nextToken();
						c.setPath(servlPath + temp);
					} else if ( cookieName.toUpperCase().startsWith("SECURE") ) {
						temp = t2.nextToken();
						boolean isSecure = false;
						if ( temp.toUpperCase().equals("TRUE") )
							isSecure=true;

						c.setSecure(isSecure);
					} else if ( cookieName.toUpperCase().startsWith("VERSION") ) {
						c.setVersion((new Integer(t2.nextToken())).intValue());
					} else if ( cookieName.toUpperCase().startsWith("COMMENT") ) {
						c.setComment(t2.nextToken());
					}
				}
			}

		} catch (Exception e) {
			_log.log("iawsRedirector.generateCookie() Error: " + e, 1);
			return null;
		}

		return c;
	}

	// converts a Cookie object into a String
	private String getCookieString(Cookie c) {
		StringBuffer sb = new StringBuffer();

		sb.append(c.getName() + "=");
		sb.append(c.getValue() + ";");
		// Expires is written as the max age in seconds.
		sb.append("Expires=" + c.getMaxAge() + ";");
		sb.append("Domain=" + c.getDomain() + ";");
		sb.append("Path=" + c.getPath() + ";");

		return sb.toString();
	}

	// take a url and return address:port
	private String[] getAddrPort(String url) {
		StringTokenizer st = new StringTokenizer(url.substring(7), ":");
		String[] result = { "", "" };

		result[0] = st.nextToken();

		if ( ! st.hasMoreTokens() ) {
			result[1] = "80"; // default port
		} else
			result[1] = st.nextToken();

		return result;
	}

	// add the client-id of the request to the client list so
	// future requests from the same client will be serviced by the same
	// ML server.
	// address - in format address:port
	synchronized private void addClientIdToList(String address, HttpServletRequest req) {
		// Only requests that carry an ml-client-id header are recorded. The address is "host:port"
		// as split from the route URL.
		String clientId = req.getHeader( "ml-client-id" );
		if ( clientId == null ) {
			_log.log("addClientIdToList() client-id is null!", 1);
			return;
		}

		// put replaces any earlier entry, so the timeout counts from the latest successful
		// connection, not the first.
		MLClientIdNode node = new MLClientIdNode( address, getCurrTimeSeconds() );
		_client_list.put( clientId, node );
	}

	// remove the client of the request from the client id list
	synchronized private void removeClientIdFromList(HttpServletRequest req) {
		String clientId = req.getHeader( "ml-client-id" );
		MLClientIdNode node = (MLClientIdNode) _client_list.remove(clientId);
		if ( node == null ) {
			_log.log("Failed to remove ml-client-id from client list: " +
							clientId, 1);
		}

		return;
	}

	// connect to a server and send it the request, retrying with other
	// servers on failure
	// retry - passed on to getConnURL function
	//	so it will know whether or not to look for a cookie
	// Returns null if the ML client-id header is missing.
	// serverType -> iaws | ml
	private ConnInfo connectToServer(HttpServletRequest req, String pathInfo,
		String serverType, String pathPrefix) throws ServletException {
		// Loops until a socket is opened. A missing server (null from getConnURL) and a socket
		// error each count as one attempt. checkMaxAttempt throws ServletException once the
		// attempts reach the table size, and service answers that with 504. After the first
		// failure retry is false, so cookie and URL lookups are skipped and only round robin is
		// used, plus the client list for ml.
		boolean knock=true;
		boolean retry=true;
		int attemptCount=0;
		String prevHost="";
		ConnInfo result = null;
		int port;
		String[] connection = {"", "", ""};

		boolean iAWSServer = ! serverType.toUpperCase().equals(ML_STR.toUpperCase());


		while ( knock ) {
			try {
	
				// find the next server to connect to
				// also handles client-id headers for the ml server
				connection = getConnURL(req, retry, pathInfo, serverType);
	
				if ( connection == null ){
					// server not found, try getConnURL giving the Round Robin Server
					attemptCount+=1;
					_log.log( "connectToServer: result[] is null! attempCount: "
						+ attemptCount, 2);
	
					// Must run before continue; without it, a table with every server down would
					// loop forever.
					checkMaxAttempt(serverType, attemptCount);
					knock = true;
					retry=false;
					continue;
				} else if ( connection[0].equals( CLIENT_ID_ERROR ) ) {
					// ml client-id return by request was not valid
					// abort attempt
					return null;
				} else
					prevHost = connection[1];
	
				result = new ConnInfo();
				result.alias = connection[2];
	
				String arr[] = getAddrPort(connection[1]);
	
				try {
					port = Integer.parseInt(arr[1]);
				} catch ( Exception e ) {
					// A port that is not a number falls back to 80.
					port = 80;
				}
	
				_log.log("connectToServer() trying socket(" +
					arr[0] + "," + port + ")", 2);
	
				Socket skt=new Socket(arr[0], port);
				result.socket = skt;
	
				// if a ML connection successfully reaches the server
				// add the client-id into list
				if ( ! iAWSServer ) {
					// The client id is recorded before the request is sent, and it is removed
					// again if sending fails or an exception follows.
					addClientIdToList(arr[0]+":"+arr[1], req);
				}
	
				// A false return here only drops the ml client id. The loop still ends, and the
				// response is read from the same socket.
				if ( ! copyRequestHeadersSocket(req, skt, pathPrefix,
					connection[2], pathInfo, serverType) ) {
	
					// only remove client id if we're connecting to an ML server
					if ( ! iAWSServer ) {
						removeClientIdFromList(req);
					}
				}
	
				// if we get here, it either worked or it didn't
				knock=false;
	
			} catch ( Exception e) {
				attemptCount+=1;
				_log.log( "connectToServer() Error: " + e.toString() +
					"; AttempCount: " + attemptCount, 2);
	
				markServerDown( serverType, prevHost);
	
				// cleanup if error!
				if ( ! iAWSServer ) {
					removeClientIdFromList(req);
				}
		
				checkMaxAttempt(serverType, attemptCount);
	
				retry=false;
				knock=true;
			}
		}

		return result;
	}

	// if the attempt count has reached the maximum, then stop
	// altogether with an error
	private void checkMaxAttempt(String serverType, int count) throws ServletException {
		// Any type other than iaws counts against the ml table size. With 2 iaws servers the
		// second failed attempt throws; with an empty table the first one does.
		String err = "Redirector: could not find a server to handle request, all servers are down!";

		// no sense to continue if have exceeded the maximum number of
		// servers for which to check for the particular server type
		if( ! ( (serverType.toUpperCase().equals(iAWS_STR.toUpperCase())) ||
			(serverType.toUpperCase() == iAWS_STR.toUpperCase()) ) ) { // not iAWS
			if ( count >= MAX_ML_SERVER_NUM ) {
				throw new ServletException(err);
			}
		} else if ( count >= MAX_iAWS_SERVER_NUM ) { // is iAWS
			throw new ServletException(err);
		}
	}

	// marks the server located at serverUrl as down in the table so it
	// won't be routed to
	private void markServerDown(String serverType, String serverUrl) {
		Vector table;

		// check if do iAWS or ML server
		if ( (serverType.toUpperCase().equals(iAWS_STR.toUpperCase())) ||
			(serverType.toUpperCase() == iAWS_STR.toUpperCase()) ) {
			table = _iAWS_table;
		} else {
			table = _ML_table;
		}

		for ( int i = 0; i < table.size(); i+=1 ) {
			ConfigNode c = (ConfigNode) table.elementAt(i);
			if ( ( addHttpProtocol(c.getRouteURL()).equals(serverUrl) ) ||
				( addHttpProtocol(c.getRouteURL()) == serverUrl ) ) {

				c.setServerUp(false);
				_log.log(" Server: " + serverUrl + " IS MARKED DOWN!", 1);
				return;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	/////////////////////// ADMIN CLASSES /////////////////////////////////
	private void redirectorAdmin(HttpServletRequest req,
					HttpServletResponse res, String routeId) {
		try {
			// The userid and password come from request parameters and must equal the configured
			// ones exactly. Otherwise the answer is 401 and nothing is listed.
			String userid = req.getParameter("userid");
			String password = req.getParameter("password");
			if ( userid == null || password == null ||
				! userid.equals(_admin_userid) || ! password.equals(_admin_password) ) {
				_log.log("redirectorAdmin(): wrong userid/password for admin request", 1);
				res.sendError(401, "Wrong admin userid/password");
				return;
			}

			// "/r1" gives route id "r1"; an empty route id lists every server.
			if ( routeId.startsWith("/") ) {
				routeId = routeId.substring(1);
			}

			StringBuffer sb = new StringBuffer();
			listServers(sb, iAWS_STR, _iAWS_table, routeId);
			listServers(sb, ML_STR, _ML_table, routeId);

			res.setStatus(200);
			res.setContentType("text/plain");
			res.getOutputStream().write(sb.toString().getBytes());
			_log.log("redirectorAdmin(): listed servers for route id: " + routeId, 2);
		} catch ( Exception e ) {
			_log.log("redirectorAdmin() Error: " + e, 1);
		}
	}

	// appends a line per server of the table: type, route id, route url,
	// alias and UP or DOWN; only the servers of routeId unless it is empty
	private void listServers(StringBuffer sb, String serverType, Vector table, String routeId) {
		for ( int i = 0; i < table.size(); i+=1 ) {
			ConfigNode node = (ConfigNode) table.elementAt(i);
			// Route ids match case-insensitively. Each server gives one line, e.g. "iaws r1
			// host1:8080 node1 UP".
			if ( routeId.length() > 0 && ! node.getRouteId().equalsIgnoreCase(routeId) )
				continue;

			sb.append(serverType).append(' ');
			sb.append(node.getRouteId()).append(' ');
			sb.append(node.getRouteURL()).append(' ');
			sb.append(node.getAlias()).append(' ');
			sb.append(node.isServerUp() ? "UP" : "DOWN").append("\n");
		}
	}

	// servlet service method (doGet and doPost)
	public void service(HttpServletRequest req,
		HttpServletResponse res) throws ServletException, IOException {
		ConnInfo theCon = null;
		String serverType="";
		String pathInfo = "";

		try {
			_log.log("************************** NEW REQUEST ******************", 2);

			printDebugHeaders(req);

			// A URI with no iaws, ml or admin in the servlet path or the first path segment is
			// answered with 400.
			String[] destInfo = pathInfo(req);
			if ( destInfo == null ) {
				_log.log("Malformed URI, need to specify route_id", 1);
				res.sendError(400,"Malformed URI, need to specify route_id");
				return;
			}

			pathInfo = destInfo[0]; // get the path
			serverType = destInfo[1]; // get if a request going to iaws or ml server
			String pathPref = destInfo[2]; // get the servlet prefix

			_log.log("destInfo[0]: " + destInfo[0] + " destInfo[1]: " + destInfo[1] + " destInfo[2]: " + destInfo[2],
				2);

			// check if it is an admin request
			if ( serverType.equals(ADMIN_STR) ) {
				// if is an admin request, handle separately
				// and do not route
				redirectorAdmin(req, res, pathInfo);
				// Admin requests are answered here and never routed.
				return;
			}

			// A ServletException from here means every attempt failed and becomes 504. Any other
			// exception becomes 500 with its text.
			theCon = connectToServer(req, pathInfo, serverType, pathPref);

			// A null connection means the ml-client-id header was missing; no error status is set
			// here.
			if ( theCon == null ) {
				_log.log("service(): Connection to server NOT successful!", 1);
				return;
			}

			copyResponseHeadersSocket(res, false, pathPref, theCon.socket, serverType, theCon.alias);
		} catch ( ServletException se ) {
			_log.log("service() ERROR: No destination server available to handle request"
					+ se.toString(), 1);
			res.sendError(504,"No destination server available to handle request");
		} catch ( Exception e ) {
			_log.log("Redirector Error: " + e.toString(), 1);
			res.sendError(500, e.toString());
		}

		return;
	}

	public void destroy() {
		_log.log( "Exiting....", 2);

	}

	public static int myStaticInt = 0;

}
