// Stand-in for an IAWS or ML application server (the real ones are other programs).
// It answers every request with 200 and a text/plain echo of it: a first line
// "NAME METHOD REQUEST-URI", then the request's header lines as received, then its body.
// Like an application server it names its context path and, to a request without a
// JSESSIONID cookie, hands out a new session cookie. JDK only.
// Run as: java stubs/Backend.java PORT NAME
package welredex.redirector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Backend extends Thread {
	private ServerSocket _server;
	private String _name;
	private int _sessions = 0;

	public Backend(int port, String name) throws IOException {
		_server = new ServerSocket(port);
		_name = name;
	}

	public static void main(String[] args) throws IOException {
		new Backend(Integer.parseInt(args[0]), args[1]).start();
		System.out.println(args[1] + " listening on port " + args[0]);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void close() throws IOException {
		_server.close();
	}

	public void run() {
		try {
			while ( true ) {
				final Socket s = _server.accept();
				// a thread per connection: one that sends nothing only holds its own
				new Thread() {
					public void run() {
						answer(s);
					}
				}.start();
			}
		} catch ( IOException e ) {
			// closed
		}
	}

	private synchronized int newSession() {
		_sessions += 1;
		return _sessions;
	}

	private void answer(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String line = readLine(in);
			if ( line == null ) return; // connected and closed without a request

			String[] requestLine = line.split(" ");
			ByteArrayOutputStream echo = new ByteArrayOutputStream();
			echo.write((_name + " " + requestLine[0] + " " + requestLine[1] + "\n").getBytes());

			int length = 0;
			boolean chunked = false;
			boolean hasSession = false;
			while ( (line = readLine(in)) != null && line.length() > 0 ) {
				echo.write((line + "\n").getBytes());
				String lower = line.toLowerCase();
				if ( lower.startsWith("content-length:") ) {
					length = Integer.parseInt(line.substring(15).trim());
				} else if ( lower.startsWith("transfer-encoding:") && lower.indexOf("chunked") != -1 ) {
					chunked = true;
				} else if ( lower.startsWith("cookie:") && line.indexOf("JSESSIONID=") != -1 ) {
					hasSession = true;
				}
			}
			echo.write('\n'); // the empty line that ends the headers

			if ( chunked ) {
				int size;
				while ( (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0 ) {
					readBytes(in, size, echo);
					readLine(in); // CRLF after the chunk
				}
				while ( (line = readLine(in)) != null && line.length() > 0 ) ; // trailers
			} else {
				readBytes(in, length, echo);
			}

			StringBuffer head = new StringBuffer("HTTP/1.1 200 OK\r\n");
			head.append("iAWS-Redirector-ContextPath: /app\r\n");
			if ( ! hasSession ) {
				head.append("Set-Cookie: JSESSIONID=").append(_name).append(".").append(newSession()).append("; Path=/app\r\n");
			}
			head.append("Content-Type: text/plain\r\n");
			head.append("Content-Length: ").append(echo.size()).append("\r\n\r\n");

			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes());
			echo.writeTo(out);
			out.flush();
		} catch ( Exception e ) {
			System.err.println(_name + ": " + e);
		} finally {
			try {
				s.close();
			} catch ( IOException e ) {
			}
		}
	}

	// a line without its CRLF; null at the end of the stream
	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ( (c = in.read()) != -1 && c != '\n' ) {
			if ( c != '\r' ) sb.append((char) c);
		}
		if ( c == -1 && sb.length() == 0 ) return null;
		return sb.toString();
	}

	private static void readBytes(InputStream in, int count, ByteArrayOutputStream to) throws IOException {
		for ( int i = 0; i < count; i += 1 ) {
			int c = in.read();
			if ( c == -1 ) throw new IOException("body cut short");
			to.write(c);
		}
	}
}
