package com.valsadex.upload;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenJsonRequest extends JsonObjectRequest {
    private Response.Listener<JSONObject> listener;
    private String token;
    private String contentMD5;

	public TokenJsonRequest(int method, String url,
            JSONObject jsonRequest, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
           super(method, url, jsonRequest, listener, errorListener);
           this.listener = listener;
           this.token = token;
           this.contentMD5 = null;
	}
	
	public TokenJsonRequest(int method, String url,
            JSONObject jsonRequest, String token, String md5, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
           super(method, url, jsonRequest, listener, errorListener);
           this.listener = listener;
           this.token = token;
           this.contentMD5 = md5;
	}

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
      try {
        String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        
        return Response.success(new JSONObject(str), HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
        return Response.error(new ParseError(e));
      } catch (JSONException e) {
        return Response.error(new ParseError(e));
      }
    }

    @Override
    protected void deliverResponse(JSONObject response){
      if(this.listener != null) this.listener.onResponse(response);
    }
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		if(headers == null || headers.equals(Collections.emptyMap()))
			headers = new HashMap<String, String>();
		headers.put("Authorization", "Token "+ this.token);
		if(this.contentMD5!=null){
			headers.put("Content-MD5", Base64.encodeToString(this.contentMD5.toString().getBytes(), Base64.NO_WRAP));
		}
		return headers;
	}
}
