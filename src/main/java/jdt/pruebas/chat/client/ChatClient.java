package jdt.pruebas.chat.client;

import java.util.List;
import java.util.function.Consumer;

import jdt.pruebas.chat.model.Message;

/**
 * Esta clase es la interfaz para crear clientes de Chat. Cada cliente que se conecte lo hara con un nombre o alias que 
 * lo identificara con los demas usuarios y en los mensajes.
 * <p>Para simplificar la creacion y uso de los clientes, se incluyo una clase factoria en este paquete que
 * permite obtener las implementaciones de este paquete: <code>ChatClientDummy</code>, 
 * <code>ChatClientOnNet</code>.
 */
public interface ChatClient 
{	
	/**
	 * Recipient value that means a message goes to every connected user; ChatClientOnNet sends it
	 * as the recipient field, so it has to match what the service expects.
	 */
	public static final String EVERYBODY = "[All]";
	/**
	 * Conecta este cliente con el servicio de chat, establece un alias
	 * @param username Alias para identificar el usuario.
	 * @return Referencia a este mismo cliente
	 * @throws ChatClientException Ocurre si fallo la conexion con el servicio.
	 */
	public ChatClient connect(String username) throws ChatClientException;
	/**
	 * Con este metodo el cliente se desconecta del servicio y detiene los handlers registrados.
	 * @throws ChatClientException Excepcion de chats de bajo nivel.
	 */
	public void disconnect()  throws ChatClientException;
	
	/**
	 * Returns the aliases of the users who are connected; implementations require a prior connect
	 * and throw ChatClientException otherwise.
	 */
	public List<String> listUsers() throws ChatClientException;
	
	public void sendMessage(String user, String message) throws ChatClientException;
	/**
	 * Equivalent to sendMessage with EVERYBODY as the recipient.
	 */
	public void sendMessageToAll(String message) throws ChatClientException;
	
	/**
	 * Returns the pending messages for this user; each call hands over what has arrived since the
	 * previous one, so a registered handler and direct calls compete for the same messages.
	 */
	List<Message> getMessages() throws ChatClientException;
	/**
	 * Registra un handler que recibira de forma automatica los mensajes que recibe el usuario conectado, para ello se
	 * hace un llamado periodico al metodo {@link #getMessages()}. Si ya habia un handler registrado, se sustituira por
	 * el nuevo.
	 * @param messageHandler Objeto funcional que recibira cada mensaje recibido de los usuarios.
	 * @return Referencia a este mismo cliente
	 * @throws ChatClientException Ocurre si el cliente no esta conectado.
	 */
	ChatClient onMessageReceived(Consumer<Message> messageHandler) throws ChatClientException ;
	/**
	 * Registers a handler that is called once for each newly seen user, detected by polling
	 * listUsers; replaces any earlier handler.
	 */
	ChatClient onUserConnected(Consumer<String> userName) throws ChatClientException ;
}
