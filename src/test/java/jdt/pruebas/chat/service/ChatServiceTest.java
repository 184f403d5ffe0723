/*
 * Starts the chat service on a random port and drives it through network clients from
 * ChatClientFactory, plus raw HTTP through TestRestTemplate. The tests cover direct and broadcast
 * delivery, disconnection, content escaping, asynchronous callbacks, the 400 body for unknown ids,
 * and the failure when no server listens. Each getMessages call drains the caller's queue, so
 * assertions count messages per call.
 */
package jdt.pruebas.chat.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import jdt.pruebas.chat.client.ChatClient;
import jdt.pruebas.chat.client.ChatClientException;
import jdt.pruebas.chat.client.ChatClientFactory;
import jdt.pruebas.chat.model.Message;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class ChatServiceTest
{
	/**
	 * Exact body the controller's error handler returns for an unknown connection id.
	 */
	private static final String INVALID_ID = "{\"code\":400,\"message\":\"ID de conexión no válido\"}";

	@LocalServerPort
	private int port;

	@Autowired
	private TestRestTemplate rest;

	@Test
	void twoUsersChatAndOneLeaves() throws ChatClientException
	{
		ChatClient luis = ChatClientFactory.createChatClientOnNetwork("localhost", port).connect("luis");
		// The second factory form takes the full base URL, including the /chat path, instead of a
		// host and port.
		ChatClient ana = ChatClientFactory.createChatClientOnNetwork("http://localhost:" + port + "/chat")
				.connect("ana maria");
		assertTrue(luis.listUsers().containsAll(List.of("luis", "ana maria")));
		assertTrue(ana.listUsers().containsAll(List.of("luis", "ana maria")));

		luis.sendMessage("ana maria", "hola, ana");
		List<Message> received = ana.getMessages();
		assertEquals(1, received.size());
		assertEquals("luis", received.get(0).getSender());
		assertEquals("hola, ana", received.get(0).getContent());
		assertNotNull(received.get(0).getTimestamp());
		// A direct message reaches only its recipient, so the sender's queue stays empty.
		assertEquals(List.of(), luis.getMessages());

		ana.sendMessageToAll("hola a todos");
		for (ChatClient c : List.of(luis, ana))
		{
			List<Message> msgs = c.getMessages();
			assertEquals(1, msgs.size());
			assertEquals("ana maria", msgs.get(0).getSender());
			assertEquals(ChatClient.EVERYBODY, msgs.get(0).getRecipient());
			// The broadcast reaches the sender too, and a second call finds the queue already
			// drained.
			assertEquals(List.of(), c.getMessages());
		}

		ana.disconnect();
		assertFalse(luis.listUsers().contains("ana maria"));
		// After disconnect the service rejects the old id with a 400, which the client raises as
		// ChatClientException.
		assertThrows(ChatClientException.class, ana::listUsers);
		luis.disconnect();
	}

	@Test
	void contentWithQuotesBackslashesAndControlCharactersArrivesAsSent() throws ChatClientException
	{
		// Quotes, a backslash, a newline and a tab must survive the round trip unchanged. The
		// message is addressed to the sender itself.
		String content = "dijo \"hola\", \\ y\n\tadios";
		ChatClient rosa = ChatClientFactory.createChatClientOnNetwork("localhost", port).connect("rosa");
		rosa.sendMessage("rosa", content);
		assertEquals(content, rosa.getMessages().get(0).getContent());
		rosa.disconnect();
	}

	@Test
	void handlersDeliverMessagesAndNewUsers() throws Exception
	{
		CountDownLatch message = new CountDownLatch(1);
		CountDownLatch user = new CountDownLatch(1);
		ChatClient eva = ChatClientFactory.createChatClientOnNetwork("localhost", port).connect("eva");
		eva.onMessageReceived(m -> { if ("hola, eva".equals(m.getContent())) message.countDown(); });
		eva.onUserConnected(u -> { if ("pablo".equals(u)) user.countDown(); });

		ChatClient pablo = ChatClientFactory.createChatClientOnNetwork("localhost", port).connect("pablo");
		pablo.sendMessage("eva", "hola, eva");
		// Callbacks fire asynchronously, so each latch is given up to six seconds instead of being
		// checked at once.
		assertTrue(user.await(6, TimeUnit.SECONDS));
		assertTrue(message.await(6, TimeUnit.SECONDS));
		pablo.disconnect();
		eva.disconnect();
	}

	@Test
	void unknownConnectionIdGets400WithApiResponse()
	{
		ResponseEntity<String> messages = rest.getForEntity("/chat/messages?connectionId=desconocido", String.class);
		assertEquals(HttpStatus.BAD_REQUEST, messages.getStatusCode());
		assertEquals(INVALID_ID, messages.getBody());

		// The map is posted as the JSON body directly, bypassing the client library.
		ResponseEntity<String> send = rest.postForEntity("/chat/send",
				Map.of("connectionId", "desconocido", "recipient", ChatClient.EVERYBODY, "content", "x"), String.class);
		assertEquals(HttpStatus.BAD_REQUEST, send.getStatusCode());
		assertEquals(INVALID_ID, send.getBody());
	}

	@Test
	void serverNotListeningThrows() throws Exception
	{
		int freePort;
		// Binding port 0 and then closing the socket yields a port with nothing listening, so
		// connect fails at the transport level.
		try (ServerSocket s = new ServerSocket(0))
		{
			freePort = s.getLocalPort();
		}
		ChatClient client = ChatClientFactory.createChatClientOnNetwork("localhost", freePort);
		ChatClientException e = assertThrows(ChatClientException.class, () -> client.connect("nadie"));
		// The user-facing message is fixed text, and the underlying cause is kept separately in
		// getLowLevelMessage.
		assertEquals("Error contra el servidor", e.getMessage());
		assertFalse(e.getLowLevelMessage().isEmpty());
	}
}
