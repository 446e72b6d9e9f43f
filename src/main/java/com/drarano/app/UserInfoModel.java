package com.drarano.app;

/**
 * One user of an enterprise, as a UserInfoMessage carries it in its data JSON array.
 */
public class UserInfoModel {
	private String username;
	private String uname;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}
}
