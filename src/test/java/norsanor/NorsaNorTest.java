/*
 * Tests NorsaNor's command-line producer and consumer modes and ActivemqListener against an
 * in-memory ActiveMQ broker. The broker is started once per class with a plain TCP connector and
 * an SSL connector. Before each test, System.out is redirected into a buffer so that printed
 * output can be compared exactly. After each test, System.out is restored and any connection
 * opened through session() is closed. Each test uses its own queue name.
 */
package norsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NorsaNorTest {
	static BrokerService broker;
	static String tcp, ssl, trustStore;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;
	Connection conn;

	@BeforeClass
	public static void startBroker() throws Exception {
		// These properties are set before broker.start() so the SSL connector can find its key
		// store when it starts.
		System.setProperty("javax.net.ssl.keyStore", resource("broker.ks"));
		System.setProperty("javax.net.ssl.keyStorePassword", "password");
		trustStore = resource("client.ts");
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the operating system pick free ports; the real ports are read back from
		// getConnectUri after start().
		TransportConnector plain = broker.addConnector("tcp://localhost:0");
		TransportConnector secure = broker.addConnector("ssl://localhost:0");
		broker.start();
		tcp = "tcp://localhost:" + plain.getConnectUri().getPort();
		ssl = "ssl://localhost:" + secure.getConnectUri().getPort();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	static String resource(String name) throws Exception {
		// This resolves a classpath resource to a file path, which only works when the resource is
		// a plain file on disk.
		return new File(NorsaNorTest.class.getResource("/" + name).toURI()).getPath();
	}

	@Before
	public void captureOut() {
		// Autoflush is on so that each println reaches the buffer at once.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() throws Exception {
		System.setOut(stdout);
		// conn is only set by session(), so tests that never call it leave it null.
		if (conn != null)
			conn.close();
	}

	Session session() throws Exception {
		conn = new ActiveMQConnectionFactory(tcp).createConnection();
		conn.start();
		return conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// It polls up to 100 times, 100 ms apart (about 10 seconds), and returns silently on
		// timeout; callers assert afterwards, so a timeout shows up as a failed assertion.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(100);
	}

	static int clients() throws Exception {
		return broker.getBroker().getClients().length;
	}

	@Test
	public void tcpProducerSendsHelloInOrder() throws Exception {
		NorsaNor.main(new String[] { "producer", "u", "p", tcp, "P", "3" });
		MessageConsumer consumer = session().createConsumer(new ActiveMQQueue("P"));
		for (int i = 0; i < 3; i++)
			assertEquals("Hello " + i, ((TextMessage) consumer.receive(5000)).getText());
		// After the three expected messages, no fourth message may arrive within 500 ms.
		assertNull(consumer.receive(500));
	}

	static void produceThenConsume(String... args) throws Exception {
		NorsaNor.main(args);
		// The same argument array is reused with only the mode changed, so the consumer uses the
		// producer's broker, queue and count.
		args[0] = "consumer";
		NorsaNor.main(args);
		waitFor(() -> clients() == 0);
		assertEquals(0, clients());
	}

	@Test
	public void tcpConsumerSkipsNonTextPrintsTextsAndCloses() throws Exception {
		Session session = session();
		// A non-text message is queued first, and the test connection is closed so it is not
		// counted by clients().
		session.createProducer(new ActiveMQQueue("C")).send(session.createMessage());
		conn.close();
		produceThenConsume("producer", "u", "p", tcp, "C", "3");
		assertEquals("6\n6\nHello 0\nHello 1\nHello 2\n", out.toString());
	}

	@Test
	public void sslProducerThenConsumerPrintsTextsAndCloses() throws Exception {
		// The two extra arguments are the trust store path and its password, used for the SSL
		// connection.
		produceThenConsume("producer", "u", "p", ssl, "S", "3", trustStore, "password");
		assertEquals("8\n8\nConsuming from Queue S\nHello 0\nHello 1\nHello 2\n", out.toString());
	}

	@Test
	public void activemqListenerPrintsEachText() throws Exception {
		Session session = session();
		MessageProducer producer = session.createProducer(new ActiveMQQueue("L"));
		producer.send(session.createTextMessage("one"));
		producer.send(session.createTextMessage("two"));
		session.createConsumer(new ActiveMQQueue("L")).setMessageListener(new ActivemqListener());
		// The listener runs on a session thread, so the test polls the output instead of asserting
		// at once.
		waitFor(() -> out.toString().endsWith("two\n"));
		assertEquals("one\ntwo\n", out.toString());
	}

	@Test(expected = NumberFormatException.class)
	public void nonNumericCountThrowsBeforeConnecting() {
		// "three" cannot be parsed as a number, so main is expected to throw.
		NorsaNor.main(new String[] { "producer", "u", "p", tcp, "N", "three" });
	}
}
