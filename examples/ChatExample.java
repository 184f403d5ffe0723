import jdt.pruebas.chat.client.ChatClient;
import jdt.pruebas.chat.client.ChatClientFactory;

/**
 * Ejemplo de uso de la libreria cliente, tras compilar con mvn:
 *   java -cp target/classes examples/ChatExample.java localhost 8080 ana   (servicio de chat en red)
 *   java -cp target/classes examples/ChatExample.java ana                  (cliente dummy, sin red)
 */
public class ChatExample
{
	public static void main(String[] args) throws Exception
	{
		// The alias is always the last argument, so it works for both the three-argument network
		// form and the one-argument dummy form.
		String alias = args[args.length - 1];
		// Exactly three arguments select the network client; any other count falls back to the
		// dummy.
		ChatClient client = args.length == 3
				? ChatClientFactory.createChatClientOnNetwork(args[0], Integer.parseInt(args[1]))
				: ChatClientFactory.createChatClientDummy();
		client.connect(alias);
		client.onUserConnected(u -> System.out.println("Usuario conectado: " + u));
		client.onMessageReceived(m -> System.out.printf("[%s] %s: %s%n", m.getTimestamp(), m.getSender(), m.getContent()));
		System.out.println("Usuarios: " + client.listUsers());
		client.sendMessageToAll("Hola a todos, soy " + alias);
		// Keeps the process alive so the handlers can print what arrives meanwhile.
		Thread.sleep(8000);
		client.disconnect();
	}
}
