package jdt.pruebas.chat.client;

public class ChatClientFactory
{
	/**  Crea una implementacion dummy para testing o demostracion. Trabajo offline, solo llama metodos locales*/
	public static ChatClient createChatClientDummy() {
		// Offline client, useful for tests without a network.
		return new ChatClientDummy();
	}
	/** Crea una instancia del cliente que utilizara un servicio de chats */
	public static ChatClient createChatClientOnNetwork(String host, int port)  {
		return new ChatClientOnNet(host, port);
	}
	/** Crea una instancia del cliente que utilizara un servicio de chats que se puede conectar con la url dada */
	public static ChatClient createChatClientOnNetwork(String url){
		return new ChatClientOnNet(url);
	}
	/**  Crea una implementacion que utilizara el servicio de chats en la plataforma google cloud platform. */
	public static ChatClient createChatClientForGCPService() {
		// Uses the client's built-in default endpoint.
		return new ChatClientOnNet();
	}


}
