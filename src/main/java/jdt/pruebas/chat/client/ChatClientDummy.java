/*
 * Simulates a chat service locally, with no network. connect only stores the alias. listUsers
 * returns that alias plus random names from a fixed pool. getMessages returns this client's own
 * broadcasts, queued by sendMessageToAll, followed by zero to four random messages. Each on...
 * method starts a java.util.Timer whose thread repeatedly calls listUsers or getMessages and feeds
 * the results to the handler. disconnect cancels both timers and clears the alias, after which the
 * query methods throw.
 */
package jdt.pruebas.chat.client;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import jdt.pruebas.chat.model.Message;

public class ChatClientDummy implements ChatClient
{
	private String me;
	/**
	 * Pool for both the random senders and the random connected users.
	 */
	private String[] names = {"Juan", "Pedro", "Maria", "Ana", "Luis", "Carlos", "Laura", "Sofia", "Javier", "Isabel"};
	private Set<String> connectedUsers = new HashSet<>();
	/**
	 * A concurrent queue, because sendMessageToAll offers on the caller's thread while getMessages
	 * polls on the message timer's thread.
	 */
	private Queue<Message> mymsgs = new ConcurrentLinkedQueue<>();
	private Timer messageTimer;
	private Timer userTimer;
	
	ChatClientDummy() {	}
	
	private void validateConnected() throws ChatClientException 
	{
		// The alias doubles as the connected flag: it is null before connect and after disconnect.
		if (me == null)
			throw new ChatClientException("Not connected");		
	}

	@Override
	public void sendMessage(String user, String message) {}

	@Override
	public void sendMessageToAll(String content) throws ChatClientException 
	{
		// A queued broadcast is returned by the next getMessages call, so the sender also receives
		// its own message.
		mymsgs.offer(new Message(me, EVERYBODY, content));
	}

	@Override
	public ChatClient connect(String username) throws ChatClientException 
	{
		me = username;
		return this;
	}

	@Override
	public void disconnect() throws ChatClientException
	{
		if (messageTimer != null)
			messageTimer.cancel();
		if (userTimer != null)
			userTimer.cancel();
		me = null;
	}

	@Override
	public List<String> listUsers() throws ChatClientException 
	{
		validateConnected();
		// 10 * 0.7 gives 7 slots: the alias at index 0 and six random picks, which can repeat each
		// other or the alias.
		String[] connectedUsers = new String[(int)(names.length * 0.7)];
		connectedUsers[0] = me; //Me aseguro de que yo este en la lista
		for (int i = 1; i < connectedUsers.length; i++)
			connectedUsers[i] = names[(int)(Math.random() * names.length)];
		return List.of(connectedUsers);
	}

	@Override
	public List<Message> getMessages() throws ChatClientException
	{
		validateConnected();
		
		List<Message> msgs = new LinkedList<>();
		for (Message m = mymsgs.poll(); m != null; m = mymsgs.poll())
			msgs.add(m);
		
		// Math.random() is in [0,1), so this yields 0 to 4 extra messages.
		int numMessages = (int)(Math.random() * 5);
        for (int i = 0; i < numMessages; i++)
        {
        	String sender = names[(int)(Math.random() * names.length)];
        	// About half of the random messages go to this user and the rest to EVERYBODY.
        	String recipient = Math.random() < 0.5 ? me : EVERYBODY;
        	String content = "Message " + i;
        	Message msg = new Message(sender, recipient, content);
        	msgs.add(msg);
        }
		return msgs;
	}

	@Override
	public ChatClient onMessageReceived(Consumer<Message> messageHandler) throws ChatClientException 
	{
		validateConnected();		
		if (messageTimer != null)
			messageTimer.cancel();
		// The handler runs on this timer's thread, first after 2000 ms and then every 2100 ms.
		messageTimer = new Timer();
		messageTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					for (Message m : getMessages())
						messageHandler.accept(m);
				} catch (ChatClientException e) {
					System.err.println(e);
				}
			};
		}, 2 * 1000, 2 * 1050);
		return this;
	}

	@Override
	public ChatClient onUserConnected(Consumer<String> userHandler) throws ChatClientException 
	{
		validateConnected();
		if (userTimer != null)
			userTimer.cancel();
		userTimer = new Timer();
		userTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					List<String> lusrs = listUsers();
					// connectedUsers is touched only from this timer thread. Dropping users absent
					// from the latest list lets them be reported again when they reappear.
					connectedUsers.removeIf( u -> !lusrs.contains(u));	//Detecto los desconectados
					for (String u : lusrs)								//Detecto los nuevos conectados
					{
						if (connectedUsers.contains(u))
							continue;
						connectedUsers.add(u);
						userHandler.accept(u);
					}						
				} catch (ChatClientException e) {
					System.err.println(e);
				}
			};
		}, 2 * 1000, 3100);
		return this;
	}
}
