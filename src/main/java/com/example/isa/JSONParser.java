/*
 * Posts form-encoded parameters to a URL and parses the whole reply body as a JSONObject.
 * Everything runs synchronously on the calling thread inside one try block, so an exception at any
 * step, from encoding through parsing, is logged under "JSON Parser" and ends in the same empty
 * result.
 */
package com.example.isa;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser {

	// Sends the params form-encoded with the given method and parses the answer; a failed
	// request or a body that is not JSON gives an empty JSONObject.
	public JSONObject makeHttpRequest(String url, String method,
			List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined as name=value with an ampersand only between them, so two params
			// give a=1&b=2, and an empty list sends an empty body.
			for (NameValuePair param : params)
				body.append(body.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(param.getName(), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setRequestMethod(method);
			// getOutputStream throws unless doOutput is set first.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// For an HTTP error status getInputStream throws, which also ends in the empty object.
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8");
			// The \A delimiter matches only the start of input, so next() returns the whole body
			// as one token; an empty body makes next() throw instead.
			String json = scanner.useDelimiter("\\A").next();
			scanner.close();
			return new JSONObject(json);
		} catch (Exception e) {
			Log.e("JSON Parser", "Error " + e.toString());
			return new JSONObject();
		}
	}
}
