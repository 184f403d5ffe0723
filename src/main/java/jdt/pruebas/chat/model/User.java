/*
 * Holds a username and a random connection id, set once at construction.
 */
package jdt.pruebas.chat.model;

import java.util.UUID;

public class User {

	private String username;
	private String connectionId;

	public User(String username) {
		this.username = username;
		// Repeated usernames still get distinct ids.
		connectionId = UUID.randomUUID().toString();
	}

	public String getUsername() {
		return username;
	}

	public String getConnectionId() {
		return connectionId;
	}
}
