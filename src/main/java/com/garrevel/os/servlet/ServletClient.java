package com.garrevel.os.servlet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.garrevel.os.exceptions.RequestException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * simple servlet client 
 *
 */
public class ServletClient {
	
	protected String m_url;
	
	public ServletClient(String endpointURL){
		m_url=endpointURL;
	}
	
	/**
	 * return the servlet endpoint URL
	 * @return
	 */
	public String getEndpointURL(){
		return m_url;
	}
	
	 /**
         * execute HTTP request against the server url +  SOSEndPoint ending 
         * and return the response back as ByteArray
         * @param params - parameters as name-value paris
         * @param SOSEndPoint - last part of the request (after the server URL)
         * @param requestType - request type ( POST or PUT)
         * @return
         * @throws Exception - a RequestException with the answer when the server answers an error
         */
	public ByteArrayInputStream sendRequest(Map<String,? extends Object> params, String SOSEndPoint,RequestType requestType) throws Exception{
		// A null type defaults to POST. GET is defined, but it reaches neither branch and the
		// method returns null.
		if(requestType==null) requestType=RequestType.POST;
		if(requestType.equals(RequestType.POST)){
			// m_url and SOSEndPoint are joined with no separator, so one of them must carry the
			// slash.
			HttpPost httpPost = new HttpPost(m_url+SOSEndPoint);
			httpPost.addHeader("Accept", "application/json");
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			if(params!=null){ //if there are parameters
				for( String name : params.keySet()){
					Object value=params.get(name);
					// Each value must be non-null, because its toString() becomes the form value.
					nvps.add(new BasicNameValuePair(name,value.toString()));
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nvps)); //move the parameters to HTTP entity
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			ByteArrayInputStream bis=null;
			try { 
				HttpEntity entity = response.getEntity(); //extract the response entity
				// The body is read fully into memory before the connection is shut down. The
				// returned stream therefore stays readable after the finally block.
				bis = new ByteArrayInputStream(IOUtils.toByteArray(entity.getContent()));
				EntityUtils.consume(entity); 
				// A status of 400 or above becomes a RequestException whose message is the body
				// decoded as UTF-8. The finally block still releases the connection.
				if (response.getStatusLine().getStatusCode() >= 400) { //the server failed: its answer is the error
					throw new RequestException(IOUtils.toString(bis, "UTF-8"));
				}
			} finally { 
				httpPost.releaseConnection(); 
				// Each call builds and shuts down its own client, so no connection is kept between
				// calls.
				httpclient.getConnectionManager().shutdown();
			}	
			return bis;
		}else if(requestType.equals(RequestType.PUT)){
			HttpPut httpPut = new HttpPut(m_url+SOSEndPoint);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			if(params!=null){ //if there are parameters
				for( String name : params.keySet()){
					Object value=params.get(name);
					nvps.add(new BasicNameValuePair(name,value.toString()));
				}
			}
			httpPut.setEntity(new UrlEncodedFormEntity(nvps)); //move the parameters to HTTP entity
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPut);
			ByteArrayInputStream bis=null;
			try { 
				HttpEntity entity = response.getEntity(); //extract the response entity
				bis = new ByteArrayInputStream(IOUtils.toByteArray(entity.getContent()));
				EntityUtils.consume(entity); 
				if (response.getStatusLine().getStatusCode() >= 400) { //the server failed: its answer is the error
					throw new RequestException(IOUtils.toString(bis, "UTF-8"));
				}
			} finally { 
				httpPut.releaseConnection(); 
				httpclient.getConnectionManager().shutdown();
			}	
			return bis;
		}else	return null;
	}
	
	/**
	 * Named request types. equals matches a String ignoring case, but another RequestType only by
	 * exact name.
	 */
	public static class RequestType{
		public static RequestType POST=new RequestType("POST");
		public static RequestType GET=new RequestType("GET");
		public static RequestType PUT=new RequestType("PUT");
		
		private String c_name;
		
		private RequestType(String name){
			c_name=name;
		}

		/**
		 * compare the names of the request types
		 */
		@Override
		public boolean equals(Object o){
			if(o==null)return false;
			if(o instanceof String){
				return c_name.equalsIgnoreCase((String)o);
			}
			else if(o instanceof RequestType){
				return ((RequestType)o).c_name.equals(c_name);
			}
			return false;
		}
	
	}
}
