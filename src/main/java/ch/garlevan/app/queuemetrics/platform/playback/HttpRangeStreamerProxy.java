package ch.garlevan.app.queuemetrics.platform.playback;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small class that allows to transfer part of an HTTP document from one server
 * to the output to the client - provided than the downstream server supports HTTP
 * range headers.<br/>
 * <br/>
 * This class does not directly support 'fanout', in order to keep the code simpler.
 * In order to do that just use one instance of HttpRangeStreamer per client.
 *
 */
public class HttpRangeStreamerProxy {

	
	private static final Logger logger = LoggerFactory.getLogger(HttpRangeStreamerProxy.class);
	
	URL url = null;
	String filename = null;
	Map<String, String> headers = new HashMap<>();
	
	int status = -1;
	long bytesThrough=0;
	int  chunksThrough=0;
	/**
	 * Starts true and is cleared only when the status falls in 200..300, so a request that never
	 * connects still reports an error.
	 */
	boolean connectionError = true;
	boolean streamingError = false;
	Map<String, List<String>> responseHeaders = new HashMap<>();

	long startedAt = 0;
	long connectedAt = 0;
	long finishedAt = 0;
	
	

	/**
	 * Build an HttpRangeStreamer for a valid URL
	 * @param url
	 * @return
	 * @throws IllegalArgumentException if the URL is null
	 */
	public static HttpRangeStreamerProxy build(URL url) {
		HttpRangeStreamerProxy hrss = new HttpRangeStreamerProxy();
		if (url == null ) throw new IllegalArgumentException("URL cannot be null");
		hrss.url = url;
		logger.info("HttpRangeStreamer created for: " + url.toString());
		
		// Inject the headers
		hrss.withHeader("User-Agent", "Vendorix QueueMetrics 26.01.1 29 - 2026.02.26-14:40 - b35a04fa2cf@bug7633");
		return hrss;
	}
	
	
	/**
	 * Build an HttpRangeStreamer for a string; a malformed URL is logged
	 * and ends up as a null URL.
	 * @param sURL
	 * @return
	 */
	public static HttpRangeStreamerProxy build(String sURL) {
		URL url = null;
		try {
			url = new URL(sURL);
		} catch (MalformedURLException e) {
			logger.error("Malformed URL: '" + sURL + "'");
		}
		// A malformed URL arrives here as null, so after logging it this overload throws
		// IllegalArgumentException as well.
		return build(url);
	}
	
	
	/**
	 * Define a default "content-disposition" filename.<br/>
	 * 
	 * @param filename
	 * @return
	 */
	public HttpRangeStreamerProxy withFilename(String filename) {
		this.filename = filename;
		return this;
	}
	
	/**
	 * Set a HTTP header explicitely
	 * @param name
	 * @param value
	 * @return
	 */
	public HttpRangeStreamerProxy withHeader( String name, String value) {
		// Header values (e.g. cookies) are not logged
		logger.info("Adding: " + name);
		// put replaces any earlier value, so a header added twice keeps only its last value;
		// repeated incoming values collapse the same way.
		this.headers.put(name, value);
		return this;
	}
	
	
	
	
	/**
	 * Stream using headers automatically imported from the request coming from our client
	 * @param request
	 * @param response
	 */
	public long stream( HttpServletRequest request, HttpServletResponse response ) {
		
		this.startedAt = System.currentTimeMillis();
		HttpURLConnection hUC = null;
		
		try {
			
			// Set the correct incoming headers
			transferRequestHeaders(request, "Accept", "Range", "If-Range", "Cookie", 
													"accept-language", "referer" );
			
			// Open
			hUC = openConnection();
			
			// Time to stream
			this.connectedAt = System.currentTimeMillis();
			
			// Post the content of the reply back to the client; an upstream that could not be
			// reached is a Bad Gateway.
			response.setStatus( hUC == null ? HttpServletResponse.SC_BAD_GATEWAY : this.status );
			
			// Only statuses 200 to 300 copy headers and body; a 206 reply to a Range request falls
			// inside this range.
			if ( this.status >= 200 && this.status <= 300 ) {
				// HTTP Ok
				this.connectionError = false;
				
				// HTTP has been started successfully - get those headers
				// back first to the client
				transferResponseHeaders(response, "Accept-Ranges", 
												"Content-Range", 
												"Content-Length", 
												"Transfer-Encoding",
												"Cache-Control",
												"Content-Type" );
			
				// If we have a sensible name for this filename, use it
				if ( this.filename != null ) {
					response.setHeader("Content-Location", this.filename);
					response.setHeader("Content-Disposition", "inline; filename=\"" + filename + "\"");
				}
					
				// Now copy the data back to the client
				copyDataBackToBack(hUC,response);
			} else {
				// HTTP error
				this.connectionError = true;
				logger.error("HTTP Error:" + this.status 
						+ " Response headers: "  
						+ responseHeaders);
			}
		} catch ( Throwable t ) {
			logger.error("Unexpected error in main loop" , t);
		} finally {
			// hUC is null when openConnection failed, and then there is nothing to disconnect.
			if ( hUC != null ) {
				try {
					hUC.disconnect();
				} catch ( Throwable t ) {
					logger.error("When closing connection" , t);
				}
			}
		}
		
		// Stays 0 when the body was never copied.
		return this.bytesThrough;
	}
	
	
	protected HttpURLConnection openConnection() {
		HttpURLConnection hUC = null;
		try {
			hUC = (HttpURLConnection) url.openConnection();
			// Redirects are followed, so the status and headers come from the final response.
			hUC.setInstanceFollowRedirects(true);
			hUC.setRequestMethod("GET");
			
			for ( Map.Entry<String, String> nv: this.headers.entrySet()) {
				hUC.setRequestProperty(nv.getKey(), nv.getValue());
			}
			hUC.setDoOutput(false);
			hUC.setDoInput(true);
			
			// getResponseCode sends the request, so all request properties must be set before this
			// call.
			this.status = hUC.getResponseCode();
			this.responseHeaders = hUC.getHeaderFields();
		} catch (IOException e) {
			this.streamingError = true;
			logger.error("Error opening stream" , e);
			hUC = null;
		}
		return hUC;
	}
	
	
	protected void transferResponseHeaders( HttpServletResponse response, String ... names ) {

		for ( String name: names ) {
			// Header names are matched ignoring case, as upstreams may write them in any case.
			for ( Map.Entry<String, List<String>> header: this.responseHeaders.entrySet() ) {
				if ( name.equalsIgnoreCase(header.getKey()) ) {
					for ( String value: header.getValue()) {
						// setHeader replaces, so for a repeated header only the last value reaches the
						// client.
						response.setHeader(name, value);
					}
				}
			}
		}
	}
	
	
	
	protected void transferRequestHeaders( HttpServletRequest request, String ... names ) {
		
		for ( String name: names ) {
			for ( String h: Collections.list( request.getHeaders(name) ) ) {
				this.withHeader(name, h);
			}
		}
	}
	
	
	
	protected void transferAllRequestHeaders( HttpServletRequest request ) {
		
		for ( String name: Collections.list(request.getHeaderNames()) ) {
			for ( String h: Collections.list( request.getHeaders(name) ) ) {
				this.withHeader(name, h);
			}
		}
	}
	
	/**
	 * Do the actual data pass to pass the stuff back to the client
	 * @param hUC
	 * @param response
	 */
	protected void copyDataBackToBack(HttpURLConnection hUC, HttpServletResponse response) {
		
		// Cleared here so the flag reflects only the body transfer.
		this.streamingError = false;
		InputStream is = null;
		BufferedInputStream bis = null;
		OutputStream os = null;
		
		try {
			is = hUC.getInputStream();
			bis = new BufferedInputStream(is);
			
			os = response.getOutputStream();
			
			int bytesRead = -1;
			byte[] buffer = new byte[4096];
			
			while ((bytesRead = bis.read(buffer)) != -1) {
				// One chunk is one read of at most 4096 bytes; e.g. 10000 bytes takes at least 3
				// chunks.
				this.bytesThrough += bytesRead;
				this.chunksThrough += 1;
				os.write(buffer, 0, bytesRead);
			}
			
			os.flush();
		} catch (IOException e) {
			// Note that we might have been connected, but the body has broken on the way
			// through, e.g. if the client unexpectedly hangs up
			this.streamingError = true;
			String err = U.stringifyException(e);
			String stats = " after " + this.bytesThrough + " bytes / " + this.chunksThrough + " chunks.";
			// Client hang-ups are recognised from the stack trace text and logged without the
			// trace.
			if ( err.contains("Broken pipe")) {
				logger.error("Client aborted (1)" + stats);
			} else if ( err.contains("ClientAbortException")) {
				logger.error("Client aborted (2)" + stats);
			} else {
				logger.error("Transfer Back2back error" + stats , e);
			}
		} finally {
			// Close failures are swallowed so they cannot mask how the transfer ended.
			closeNoLogging(bis);
			closeNoLogging(is);
			closeNoLogging(os);
		}
		
		// Set only when copying ran; otherwise it stays 0.
		this.finishedAt = System.currentTimeMillis();
	}
	
	
	
	public String report() {
		return Str.str(	"HTTP Status: "  + this.status,
						" Downloaded:" 	 + this.bytesThrough,
						" bytes in "     + this.chunksThrough,
						" chunks\n",
						"Errors: ",
						"" + this.connectionError,
						" Broken dl:" + this.streamingError,
						"\n",
						"Took: " + (this.connectedAt - this.startedAt),
						"ms connection - ",
						(this.finishedAt-this.connectedAt) +"ms streaming");
	}
	
	
	
	private static void closeNoLogging( Closeable cc ) {
		if ( cc != null ) {
			try {
				cc.close();
			} catch ( Throwable t ) {
				// empty
			}
		}
	}
	
	
	
	public long totalDurationMs() {
		// E.g. started at 1000 and connected at 1250 with no body copied gives 250 ms.
		if ( this.finishedAt == 0 ) return this.connectedAt - this.startedAt; // Streaming has not finished
		return this.finishedAt - this.startedAt;
	}
}
