/*
 * Talks to a chat service over HTTP, with every request built by sendRequest against one base
 * endpoint. connect posts the alias and keeps the returned connection id; every later request
 * carries that id, and validateConnected checks it. disconnect sends the id back and clears it.
 * Responses are parsed by string search, so the parsers depend on the exact field order and
 * quoting the service returns. Registering a handler starts a Timer that polls getMessages or
 * listUsers, and a JVM shutdown hook calls disconnect on exit.
 */
package jdt.pruebas.chat.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import jdt.pruebas.chat.model.Message;

public class ChatClientOnNet implements ChatClient
{
	/**
	 * GET requests are sent without a body; POST requests send the given string.
	 */
	private enum TipoPeticion { GET,  POST; }
	
	/**
	 * Null means not connected.
	 */
	private String connectionId;
	private String chatEndpoint;	
	private Timer messageTimer;
	private Timer userTimer;
	/**
	 * Users already reported to the user handler; read and written only from the user timer
	 * thread.
	 */
	private Set<String> connectedUsers = new HashSet<>();
	/**
	 * Created on the first connect and reused by later connects.
	 */
	private Thread shutdownHook;
	
	
	ChatClientOnNet(String host, int port) {
		this(String.format("http://%s:%d/chat",host, port));
	}
	
	ChatClientOnNet(String surl){
		this.chatEndpoint = surl;
	}
	
	ChatClientOnNet() {
		this("https://chat-service.example/chat");
	}	

	private void validateConnected() throws ChatClientException
	{
		if (connectionId == null)
			throw new ChatClientException("Este metodo no se puede invocar sin antes conectar el cliente");
	}
	
	private String parseApiErrorResponse(String json)
	{
		/*
		La respuesta tiene el formato:
		{“error”:
			{“code”:400,
			“message”:”ID de conexión no válido”,
			“status”:”INVALID_PARAMETER”}
		}
	 	*/
		String etqc = "\"code\":";
		// Example: {"error":{"code":400,"message":"bad id","status":"X"}} gives "Error 400: bad
		// id". A body with no "code": is returned as is.
		int i = json.indexOf(etqc);
		if (i == -1)
			return json;			
		// The code value ends just before the next ," key separator.
		int f = json.indexOf(",\"", i + etqc.length());
		String code = json.substring(i + etqc.length(), f);
		
		String etqm = "\"message\":\"";
		int im = json.indexOf(etqm);
		int fm = json.indexOf("\"", im + etqm.length());
		String message = json.substring(im + etqm.length(), fm);
		return String.format("Error %s: %s", code, message);			
	}
	//Escapa comillas, barras, saltos de linea y tabuladores para incluir el texto en un JSON
	private static String escapeJson(String s)
	{
		if (s == null)
			return null;
		// Backslashes are doubled first; doing that later would also double the backslashes just
		// added for quotes and control characters.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
	//Deshace el escapado JSON del texto recibido
	private static String unescapeJson(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// After a backslash, n, r, t, b and f become control characters, and u reads a code
			// point from four hex digits. Any other character, such as a quote, backslash or
			// slash, is kept literally, so a\"b becomes a"b.
			if (c == '\\')
				switch (c = s.charAt(++i))
				{
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'u': c = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
				}
			sb.append(c);
		}
		return sb.toString();
	}
	private String sendRequest(TipoPeticion tp, String path, String body) throws ChatClientException
	{
		try { 
	        // A new HttpClient is built per request, so calls share no connection state.
	        HttpClient client = HttpClient.newHttpClient();
	        
	        HttpRequest.Builder b = HttpRequest.newBuilder()
	        		.uri(URI.create(chatEndpoint + path))
	        		.header("Content-Type", "application/json");	        		
	        if (tp == TipoPeticion.GET)
	        	b.GET();
	        else
	        	b.POST(HttpRequest.BodyPublishers.ofString(body));
	        HttpRequest request = b.build();
	        
	        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());	                

	        int responseCode = response.statusCode();
	        body = response.body();
	        // Any status of 300 or more throws. A 400 body is parsed for code and message; other
	        // statuses report the raw body with the code.
	        if (responseCode >= 300)
	        	if (responseCode == 400)
	        		throw new ChatClientException(parseApiErrorResponse(body));
	        	else
	        		throw new ChatClientException(String.format("Error desconocido. HttpCode: %d: %s"
        															,responseCode, body));
	        return body;
		} catch (IOException | InterruptedException e) {
			// Network and interrupt failures are wrapped, with their message and cause readable
			// through getLowLevelMessage.
			throw new ChatClientException("Error contra el servidor")
										.setLowLevelException(e.getMessage(), e);
		}		
	}
	private String sendPostRequest(String path, String body)  throws ChatClientException{
		return sendRequest(TipoPeticion.POST, path, body);
	}
	private String sendGetRequest(String path) throws ChatClientException {
		return sendRequest(TipoPeticion.GET, path, null);
	}
	
	@Override
	public ChatClient connect(String username) throws ChatClientException
	{
		// The alias is URL-encoded so that spaces and symbols survive the query string, e.g. "Ana
		// Maria" becomes "Ana+Maria".
		String user = username == null ? null : URLEncoder.encode(username, StandardCharsets.UTF_8);
		String rta = sendPostRequest("/connect?username=" + user, "");
		// The expected reply is plain text connectionId=<id>; any other reply throws, carrying the
		// reply as the low-level message.
		if (rta == null || !rta.startsWith("connectionId="))			
			throw new ChatClientException("Error al conectar con el servicio de chat")
										.setLowLevelException(rta);

		connectionId = rta.substring("connectionId=".length());
		
		if (shutdownHook == null)
		shutdownHook = new Thread(() -> {
			try {
				System.out.println("Desconectando el cliente de chat");
				disconnect();
			} catch (ChatClientException e) { }
		});
		// Disconnects on JVM exit so the service does not keep a stale connection; it is removed
		// first because a second connect finds it already registered.
		Runtime.getRuntime().removeShutdownHook(shutdownHook);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		return this;
	}

	@Override
	public void disconnect()  throws ChatClientException
	{
		// The hook is removed only while it is NEW, i.e. not yet started. When it runs at JVM
		// exit, it is the hook itself calling disconnect, and removeShutdownHook would throw
		// IllegalStateException during shutdown.
		if (shutdownHook != null && shutdownHook.getState() == Thread.State.NEW)
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		if (connectionId == null)
			return;
		
		// Timers are stopped before the request so their tasks stop polling with this connection.
		if (userTimer != null)
			userTimer.cancel();
		if (messageTimer != null)
			messageTimer.cancel();

		// connectionId is cleared only after the request succeeds; if the request throws, the
		// client still counts as connected.
		sendGetRequest("/disconnect?connectionId=" + connectionId);
		connectionId = null;
	}

	@Override
	public List<String> listUsers() throws ChatClientException
	{
		validateConnected();
		String response = sendGetRequest("/users?connectionId=" + connectionId);
        // Strips brackets and quotes, then splits on commas: ["Ana","Luis"] gives [Ana, Luis],
        // while "[]" gives a single empty string.
        return List.of(response.replace("[", "")
        					   .replace("]", "")
        					   .replace("\"", "")
        					   .split(","));
	}

	@Override
	public List<Message> getMessages() throws ChatClientException {
		validateConnected();
		String json = sendGetRequest("/messages?connectionId=" + connectionId);
		if ("[]".equals(json) || json == null)
			return Collections.emptyList();
		//Formato: [{"sender":"..","recipient":"..","content":"..","timestamp":".."},...]
		List<Message> messages = new ArrayList<>();
		// Each pass takes the first occurrence of each field in the remaining json, so the fields
		// must come in the order sender, recipient, content, timestamp. The text is then cut after
		// the timestamp's closing quote, and the loop ends once no "sender":" remains.
		while (true)
		{
			String etqs = "\"sender\":\"";
			int is = json.indexOf(etqs);
			if (is == -1) break;			
			int fs = json.indexOf("\"", is + etqs.length());
			String sender = json.substring(is + etqs.length(), fs);
			
			String etqr = "\"recipient\":\"";
			int ir = json.indexOf(etqr);
			int fr = json.indexOf("\"", ir + etqr.length());
			String recipient = json.substring(ir + etqr.length(), fr);
			
			String etqc = "\"content\":\"";
			int ic = json.indexOf(etqc);
			// The content ends at ",", which its escaped quotes never form; it is then unescaped.
			int fc = json.indexOf("\",\"", ic + etqc.length());
			String content = unescapeJson(json.substring(ic + etqc.length(), fc));
						
			String etqt = "\"timestamp\":\"";
			int it = json.indexOf(etqt);
			int ft = json.indexOf("\"", it + etqt.length());
			String timestamp = json.substring(it + etqt.length(), ft);
			
			// The timestamp must be in LocalDateTime's ISO format, or parse throws
			// DateTimeParseException.
			messages.add(new Message(sender, recipient, content,LocalDateTime.parse(timestamp)));			
			json = json.substring(ft+1);
		}
		return messages;
	}

	@Override
	public void sendMessage(String recipient, String content) throws ChatClientException {
		validateConnected();
		// Recipient and content are escaped so that quotes or line breaks in them keep the body
		// valid JSON.
		String body = String.format("{\"connectionId\":\"%s\",\"recipient\":\"%s\",\"content\":\"%s\"}"
									, connectionId, escapeJson(recipient), escapeJson(content));
		sendPostRequest("/send", body);
	}

	@Override
	public void sendMessageToAll(String content) throws ChatClientException {
		// A broadcast is an ordinary send to the EVERYBODY recipient.
		sendMessage(EVERYBODY, content);
	}

	@Override
	public ChatClient onMessageReceived(Consumer<Message> messageHandler) throws ChatClientException {
		validateConnected();		
		if (messageTimer != null)
			messageTimer.cancel();
		// The first poll comes after 2000 ms and then every 2100 ms, on the timer's thread; a
		// ChatClientException is printed and the task keeps running.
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
	public ChatClient onUserConnected(Consumer<String> userHandler) throws ChatClientException {
		validateConnected();
		if (userTimer != null)
			userTimer.cancel();
		userTimer = new Timer();
		// The first check comes after 2000 ms and then every 3100 ms.
		userTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					List<String> lusrs = listUsers();
					// Dropping users absent from the latest list lets them be reported again when
					// they reconnect.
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
