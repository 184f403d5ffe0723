/*
 * Holds a chat message's sender, recipient, content and timestamp, set once by a constructor and
 * read only through getters.
 */
package jdt.pruebas.chat.model;

import java.time.LocalDateTime;

public class Message {

	// Declared in the order in which ChatClientOnNet reads them from the service's JSON.
	private String sender;
	private String recipient;
	private String content;
	private LocalDateTime timestamp;

	public Message(String sender, String recipient, String content) {
		// Dates the message with the local clock at construction, which is the form the controller
		// uses for what it relays.
		this(sender, recipient, content, LocalDateTime.now());
	}

	public Message(String sender, String recipient, String content, LocalDateTime timestamp) {
		this.sender = sender;
		this.recipient = recipient;
		this.content = content;
		this.timestamp = timestamp;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getContent() {
		return content;
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}
}
