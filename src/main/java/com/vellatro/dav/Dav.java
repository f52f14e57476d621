/*
 * Abstract base for an Android WebDAV client built around one Apache HttpClient with a
 * single-connection manager, a shared HTTP context and a custom trust manager. Requests go through
 * executeRequest, which uses executionWrapper for retries. It then switches to preemptive Basic
 * authentication on a 404, follows 301/302/307 redirects itself, and passes any other response to
 * the request's own handleResponse. Optional gzip interceptors ask for compressed replies and
 * inflate them. Credential, user-agent, timeout and trusted-certificate setters change the shared
 * client, so they apply to every later request.
 */
package com.vellatro.dav;

import android.os.SystemClock;
import android.util.Log;

import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.dav.methods.DavOptions;
import com.vellatro.dav.methods.DavPropFind;
import com.vellatro.dav.methods.DavRequestBase;
import com.vellatro.dav.multistatus.DavCurrentUserPrincipal;
import com.vellatro.dav.multistatus.DavProperty;
import com.vellatro.dav.multistatus.DavResponse;
import com.vellatro.dav.multistatus.DavStringProperty;
import com.vellatro.dav.multistatus.ResponseListener;
import com.vellatro.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public abstract class Dav {

	private final static String TAG = Dav.class.getName();
	/**
	 * Request methods for which mGzipRequestInterceptor does not ask for gzip responses.
	 */
	private static final Set<String> COMPRESSION_EXCEPTIONS = StringUtils.makeSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT" });

	/**
	 * Relative paths tried in this order by getCurrentUserPrincipal(List) when it gets no
	 * candidates; each is resolved against mBaseUrl.
	 */
	protected static final String[] WELL_KNOWN_ADDRESSES = { "/.well-known/carddav/", "/", "/SOGO/dav/", "/groupdav.php/", "/.well-known/caldav/", "/dav/" };

	private long mConnectionInterval;
	protected final DefaultHttpClient mHttpClient;
	protected final Map<String, String> mDisplayNameCache;
	/**
	 * Passed to every execute call, so attributes stored in it persist from one request to the
	 * next.
	 */
	private final HttpContext mHttpContext;
	private long mLastConnection;
	private boolean mPreemptiveAuthentication;
	private DavX509TrustManager mTrustManager;
	protected final Map<String, Set<String>> mPrivilegeCache;
	private HttpParams mHttpParams;
	protected URI mBaseUrl;
	protected boolean mReadOnly;
	/**
	 * Location values already followed in the current redirect chain; seeing one again means a
	 * loop. It is cleared together with the reset of mRedirects.
	 */
	private final Set<String> mRedirectLocations;
	/**
	 * Redirect budget, decremented before each redirect is followed and reset to 5 after a final
	 * response. Starting from 5, four redirects are followed and the fifth consecutive one throws.
	 */
	private int mRedirects;
	protected String mSyncToken;
	protected List<String> mUserPrincipal;

	public Dav(String strBaseUrl) {
		this(strBaseUrl, true);
	}

	public Dav(String strBaseUrl, boolean useCompression) {
		mConnectionInterval = 0;
		mDisplayNameCache = new HashMap<String, String>();
		mHttpContext = new BasicHttpContext();
		mLastConnection = 0;
		mPreemptiveAuthentication = false;

		mPrivilegeCache = new HashMap<String, Set<String>>();
		// Starts read-only; only enableWriteAccess clears it.
		mReadOnly = true;
		mRedirectLocations = new HashSet<String>();
		mRedirects = 5;
		mSyncToken = null;
		mUserPrincipal = new ArrayList<String>();

		SchemeRegistry schmReg = new SchemeRegistry();
		try {
			// A null key store makes the trust manager use the platform default trust store.
			mTrustManager = new DavX509TrustManager(null);
			SSLSocketFactory socketFactory = new SSLSocketFactory(mTrustManager);
			// If building the trust manager or socket factory throws, https is not registered and
			// only the http scheme remains.
			schmReg.register(new Scheme("https", socketFactory, 443));
		} catch (NoSuchAlgorithmException e) {
			
		} catch (KeyStoreException e) {
			
		}

		schmReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		mHttpParams = new BasicHttpParams();

		// SingleClientConnManager holds one connection, so a response body must be consumed before
		// the next request can use it; executeRequest does this before every retry or redirect.
		ClientConnectionManager connectionManager = new SingleClientConnManager(mHttpParams, schmReg);
		mHttpClient = new DefaultHttpClient(connectionManager, mHttpParams);
		// Read timeout is 60 s and connect timeout 30 s, both in milliseconds. setSocketTimeOut
		// can later replace the read timeout through the same params object.
		HttpConnectionParams.setSoTimeout(mHttpParams, 60000);
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
		AuthParams.setCredentialCharset(mHttpParams, "UTF-8");
		mBaseUrl = URI.create(!(strBaseUrl.endsWith("/")) ? strBaseUrl + "/" : strBaseUrl);

		// redirects are followed manually in executeRequest
		mHttpClient.setRedirectHandler(new RedirectHandler() {

			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}

			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				return null;
			}
		});

		AuthSchemeRegistry authSchemes = new AuthSchemeRegistry();
		authSchemes.register("Basic", new BasicSchemeFactory());
		// Digest goes through FixedDigestSchemeFactory so that an MD5 algorithm value is
		// normalized (see FixedDigestScheme).
		authSchemes.register("Digest", new FixedDigestSchemeFactory());

		if (useCompression) {
			mHttpClient.addRequestInterceptor(mGzipRequestInterceptor);
			mHttpClient.addResponseInterceptor(mGzipResponseInterceptor);
		}

		// Replaces the client's scheme registry, so only Basic and Digest can be negotiated.
		mHttpClient.setAuthSchemes(authSchemes);
	}

	/**
	 * Runs the request up to four times (r = 3 down to 0). On the first three attempts any
	 * IOException, including ClientProtocolException, timeouts, unknown host and SSL protocol
	 * errors, is logged and the same request is sent again. On the last attempt the exception is
	 * rethrown. A response of any status is returned at once.
	 */
	private HttpResponse executionWrapper(DavRequestBase method) throws ClientProtocolException, IOException {
		for (int r = 3; r >= 0; --r) {
			if (mConnectionInterval > 0) {
				limitConnection();
			}

			try {
				return mHttpClient.execute(method, mHttpContext);
			} catch (ConnectTimeoutException e) {

				if (r < 1) {
					throw e;
				}
			} catch (SocketTimeoutException e) {
				if (r < 1) {
					throw e;
				}
			} catch (UnknownHostException e) {
				if (r < 1) {
					throw e;
				}
			} catch (SSLProtocolException e) {
				if (r < 1) {
					throw e;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (r < 1) {
					throw e;
				}
			}

			Log.e(TAG, "connection error - trying again");
		}

		throw new IOException();
	}

	private void limitConnection() {
		if (mConnectionInterval > 0 && mLastConnection > 0) {
			long currentTime = SystemClock.elapsedRealtime();
			long elapsedTime = currentTime - mLastConnection;

			if (elapsedTime < 0) {
				Log.i(TAG, "limiting connection rate!");
				SystemClock.sleep(mConnectionInterval - elapsedTime);
			}

			mLastConnection = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Inserts preemptiveAuth at position 0 so it runs before the other request interceptors. The
	 * flag keeps it from being added twice, and the change lasts for every later request.
	 */
	public void enablePreemptiveAuthentication() {
		if (!mPreemptiveAuthentication) {
			mHttpClient.addRequestInterceptor(preemptiveAuth, 0);
			mPreemptiveAuthentication = true;
		}
	}

	public void enableWriteAccess() {
		mReadOnly = false;
	}

	/**
	 * Returns the request's own handleResponse result except in the 404 and redirect cases below.
	 * The recursive calls share mRedirects and mRedirectLocations.
	 */
	public boolean executeRequest(DavRequestBase method) throws DavReadOnlyException, ClientProtocolException, IOException, UnauthorizedException {

		HttpResponse httpResponse = executionWrapper(method);
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		// A 404 whose reason phrase lacks "Not Found" counts as an authorization failure. For
		// example, "404 Not Found" falls through, but "404 Forbidden" throws.
		if (statusCode == HttpStatus.SC_NOT_FOUND && !httpResponse.getStatusLine().getReasonPhrase().contains("Not Found")) {
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			throw new UnauthorizedException();
		}

		// A genuine 404 without preemptive auth turns it on and resends the same request once. The
		// resend lands in the next branch because the flag is now set.
		if (statusCode == HttpStatus.SC_NOT_FOUND && !mPreemptiveAuthentication) {
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			Log.e(TAG, "Communicate Pro authenrication Bug Triggered - using preemptive authentication");
			enablePreemptiveAuthentication();
			return executeRequest(method);
		} else if (statusCode == HttpStatus.SC_NOT_FOUND && mPreemptiveAuthentication) {
			// With preemptive auth on, a 404 is final: OPTIONS hands it to handleResponse and
			// reports success, while other methods consume any body and return false.
			if (method instanceof DavOptions) {
				method.handleResponse(httpResponse);
				return true;
			}
			HttpEntity entity = httpResponse.getEntity();
			if (entity == null) {
				return false;
			}

			entity.consumeContent();
			return false;
		} else if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
			if (--mRedirects <= 0) {
				throw new ClientProtocolException("too many redirects");
			}

			// The raw header value is what the loop check compares; it may be relative and is
			// resolved against the current request URI below.
			String relUri = httpResponse.getFirstHeader("Location").getValue();

			if (mRedirectLocations.contains(relUri)) {
				throw new ClientProtocolException("redirect loop detected");
			}

			mRedirectLocations.add(relUri);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}

			method.setURI(method.getURI().resolve(relUri));
			Log.v(TAG, " following redirect to " + method.getURI().toString());

			return executeRequest(method);
		} else {
			// A final response ends the redirect chain, so the budget and loop set are reset for
			// the next call.
			mRedirects = 5;
			mRedirectLocations.clear();
			return method.handleResponse(httpResponse);
		}
	}

	/**
	 * Wraps a gzip-encoded entity so reads return inflated bytes. The length is reported as -1
	 * (unknown) because the declared length refers to the compressed data.
	 */
	public class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		public InputStream getContent() throws IOException {
			return new GZIPInputStream(super.wrappedEntity.getContent());
		}

		public long getContentLength() {
			return -1;
		}
	}

	/**
	 * Sends a depth-0 PROPFIND for DAV displayname on mBaseUrl and returns the parsed value, or
	 * null when executeRequest reports failure.
	 */
	public String getCollectionName() throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		DavPropFind propFind = new DavPropFind(mBaseUrl);
		DavStringProperty displayName = new DavStringProperty("displayname");
		propFind.setDepth(0);

		propFind.requestProperty(displayName);
		if (executeRequest(propFind)) {
			return displayName.getValue();
		}

		return null;
	}

	/**
	 * Tries each candidate path, using WELL_KNOWN_ADDRESSES when the list is null, and returns the
	 * result of the first one that answers at all, even an empty set. Only NoHttpResponseException
	 * moves on to the next candidate. A non-empty result replaces mUserPrincipal. The method
	 * returns null for an empty list or when no candidate answers.
	 */
	public Set<String> getCurrentUserPrincipal(List<String> relUriCandidates) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		Set<String> strSet = null;
		if (relUriCandidates == null) {
			relUriCandidates = Arrays.asList(WELL_KNOWN_ADDRESSES);
		}

		for (String relUri : relUriCandidates) {

			try {
				strSet = getCurrentUserPrincipal(relUri);
				if (strSet != null && strSet.size() > 0) {
					mUserPrincipal.clear();
					mUserPrincipal.addAll(strSet);
				}

				return strSet;
			} catch (NoHttpResponseException e) {
				// no answer from this address, try the next one
			}

		}

		return strSet;
	}

	/**
	 * Sends a depth-0 PROPFIND for DAV:current-user-principal at relUri; the listener gathers
	 * principals from each response into the returned set. Throws UnauthorizedException when the
	 * request fails, or when it still reports unauthenticated after a retry with preemptive
	 * authentication.
	 */
	public Set<String> getCurrentUserPrincipal(String relUri) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		DavPropFind propFind = new DavPropFind(mBaseUrl.resolve(relUri));
		Log.v(TAG, "get principal " + relUri);
		propFind.setDepth(0);

		DavCurrentUserPrincipal currentUserPrincipal = (DavCurrentUserPrincipal) DavProperty.makeProperty(DavCurrentUserPrincipal.getPropertyName(),
				"DAV:");
		propFind.requestProperty(currentUserPrincipal);

		final Set<String> principals = new HashSet<String>();
		propFind.setResponseListener(new ResponseListener() {

			@Override
			public boolean gotResponse(DavResponse response) {
				// Returns true when a response reports the principal as unauthenticated; otherwise
				// it collects that response's values and returns false.
				boolean breakHere = false;
				DavCurrentUserPrincipal responsePrincipal = (DavCurrentUserPrincipal) response.getProperty("current-user-principal", "DAV:");
				if (!responsePrincipal.isUnauthenticated()) {
					for (String p : responsePrincipal.getCurrentUserPrincipal()) {
						Log.v(TAG, "user principal: " + p);
						principals.add(p);
					}
				} else {
					breakHere = true;
				}

				return breakHere;
			}

		});

		if (!executeRequest(propFind))
			throw new UnauthorizedException();

		// A server that answers but reports unauthenticated gets one more try with preemptive
		// Basic credentials. Principals from that second response are added to the same set.
		if (currentUserPrincipal.isUnauthenticated()) {
			Log.i(TAG, "got 'unauthenticated' response, trying preemptive authentication");
			enablePreemptiveAuthentication();
			if (!executeRequest(propFind) && currentUserPrincipal.isUnauthenticated()) {
				throw new UnauthorizedException();
			}
		}
		return principals;
	}

	/**
	 * Returns the last server certificate seen by the trust manager. If none has been seen yet, it
	 * sends an OPTIONS request to reluri only to trigger the TLS handshake and ignores any
	 * failure, because the trust manager records the certificate even when it rejects it. May
	 * return null, for example over plain http.
	 */
	public X509Certificate getServerCertificate(String reluri) {
		if (mTrustManager.getLastServerCertificate() == null) {
			DavOptions options = new DavOptions(mBaseUrl.resolve(reluri));
			try {
				executeRequest(options);
			} catch (ClientProtocolException e) {

			} catch (DavReadOnlyException | IOException | UnauthorizedException e) {

			}
		}
		return mTrustManager.getLastServerCertificate();
	}

	/**
	 * If no auth scheme has been chosen yet, installs BasicScheme with the credentials stored for
	 * the target host and port. The request then carries Basic credentials without waiting for a
	 * challenge. Nothing changes when no credentials match.
	 */
	HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

			CredentialsProvider creProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);

			HttpHost targethost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			if (authState.getAuthScheme() == null) {
				// Matches the ANY_PORT scope that setCredentials registers for the base URL host.
				AuthScope aScope = new AuthScope(targethost.getHostName(), targethost.getPort());
				Credentials cCred = creProvider.getCredentials(aScope);
				if (cCred != null) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(cCred);
				}

			}

		}

	};

	HttpRequestInterceptor mGzipRequestInterceptor = new HttpRequestInterceptor() {
		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, java.io.IOException {
			// Leaves an existing Accept-Encoding header alone and skips methods in
			// COMPRESSION_EXCEPTIONS.
			if (!request.containsHeader("Accept-Encoding") && !(COMPRESSION_EXCEPTIONS.contains(request.getRequestLine().getMethod()))) {
				request.addHeader("Accept-Encoding", "gzip");
			}

		}
	};

	/**
	 * Wraps the entity in InflatingEntity when a Content-Encoding element is gzip, in any case, so
	 * callers read decompressed content.
	 */
	HttpResponseInterceptor mGzipResponseInterceptor = new HttpResponseInterceptor() {

		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					for (int i = 0; i < ceheader.getElements().length; i++) {
						if ("gzip".equalsIgnoreCase(ceheader.getElements()[i].getName())) {
							response.setEntity(new InflatingEntity(response.getEntity()));
						}
					}
				}
			}
		}

	};

	/**
	 * Replaces the credentials provider with one that holds only these credentials, scoped to the
	 * base URL host on any port; requests to another host get none.
	 */
	public void setCredentials(String username, String password) {
		CredentialsProvider creProvider = new BasicCredentialsProvider();
		creProvider.setCredentials(new AuthScope(mBaseUrl.getHost(), AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
		mHttpClient.setCredentialsProvider(creProvider);
	}

	/**
	 * Takes seconds and stores milliseconds. Only 1 to 9999 are accepted: 30 becomes 30000 ms,
	 * while 0 or 10000 is logged and ignored.
	 */
	public void setSocketTimeOut(int timeoutSec) {
		if (timeoutSec > 0 && timeoutSec < 10000) {
			HttpConnectionParams.setSoTimeout(mHttpParams, timeoutSec * 1000);
		} else {
			Log.i(TAG, "ignoring new socket timeout vlaue " + timeoutSec);
		}
	}

	/**
	 * Set on the client's params, so it reaches every later request.
	 */
	public void setUserAgent(String ua) {
		HttpProtocolParams.setUserAgent(mHttpClient.getParams(), ua);
	}

	/**
	 * Adds the certificate to the trust manager's extra set, so a server presenting it as the leaf
	 * is accepted even when standard validation fails.
	 */
	public void trustCertificate(X509Certificate cert) {
		mTrustManager.trustCertificate(cert);
	}
}
