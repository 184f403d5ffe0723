/*
 * Checks the dummy client with no network. After connect it reports seven users with the caller
 * first, it hands out its own broadcast once, and listUsers before connect throws.
 */
package jdt.pruebas.chat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import jdt.pruebas.chat.model.Message;

class ChatClientDummyTest
{
	@Test
	void connectListAndGetOwnBroadcastOnce() throws ChatClientException
	{
		ChatClient client = ChatClientFactory.createChatClientDummy().connect("ana");
		List<String> users = client.listUsers();
		assertEquals(7, users.size());
		assertEquals("ana", users.get(0));

		client.sendMessageToAll("hola");
		List<Message> own = client.getMessages().stream().filter(m -> "hola".equals(m.getContent())).toList();
		assertEquals(1, own.size());
		assertEquals("ana", own.get(0).getSender());
		assertEquals(ChatClient.EVERYBODY, own.get(0).getRecipient());
		// A second getMessages no longer contains the broadcast, because each message is handed
		// out only once.
		assertEquals(0, client.getMessages().stream().filter(m -> "hola".equals(m.getContent())).count());
	}

	@Test
	void listUsersWithoutConnectThrows()
	{
		assertThrows(ChatClientException.class, () -> ChatClientFactory.createChatClientDummy().listUsers());
	}
}
