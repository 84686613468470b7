/*
 * Sends one text SMS through the Wireless Messaging API and returns a status string: a fixed
 * Russian success text, or the exception's message if any step fails.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    public static String sendSms(String messageText, String phoneNumber) {
        String result = "Успешно отправлено";
        MessageConnection connection = null;
        
        try {
            // The number is passed without a country code, and +86 is prepended; the same URL
            // serves as both the connection and the message address.
            String destination = "sms://+86" + phoneNumber;
            connection = (MessageConnection) Connector.open(destination);
            
            // Создание сообщения
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(destination);
            message.setPayloadText(messageText);
            
            // Отправка сообщения
            connection.send(message);
            
        } catch (Exception e) {
            // Возврат текста ошибки
            result = e.getMessage();
        } finally {
            // Закрытие соединения в любом случае
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }
}
