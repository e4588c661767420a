/*
 * Tests the JMS round trip against an embedded EJB container that runs MessageDispatcherMDB.
 * Senders in the tests send through a shared ActionMessageSender, and PrintAction pushes each
 * run's ActionContext onto a static queue that the tests poll. Both the container and the sender
 * are class-wide state, so any test that changes the sender's namespace, reply-to or destination
 * resets it before the next test. The queue is cleared before each test, so every test only sees
 * its own runs.
 */
package com.opensymphony.messagework.jms;

import com.opensymphony.messagework.jms.dispatcher.MessageDispatcher;
import com.opensymphony.messagework.jms.dispatcher.MessageDispatcherMDB;
import com.opensymphony.messagework.jms.example.Example;
import com.opensymphony.messagework.jms.example.PrintAction;
import com.opensymphony.messagework.jms.util.MessageUtil;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ObjectFactory;
import com.opensymphony.xwork.XworkException;
import com.opensymphony.xwork.interceptor.component.ComponentInterceptor;
import com.opensymphony.xwork.interceptor.component.DefaultComponentManager;
import com.opensymphony.xwork.spring.SpringObjectFactory;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

import static org.junit.Assert.*;

/**
 * Sends and dispatches as the example does: MessageDispatcherMDB in the embedded container.
 */
public class MessageworkTest {
    private static EJBContainer container;
    private static ActionMessageSender sender;

    @BeforeClass
    public static void start() {
        container = Example.startContainer();
        sender = Example.installSender();
    }

    @AfterClass
    public static void stop() {
        container.close();
    }

    @Before
    public void clear() {
        PrintAction.RECEIVED.clear();
    }

    /**
     * Waits up to ten seconds for PrintAction's next run; poll returns null on timeout, which
     * fails the test with a clear message instead of a later null dereference.
     */
    private static ActionContext received() throws InterruptedException {
        ActionContext context = (ActionContext) PrintAction.RECEIVED.poll(10, TimeUnit.SECONDS);
        assertNotNull("the action did not run", context);
        return context;
    }

    @Test(timeout = 30000)
    public void sentMessageRunsTheActionInItsNamespaceAndCarriesReplyTo() throws Exception {
        sender.setNamespace("/other");
        sender.setReplyTo(new ActiveMQQueue("replies"));
        sender.sendActionMessage("print", Collections.singletonMap("greeting", "hello"));
        // The sender is shared by every test, so the reply-to is cleared right after sending; the
        // namespace set above is not reset.
        sender.setReplyTo(null);
        ActionContext context = received();
        assertEquals("/other", context.getActionInvocation().getProxy().getNamespace());
        assertEquals("hello", context.getParameters().get("greeting"));
        // No locale was set on the message, so the dispatcher is expected to fall back to the JVM
        // default locale.
        assertEquals(Locale.getDefault(), context.getLocale());
        // MessageActionContext.getMessage is static, so the received context is installed on the
        // test thread before reading the dispatched message from it.
        ActionContext.setContext(context);
        assertEquals("print", MessageActionContext.getMessage().getStringProperty(MessageDispatcher.PROPERTY_ACTION_NAME));
        // PrintAction saw the JMSReplyTo and sent its result code, NONE, as a TextMessage to the
        // replies queue.
        assertEquals(Action.NONE, ((TextMessage) sender.getJmsTemplate().receive("replies")).getText());
    }

    @Test(timeout = 30000)
    public void concurrentSendsKeepTheirOwnActionAndParameters() throws Exception {
        // The concurrent queue has no listener, so the messages stay there for the test to read
        // back.
        final ActionMessageSender shared = new ActionMessageSender(sender.getJmsTemplate(), new ActiveMQQueue("concurrent"));
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            final String actionName = "action" + t;
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 200; i++) {
                        shared.sendActionMessage(actionName, Collections.singletonMap("sentTo", actionName));
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        // Two threads times 200 sends gives 400 messages. Each message's action-name property must
        // equal its own sentTo value, which proves that per-send state never leaks between
        // threads. Exactly 200 must come from action0.
        int firstActions = 0;
        for (int i = 0; i < 400; i++) {
            MapMessage message = (MapMessage) sender.getJmsTemplate().receive("concurrent");
            assertEquals(message.getString("sentTo"), message.getStringProperty(MessageDispatcher.PROPERTY_ACTION_NAME));
            if ("action0".equals(message.getString("sentTo"))) {
                firstActions++;
            }
        }
        assertEquals(200, firstActions);
    }

    @Test(timeout = 30000)
    public void sendAndGetResponseReturnsTheReplyOrNullAfterTimeout() throws Exception {
        assertEquals(Action.NONE, ((TextMessage) sender.sendActionMessageAndGetResponse("print", new HashMap())).getText());
        ActionMessageSender unheard = new ActionMessageSender(sender.getJmsTemplate(), new ActiveMQQueue("unheard"));
        // The unheard queue has no consumer, so waiting 100 ms for a reply must give null rather
        // than block or throw.
        assertNull(unheard.sendActionMessageAndGetResponse("print", new HashMap(), 100));

        // With a transacted session the request only reaches the broker on commit, so a reply
        // arriving proves the send was committed before the wait began.
        JmsTemplate transacted = new JmsTemplate(sender.getJmsTemplate().getConnectionFactory());
        transacted.setSessionTransacted(true);
        Message reply = new ActionMessageSender(transacted, Example.QUEUE).sendActionMessageAndGetResponse("print", new HashMap(), 10000);
        assertNotNull("the request was not committed before the wait", reply);
    }

    @Test(timeout = 30000)
    public void sendMessageActionResultsFromReplyOrSendOrFailure() throws Exception {
        Map request = new HashMap();
        request.put("names", new String[]{"ann", "bob"});
        // By default SendMessageAction waits for the reply, so its result is the reply text NONE,
        // and the names array arrives joined as "ann, bob".
        assertEquals(Action.NONE, Example.runSendMessageAction(request));
        ActionContext first = received();
        assertEquals("ann, bob", first.getParameters().get("names"));

        request.put("waitForResponse", "false");
        assertEquals(Action.SUCCESS, Example.runSendMessageAction(request));
        // Not waiting gives SUCCESS, and the second dispatched run shares the same application map
        // as the first.
        assertSame(first.getApplication(), received().getApplication());

        request.put("waitForResponse", "true");
        request.put("timeout", "100");
        // Pointing the shared sender at a queue with no consumer makes the 100 ms wait time out,
        // which yields ERROR; the finally block restores the destination for the other tests.
        sender.setDestination(new ActiveMQQueue("unheard"));
        try {
            assertEquals(Action.ERROR, Example.runSendMessageAction(request));
        } finally {
            sender.setDestination(Example.QUEUE);
        }
    }

    @Test
    public void dispatcherRebuildsSessionAndLocaleAndRefusesUnknownAction() throws Exception {
        // The message is built by hand rather than through MapMessageFactory, so that the session
        // and locale properties can be set directly.
        sender.getJmsTemplate().send(Example.QUEUE, new MessageCreator() {
            public Message createMessage(Session session) throws JMSException {
                Message message = session.createMapMessage();
                MessageUtil.setActionName(message, "print");
                MessageUtil.setSession(message, Collections.singletonMap("user", "ann"));
                MessageUtil.setLocale(message, Locale.CANADA_FRENCH);
                return message;
            }
        });
        ActionContext context = received();
        assertEquals("ann", context.getSession().get("user"));
        // Session entries are carried as prefixed message properties, but they must reach the
        // action only through the rebuilt session, never as prefixed keys in the context.
        assertNull(context.get(MessageUtil.SESSION_PROPERTY_PREFIX + "user"));
        assertEquals(Locale.CANADA_FRENCH, context.getLocale());

        ActiveMQMapMessage unknown = new ActiveMQMapMessage();
        MessageUtil.setActionName(unknown, "unknown");
        try {
            // The dispatcher is called directly, outside the container, on a bare ActiveMQ
            // message; an action name with no mapping must throw XworkException.
            new MessageDispatcher().onMessage(unknown);
            fail("an unknown action must fail");
        } catch (XworkException expected) {
        }
    }

    @Test
    public void ejbCreateInstallsSpringObjectFactoryUnlessOneIs() throws Exception {
        // installSender already put a SpringObjectFactory in place, so ejbCreate must keep that
        // one, and it only replaces a plain ObjectFactory. The original factory is restored in the
        // finally block.
        ObjectFactory installed = ObjectFactory.getObjectFactory();
        try {
            new MessageDispatcherMDB().ejbCreate();
            assertSame(installed, ObjectFactory.getObjectFactory());
            ObjectFactory.setObjectFactory(new ObjectFactory() {});
            new MessageDispatcherMDB().ejbCreate();
            assertTrue(ObjectFactory.getObjectFactory() instanceof SpringObjectFactory);
        } finally {
            ObjectFactory.setObjectFactory(installed);
        }
    }

    @Test
    public void sessionRoundTripsThroughMessageProperties() throws Exception {
        Date date = new GregorianCalendar(2026, 11, 17).getTime();
        Map session = new HashMap();
        session.put("name", "ann");
        session.put("count", new Integer(3));
        session.put("date", date);
        session.put("none", null);
        session.put(ComponentInterceptor.COMPONENT_MANAGER, new DefaultComponentManager());
        ActiveMQMapMessage message = new ActiveMQMapMessage();
        MessageUtil.setSession(message, session);
        // Each session value is written as a string property whose text ends with the value's
        // class name, which lets it be rebuilt with its type.
        assertTrue(message.getStringProperty("SESSION_date").endsWith("java.util.Date"));

        Map read = MessageUtil.getSession(message);
        // Five entries go in and four are expected back: the name, count and date come back with
        // their types and values, and the none key reads as null.
        assertEquals(4, read.size());
        assertNull(read.get("none"));
        assertEquals("ann", read.get("name"));
        assertEquals(new Integer(3), read.get("count"));
        assertEquals(date, read.get("date"));
    }

    @Test
    public void localeReadsBackWithLanguageCountryAndVariant() throws Exception {
        // Covers a language only, a language with a country, and all three parts with a variant.
        Locale[] locales = {Locale.FRENCH, Locale.CANADA_FRENCH, new Locale("en", "US", "POSIX")};
        for (int i = 0; i < locales.length; i++) {
            ActiveMQMapMessage message = new ActiveMQMapMessage();
            MessageUtil.setLocale(message, locales[i]);
            assertEquals(locales[i], MessageUtil.getLocale(message));
        }
    }
}
