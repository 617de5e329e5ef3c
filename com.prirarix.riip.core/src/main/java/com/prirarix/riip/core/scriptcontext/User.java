/*
 * Holds the login and elevated credentials that scripts read through the user binding. They are
 * parsed once from the connection URI by URIUtil and can be replaced afterwards through the
 * setters.
 */
package com.prirarix.riip.core.scriptcontext;

import com.prirarix.riip.core.utils.URIUtil;

import java.net.URI;

public class User  { 
	private String username;
	private String password;
	private String superPassword;
	private String superUsername; 

	/**
	 * A failure in any of the four URIUtil calls is rethrown as a plain Exception with the
	 * original as its cause, so a half-filled User is never returned.
	 */
	public User(URI uri) throws Exception { 
		try {
			this.username = URIUtil.getUsername(uri);
			this.password = URIUtil.getPassword(uri); 
			this.superUsername = URIUtil.getSuperUsername(uri);
			this.superPassword = URIUtil.getSuperPassword(uri); 
		} catch (Exception exp) {
			throw new Exception("从uri中解析用户信息失败", exp); 
		}
	}
 
	public String getUsername() {
		return this.username;
	} 

	public String getPassword() {
		return this.password;
	} 

	public String getSuperPassword() {
		return this.superPassword;
	}
 
	public void setPassword(String password) {
		this.password = password;
	} 

	public void setSuperPassword(String superPassword) {
		this.superPassword = superPassword;
	} 

	public String getSuperUsername() { 
		return this.superUsername; 
	} 

	public void setSuperUsername(String superUsername) {
		this.superUsername = superUsername; 
	} 

	public void setUsername(String username) {
		this.username = username;
	} 
}
