/*
 * Serves an in-memory chat over HTTP under /chat. connect registers a user with an empty queue and
 * returns its id, send drops a message into the queues of matching users, messages drains the
 * caller's queue, and disconnect removes both entries. Every call but connect checks the id first,
 * and the error handler turns those rejections into an ApiResponse body. Concurrent requests share
 * both maps, so lookups tolerate an entry vanishing between steps.
 */
package jdt.pruebas.chat.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import jdt.pruebas.chat.client.ChatClient;
import jdt.pruebas.chat.model.ApiResponse;
import jdt.pruebas.chat.model.Message;
import jdt.pruebas.chat.model.SendMessageRequest;
import jdt.pruebas.chat.model.User;

/**
 * Servicio de chat que llama ChatClientOnNet. Los usuarios conectados y sus mensajes pendientes se
 * guardan en memoria, por connectionId.
 */
@RestController
@RequestMapping("/chat")
public class ChatController
{
	/**
	 * Keyed by connection id, so two connections may share a username, and both then receive
	 * messages addressed to it.
	 */
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, Queue<Message>> pending = new ConcurrentHashMap<>();

	/**
	 * Null is checked here because ConcurrentHashMap.get throws NullPointerException on a null
	 * key. Both cases end as a 400.
	 */
	private User validateConnected(String connectionId)
	{
		User user = connectionId == null ? null : users.get(connectionId);
		if (user == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "ID de conexión no válido");
		return user;
	}

	@ExceptionHandler(ResponseStatusException.class)
	public ResponseEntity<ApiResponse> error(ResponseStatusException e)
	{
		return ResponseEntity.status(e.getStatusCode())
				.body(new ApiResponse(e.getStatusCode().value(), e.getReason()));
	}

	@PostMapping("/connect")
	public String connect(@RequestParam String username)
	{
		User user = new User(username);
		// The queue is stored before the user becomes visible, so a concurrent send that finds the
		// user also finds its queue.
		pending.put(user.getConnectionId(), new ConcurrentLinkedQueue<>());
		users.put(user.getConnectionId(), user);
		return "connectionId=" + user.getConnectionId();
	}

	@GetMapping("/users")
	public List<String> users(@RequestParam String connectionId)
	{
		validateConnected(connectionId);
		return users.values().stream().map(User::getUsername).toList();
	}

	@PostMapping("/send")
	public void send(@RequestBody SendMessageRequest request)
	{
		// A message to everybody goes to every connection, the sender's included.
		Message msg = new Message(validateConnected(request.connectionId()).getUsername(),
				request.recipient(), request.content());
		for (User u : users.values())
		{
			// Skips a user unless the message is for everybody or its username equals the
			// recipient. For example, recipient "ana" reaches every connection named ana and no
			// other.
			if (!ChatClient.EVERYBODY.equals(request.recipient()) && !u.getUsername().equals(request.recipient()))
				continue;
			Queue<Message> queue = pending.get(u.getConnectionId());
			if (queue != null)		// It may have disconnected meanwhile
				queue.offer(msg);
		}
	}

	@GetMapping("/messages")
	public List<Message> messages(@RequestParam String connectionId)
	{
		validateConnected(connectionId);
		// Empty when it disconnects meanwhile
		Queue<Message> queue = pending.getOrDefault(connectionId, new ConcurrentLinkedQueue<>());
		List<Message> msgs = new ArrayList<>();
		// Polls until the queue is empty, so each message is returned by one call only. A message
		// offered during the drain lands in this batch or the next.
		for (Message m = queue.poll(); m != null; m = queue.poll())
			msgs.add(m);
		return msgs;
	}

	@GetMapping("/disconnect")
	public void disconnect(@RequestParam String connectionId)
	{
		validateConnected(connectionId);
		// The user is removed first, so a concurrent send may still hold it after its queue is
		// gone, which is the case send's null check covers.
		users.remove(connectionId);
		pending.remove(connectionId);
	}
}
