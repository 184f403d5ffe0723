package jdt.pruebas.chat.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Arranca el servicio de chat (por defecto en el puerto 8080) que atiende en /chat a ChatClientOnNet.
 */
@SpringBootApplication
public class ChatService
{
	/**
	 * Arguments such as --server.port go to Spring and can change the port.
	 */
	public static void main(String[] args)
	{
		SpringApplication.run(ChatService.class, args);
	}
}
