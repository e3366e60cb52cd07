/*
 * Runs a queue producer or a queue consumer against an ActiveMQ broker, picked by argument 0, with
 * user, password, broker URL, queue name and message count at indices 1 to 5. Broker URLs
 * containing "ssl" use an SSL factory that also reads a trust store path and password from indices
 * 6 and 7. The producer sends count messages and closes everything, while the consumer registers a
 * listener and main returns as delivery goes on in the client's threads. A failed step prints its
 * stack trace and closes any connection already created.
 */
package norsanor;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

public class NorsaNor {

	public static void main(String[] args) {
		System.out.println(args.length);
		// Reads the message count from index 5, so the producer sends that many messages and the
		// consumer stops at index count - 1.
		int count = Integer.parseInt((args[5] == null) ? "0" : args[5]);
		if (args[3].contains("ssl")) {
			// Declared outside the try so that the catch block can close a connection created
			// before the failure.
			QueueConnection opened = null;
			try {
				if ("producer".equalsIgnoreCase(args[0])) {
					final ActiveMQSslConnectionFactory connectionFactory = new ActiveMQSslConnectionFactory();
					connectionFactory.setBrokerURL(args[3]);
					connectionFactory.setUserName(args[1]);
					connectionFactory.setPassword(args[2]);
					connectionFactory.setTrustStore(args[6]);
					connectionFactory.setTrustStorePassword(args[7]);
					final QueueConnection queueConnection = connectionFactory.createQueueConnection();
					opened = queueConnection;
					final Session session = queueConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Queue queue = session.createQueue(args[4]);
					MessageProducer producer = session.createProducer(queue);
					// With count 3 this sends "Hello 0", "Hello 1" and "Hello 2".
					for (int i = 0; i < count; i++) {
						producer.send(session.createTextMessage("Hello " + i));
					}
					producer.close();
					session.close();
					queueConnection.close();
				} else {
					System.out.println("Consuming from Queue " + args[4]);
					ActiveMQSslConnectionFactory connectionFactory = new ActiveMQSslConnectionFactory();
					connectionFactory.setBrokerURL(args[3]);
					connectionFactory.setUserName(args[1]);
					connectionFactory.setPassword(args[2]);
					connectionFactory.setTrustStore(args[6]);
					connectionFactory.setTrustStorePassword(args[7]);
					QueueConnection queueConnection = connectionFactory.createQueueConnection();
					opened = queueConnection;
					// Starting the connection lets the consumer receive messages, while the
					// producer branch sends without starting it.
					queueConnection.start();
					final Session session = queueConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Destination queue = new ActiveMQQueue(args[4]);
					final MessageConsumer consumer = session.createConsumer(queue);
					// Runs on the client's delivery thread after main has returned, so count,
					// consumer, session and connection are captured as effectively final locals.
					MessageListener listener = new MessageListener() {
						public void onMessage(Message message) {
							if (message instanceof TextMessage) {
								try {
									String messagerecd = ((TextMessage) message).getText();
									System.out.println(messagerecd);
									// Messages are "Hello <index>"; stop after the last one
									int index = Integer.parseInt(messagerecd.split(" ")[1]);
									// With count 3, "Hello 2" yields index 2 and closes the
									// consumer, the session and then the connection, ending
									// delivery.
									if (index == count - 1) {
										consumer.close();
										session.close();
										queueConnection.close();
									}
								} catch (JMSException e) {
									e.printStackTrace();
								}
							}
						}
					};
					consumer.setMessageListener(listener);
				}
			} catch (Exception e) {
				e.printStackTrace();
				close(opened);
			}
		} else {
			// URLs without "ssl" use a plain factory, and no trust store arguments are read in
			// this branch.
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory();
			factory.setUserName(args[1]);
			factory.setPassword(args[2]);
			factory.setBrokerURL(args[3]);
			Connection opened = null;
			try {

				// One generic connection serves both roles here, where the SSL branch creates a
				// queue connection in each role.
				Connection conn = factory.createConnection();
				opened = conn;
				if ("producer".equalsIgnoreCase(args[0])) {
					final Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Queue queue = session.createQueue(args[4]);
					MessageProducer producer = session.createProducer(queue);
					for (int i = 0; i < count; i++) {
						producer.send(session.createTextMessage("Hello " + i));
					}
					producer.close();
					session.close();
					conn.close();
				} else {
					// As in the SSL branch, the connection must be started before the listener can
					// receive messages.
					conn.start();
					final Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Queue queue = session.createQueue(args[4]);
					final MessageConsumer consumer = session.createConsumer(queue);
					MessageListener listener = new MessageListener() {
						public void onMessage(Message message) {
							if (message instanceof TextMessage) {
								try {
									String messagerecd = ((TextMessage) message).getText();
									System.out.println(messagerecd);
									// Same end condition as the SSL consumer: the message whose
									// index equals count - 1 closes everything.
									if (Integer.parseInt(messagerecd.split(" ")[1]) == count - 1) {
										consumer.close();
										session.close();
										conn.close();
									}
								} catch (JMSException e) {
									e.printStackTrace();
								}
							}
						}
					};
					consumer.setMessageListener(listener);
				}
			} catch (Exception e) {
				e.printStackTrace();
				close(opened);
			}
		}
	}

	/**
	 * Closes a connection left open by a failed step, with its sessions, producers and consumers,
	 * so that its threads don't keep the program running.
	 */
	private static void close(Connection connection) {
		// Null when the failure came before a connection was created, leaving nothing to close.
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
}
