package com.valsadex.upload;

import android.util.Base64;

import com.a.a.o;
import com.a.a.t;
import com.a.a.u;
import com.a.a.v;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenJsonRequest extends com.a.a.a.m {
    private v listener;
    private String token;
    private String contentMD5;

	public TokenJsonRequest(int method, String url,
            JSONObject jsonRequest, String token, v listener, u errorListener){
           super(method, url, jsonRequest, listener, errorListener);
           this.listener = listener;
           this.token = token;
           this.contentMD5 = null;
	}
	
	public TokenJsonRequest(int method, String url,
            JSONObject jsonRequest, String token, String md5, v listener, u errorListener){
           super(method, url, jsonRequest, listener, errorListener);
           this.listener = listener;
           this.token = token;
           this.contentMD5 = md5;
	}

    @Override
    protected t<JSONObject> a(com.a.a.m response)
    {
      try {
        String str = new String(response.b, com.a.a.a.i.a(response.c));
        
        return t.a(new JSONObject(str), com.a.a.a.i.a(response));
      } catch (UnsupportedEncodingException e) {
        return t.a(new o(e));
      } catch (JSONException e) {
        return t.a(new o(e));
      }
    }

    @Override
    protected void a(JSONObject response){
      this.listener.a(response);
    }
	
	@Override
	public Map h(){
		Map<String, String> headers = super.h();
		if(headers == null || headers.equals(Collections.emptyMap()))
			headers = new HashMap<String, String>();
		headers.put("Host", ServerUrls.getHost());
		headers.put("Authorization", "Token "+ this.token);
		if(this.contentMD5!=null){
			headers.put("Content-MD5", Base64.encodeToString(this.contentMD5.toString().getBytes(), Base64.DEFAULT));
		}
		return headers;
	}
}
