/*
 * Chat client error that can also carry a low-level message and cause, set only from this package,
 * kept apart from the standard message and cause.
 */
package jdt.pruebas.chat.client;

public class ChatClientException extends Exception
{
	private String llmsg;
	private Throwable llcause;
	
	public ChatClientException(String message) {
		super(message);
	}	
	public ChatClientException(String message, Throwable cause) {
		super(message, cause);
	}
	
	ChatClientException setLowLevelException(String m, Throwable cause){
		this.llmsg = m;
		this.llcause = cause;
		return this;
	}
	ChatClientException setLowLevelException(String m){
		this.llmsg = m;
		return this;		
	}
	
	public String getLowLevelMessage()
	{
		// Example: llmsg "timeout" with a cause whose message is "reset" and which has no cause
		// gives "timeout\nCausado por: reset".
		StringBuilder sb = new StringBuilder(1024);
		if (llmsg != null) {
			sb.append(llmsg);
		}
		Throwable ex = llcause;
		while (ex != null){
			sb.append("\nCausado por: ").append(ex.getMessage());
			ex = ex.getCause();
		}
		return sb.toString();
	}
}
