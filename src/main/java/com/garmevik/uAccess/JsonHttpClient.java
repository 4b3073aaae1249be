package com.garmevik.uAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garmevik.util.Logger;

/**
 * Wraps one fixed URL and a pooled HttpClient. Each call sends one request with JSON headers and
 * parses the whole response body as JSON.
 */
public class JsonHttpClient
{
	private String url = null;
	DefaultHttpClient httpClient;

	public JsonHttpClient(String url)
	{
		this.url = url;
		httpClient = createHttpClient();
	}

	/**
	 * Returns null when the response has no body or on an IOException. UnknownHostException and
	 * JSON parse errors reach the caller.
	 */
	public JSONArray getJsonArray() throws UnknownHostException, JSONException
	{
		HttpGet request = new HttpGet(url);

		request.setHeader("Content-type", "application/json");
		request.setHeader("Accept", "application/json");

		try
		{
			long startTime = System.currentTimeMillis();
			Logger.debug("HttpClientJson", url);
			// The status code is not checked: an error page body is parsed like any other and
			// usually ends in JSONException.
			HttpResponse serverResponse = httpClient.execute(request);
			Logger.debug("HttpClientJson", "HTTPResponse received in [", Long.toString(System.currentTimeMillis() - startTime), "ms]");

			HttpEntity entity = serverResponse.getEntity();

			if (entity != null)
			{
				InputStream instream = entity.getContent();
				String result = readStream(instream);
				instream.close();
				Logger.debug("JSON", "Result String: ", result);

				return new JSONArray(result);
			}
		} catch (java.net.UnknownHostException u)
		{
			// Caught ahead of IOException, its superclass; otherwise the next catch would log it
			// and return null.
			throw u;
		}
		catch (IOException e)
		{
			Logger.error("HttpClientJson", e.toString(), e);
		}
		catch (JSONException e)
		{
			throw e;
		}
		return null;
	}

	/**
	 * The message is sent as a JSON string by wrapping it in quotes without escaping, so it must
	 * contain no quote or backslash.
	 */
	public JSONObject postString(String message) throws UnknownHostException
	{
		HttpPost request = null;
		StringEntity se = null;
		// Returns an empty object when the response has no body, null on any failure except
		// UnknownHostException.
		JSONObject value = new JSONObject();
		try
		{
			request = new HttpPost(url);
			se = new StringEntity("\"" + message + "\"");
			request.setHeader("Content-type", "application/json");
			request.setHeader("Accept", "application/json");
			request.setEntity(se);
			long beforeRequest = System.currentTimeMillis();
			HttpResponse serverResponse = httpClient.execute(request);
			Logger.debug("HttpClientJson", "HTTPResponse received in [", Long.toString(System.currentTimeMillis() - beforeRequest), "ms]");
			HttpEntity entity = serverResponse.getEntity();

			if (entity != null)
			{
				InputStream instream = entity.getContent();
				String result = readStream(instream);
				Logger.debug("HttpClientJson", result);
				instream.close();
				value = new JSONObject(result);
				return value;
			}

		} catch (java.net.UnknownHostException u)
		{
			throw u;
		}
		catch (Exception e)
		{
			Logger.error("HttpClientJson", "JSON CLIENT FAILED", e);
			value = null;
		}
		return value;
	}

	/**
	 * {"a", "b"} is posted as ["a","b"], and an empty array as []. Each element has the same
	 * no-escaping rule as postString. Every failure is rethrown after logging.
	 */
	public JSONArray postStrings(String[] messages) throws IOException, JSONException
	{
		String threadName = Thread.currentThread().getName();
		HttpPost request = null;
		StringEntity se = null;
		JSONArray value = new JSONArray();
		try
		{
			request = new HttpPost(url);
			StringBuilder b = new StringBuilder();
			b.append("[");

			for (int i = 0; i < messages.length; i++)
			{
				if (i > 0)
				{
					b.append(",");
				}
				b.append("\"");
				b.append(messages[i]);
				b.append("\"");
			}
			b.append("]");
			String values = b.toString();
			Logger.debug(threadName, "Post String: ", values);
			se = new StringEntity(values);
			request.setHeader("Content-type", "application/json");
			request.setHeader("Accept", "application/json");
			request.setEntity(se);
			long beforeRequest = System.currentTimeMillis();
			HttpResponse serverResponse = httpClient.execute(request);
			Logger.debug(threadName, "HTTPResponse received in [", Long.toString(System.currentTimeMillis() - beforeRequest), "ms]");
			HttpEntity entity = serverResponse.getEntity();

			if (entity != null)
			{
				InputStream instream = entity.getContent();
				String result = readStream(instream);
				instream.close();
				value = new JSONArray(result);
				return value;
			}
			// An empty JSONArray, not null, means the response had no body.
			return value;

		} catch (java.net.UnknownHostException u)
		{
			throw u;
		} catch (Exception e)
		{
			Logger.error(threadName, "JSON CLIENT FAILED");
			Logger.debug(threadName, "", e);
			throw e;
		}
	}

	/**
	 * Joins lines with "\n", so the result always ends in a newline and CR LF endings become LF.
	 * On a read error it returns what was read so far. It closes in, so the callers' own close is
	 * a second close.
	 */
	private static String readStream(InputStream in)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
		StringBuilder sb = new StringBuilder();
		try
		{
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append("\n");
			}
		} catch (IOException e)
		{
			Logger.error("HttpClientJson", e.toString(), e);
		} finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				Logger.error("HttpClientJson", e.toString(), e);
			}
		}
		return sb.toString();
	}

	private static DefaultHttpClient createHttpClient()
	{
		/* sets up parameters */
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		// Expect-continue is off, so POST bodies go out at once without waiting for a 100 Continue
		// reply.
		params.setBooleanParameter("http.protocol.expect-continue", false);

		// registers schemes for both http and https
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		// The browser-compatible verifier lets a wildcard name such as *.example.com match
		// a.b.example.com too.
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		registry.register(new Scheme("https", sslSocketFactory, 443));

		// The thread-safe manager lets this one client serve calls from several threads at once.
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);
	}

	/**
	 * Same contract as getJsonArray, but it also logs UnknownHostException before rethrowing it.
	 */
	public JSONObject getJsonObject() throws UnknownHostException, JSONException
	{
		HttpGet request = new HttpGet(url);

		request.setHeader("Content-type", "application/json");
		request.setHeader("Accept", "application/json");

		try
		{
			long startTime = System.currentTimeMillis();
			Logger.debug("HttpClientJson", url);
			HttpResponse serverResponse = httpClient.execute(request);
			Logger.debug("HttpClientJson", "HTTPResponse received in [", Long.toString(System.currentTimeMillis() - startTime), "ms]");

			HttpEntity entity = serverResponse.getEntity();

			if (entity != null)
			{
				InputStream instream = entity.getContent();
				String result = readStream(instream);
				instream.close();

				return new JSONObject(result);
			}
		} catch (java.net.UnknownHostException u)
		{
			Logger.error("HttpClientJson", u.toString(), u);
			throw u;
		} catch (java.io.IOException e)
		{
			Logger.error("HttpClientJson", e.toString(), e);
		} catch (org.json.JSONException e)
		{
			throw e;
		}
		return null;
	}

	/**
	 * If encoding the body fails, the POST goes out without one. IO and JSON errors propagate.
	 * Returns null when the response has no body.
	 */
	public JSONObject postJsonArray(JSONArray apList) throws IOException, JSONException
	{
		HttpPost request = new HttpPost(url);
		StringEntity se = null;
		request.setHeader("Content-type", "application/json");
		request.setHeader("Accept", "application/json");

		try
		{
			Logger.info("HttpClientJson", "APs to be sent: ", apList.toString());
			se = new StringEntity(apList.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e)
		{
			Logger.error("HttpClientJson", "Unsupported Encoding Exception ", e);
		}
		if (se != null)
		{
			request.setEntity(se);
		}

		long startTime = System.currentTimeMillis();
		Logger.debug("HttpClientJson", url);
		HttpResponse serverResponse = httpClient.execute(request);
		Logger.debug("HttpClientJson", "HTTPResponse received in [", Long.toString(System.currentTimeMillis() - startTime), "ms]");

		HttpEntity entity = serverResponse.getEntity();

		if (entity != null)
		{
			InputStream instream = entity.getContent();
			String result = readStream(instream);
			instream.close();
			Logger.debug("HttpClientJson", "Result String: ", result);

			return new JSONObject(result);
		}
		return null;
	}

	/**
	 * Same contract as getJsonArray, with the response text also logged.
	 */
	public JSONArray fetchJsonArray() throws UnknownHostException, JSONException
	{
		HttpGet request = new HttpGet(url);

		request.setHeader("Content-type", "application/json");
		request.setHeader("Accept", "application/json");

		try
		{
			long startTime = System.currentTimeMillis();
			Logger.debug("HttpClientJson", url);
			HttpResponse serverResponse = httpClient.execute(request);
			Logger.debug("HttpClientJson", "HTTPResponse received in [", Long.toString(System.currentTimeMillis() - startTime), "ms]");

			HttpEntity entity = serverResponse.getEntity();

			if (entity != null)
			{
				InputStream instream = entity.getContent();
				String result = readStream(instream);
				instream.close();
				Logger.debug("HttpClientJson", "Result String: ", result);

				return new JSONArray(result);
			}
		} catch (java.net.UnknownHostException u)
		{
			throw u;
		} catch (java.io.IOException e)
		{
			Logger.error("HttpClientJson", e.toString(), e);
		} catch (org.json.JSONException e)
		{
			throw e;
		}
		return null;
	}
}
