/*
 * Immutable carrier of a connection id, recipient and message content.
 */
package jdt.pruebas.chat.model;

public record SendMessageRequest(String connectionId, String recipient, String content) {
}
