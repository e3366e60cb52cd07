/*
 * Prints the text of each received JMS message to standard output, treating every message as a
 * TextMessage.
 */
package norsanor;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class ActivemqListener implements MessageListener {
	public void onMessage(Message msg) {
		TextMessage textMessage = (TextMessage) msg;
		try {
			System.out.println(textMessage.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
