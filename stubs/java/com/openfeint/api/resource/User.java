/* Stand-in for an OpenFeint user (see OpenFeint). */
package com.openfeint.api.resource;

public class User {
	public final String name, userID;

	public User(String name, String userID) {
		this.name = name;
		this.userID = userID;
	}
}
