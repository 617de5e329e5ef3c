/*
 * Builds connection URIs that pack four credentials into the user-info part and the encoding and
 * COM port into the query, and reads each value back out. Builder URL-encodes each credential, so
 * a colon inside a value cannot shift the colon-separated fields. The static getters split the raw
 * user-info on ':' and decode one field by position. getEncoding and getComPort read through
 * getQueryParams and fall back to UTF-8 and COM1.
 */
package com.prirarix.riip.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URIUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(URIUtil.class);
    
	/**
	 * Protocol, host and port are required; each optional field left null is written as an empty
	 * string.
	 */
	public static class Builder {
		private String protocol;
		private String host;
		private int port;
		private String username;
		private String password;
		private String superUsername;
		private String superPassword;
		private String encoding;
		private String comPort;
		
		public Builder(String protocol, String host, int port) {
			// The protocol is lower-cased here, so a null protocol throws immediately.
			this.protocol = protocol.toLowerCase();
			this.host = host;
			this.port = port;
		}
		
		public Builder setUsername(String username) {
			this.username = username;
			return this;
		}
		
		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}
		
		public Builder setSuperUsername(String superUsername) {
			this.superUsername = superUsername;
			return this;
		}
		
		public Builder setSuperPassword(String superPassword) {
			this.superPassword = superPassword;
			return this;
		}
		
		public Builder setEncoding(String encoding) {
			// A null encoding throws here.
			this.encoding = encoding.toLowerCase();
			return this;
		}
		
		public Builder setComPort(String comPort) {
			this.comPort = comPort;
			return this;
		}
		
		public URI build() throws Exception {
		    try {
    		    String str = protocol + "://" 
    		            + URLEncoder.encode(username != null?username:"","utf-8")+ ":"
    		            + URLEncoder.encode(password != null?password:"","utf-8") + ":"
                        + URLEncoder.encode(superUsername != null?superUsername:"","utf-8") + ":"
                        + URLEncoder.encode(superPassword != null?superPassword:"","utf-8") 
    		            + "@" 
    		            + host + ":" + port 
    		            + "?encoding=" + (encoding != null?encoding:"")
    		            + "&comPort=" + (comPort != null?comPort:"");
    			URI uri = new URI(str);
    			return uri;
		    }catch(Exception exp) {
		        throw new Exception("构建uri失败", exp);
		    }
		}
		
	}
	
	public static String getProtocol(URI uri) {
		return uri.getScheme();
	}
	
	public static String getHost(URI uri) {
		return uri.getHost();
	}
	
	public static int getPort(URI uri) {
		return uri.getPort();
	}
	
	/**
	 * getRawUserInfo keeps the percent escapes, so each value is decoded exactly once.
	 * String.split drops trailing empty fields: "a+b:p%3Aq::" splits to two elements, and the
	 * super fields then come back as "".
	 */
	public static String getUsername(URI uri) throws Exception {
		if(uri.getRawUserInfo() == null) {
			return "";
		}
		
		// All-empty credentials (":::") split to a zero-length array, and this check then returns
		// "".
		if(uri.getRawUserInfo().split(":").length >= 1) {
		    try {
    			return URLDecoder.decode(uri.getRawUserInfo().split(":")[0],"utf-8");
		    }catch(UnsupportedEncodingException exp) {
		        throw new Exception("获取Username失败", exp);
		    }
		}
		else {
			return "";
		}
	}

	public static String getPassword(URI uri) throws Exception {
		if(uri.getRawUserInfo() == null) {
			return "";
		}

		if(uri.getRawUserInfo().split(":").length >= 2) {
		    try {
			    return URLDecoder.decode(uri.getRawUserInfo().split(":")[1],"utf-8");
		    }catch(UnsupportedEncodingException exp) {
		        throw new Exception("获取Password失败", exp);
		    }
		}
		else {
			return "";
		}
	}

	public static String getSuperUsername(URI uri) throws Exception {
		if(uri.getRawUserInfo() == null) {
			return "";
		}

		if(uri.getRawUserInfo().split(":").length >= 3) {
		    try {
			    return URLDecoder.decode(uri.getRawUserInfo().split(":")[2],"utf-8");
		    }catch(UnsupportedEncodingException exp) {
		        throw new Exception("获取SuperUsername失败", exp);
		    }
		}
		else {
			return "";
		}
	}
	
	public static String getSuperPassword(URI uri) throws Exception {
		if(uri.getRawUserInfo() == null) {
			return "";
		}

		// A fourth field exists only when the super password is non-empty.
		if(uri.getRawUserInfo().split(":").length >= 4) {
		    try {
    			return URLDecoder.decode(uri.getRawUserInfo().split(":")[3],"utf-8");
		    }catch(UnsupportedEncodingException exp) {
		        throw new Exception("获取SuperPassord失败", exp);
		    }
		}
		else {
			return "";
		}
	}
	
	public static Charset getEncoding(URI uri) {
		String encodingStr = getQueryParams(uri).get("encoding");
		if(encodingStr == null || encodingStr.isEmpty()) {
			return Charset.forName("utf-8");
		}
		
		// An unknown charset name throws an unchecked exception from Charset.forName, and it is
		// not caught here.
		return Charset.forName(encodingStr);
	}
	
	public static String getComPort(URI uri) {
		String comPortStr = getQueryParams(uri).get("comPort");
		if(comPortStr == null || comPortStr.isEmpty()) {
			return "COM1";
		}
		
		return comPortStr;
	}
	
	/**
	 * Only the text between the first and second '=' becomes the value, so "a=b=c" maps a to b. A
	 * repeated key keeps its last value. A parameter with no '=' maps to "".
	 */
	public static Map<String, String> getQueryParams(URI uri) {
		Map<String, String> paramMap = new HashMap<String, String>();
		try {
			String query = uri.getRawQuery();
			// a URI without a query yields an empty map
			if(query != null) {
				for(String param : query.split("&")) {
					String[] pair = param.split("=");
					String key = URLDecoder.decode(pair[0], "utf-8");
					String value = "";
					if(pair.length > 1) {
						value = URLDecoder.decode(pair[1], "utf-8");
					}
					paramMap.put(key, value);
				}
			}
		}catch(UnsupportedEncodingException ex) {
            // The error is logged, and the pairs decoded before the failure are still returned.
            LOGGER.error("", ex);
		}
		
		return paramMap;
	}

	public static String getStringWithoutAuth(URI uri) {
		return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + "?" + uri.getQuery();
	}

}
