package com.opensymphony.messagework.jms.example;

import com.opensymphony.messagework.jms.ActionMessageSender;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionProxyFactory;
import com.opensymphony.xwork.ObjectFactory;
import com.opensymphony.xwork.spring.SpringObjectFactory;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jms.core.JmsTemplate;

/**
 * Plays the hosts' part: the EJB container runs MessageDispatcherMDB on an embedded broker, and the
 * sending side sends to it, directly and through SendMessageAction.
 */
public class Example {
    /** The queue that ejb-jar.xml gives MessageDispatcherMDB. */
    public static final ActiveMQQueue QUEUE = new ActiveMQQueue("MessageDispatcherMDB");

    /**
     * Starts the embedded container with a vm-only broker and deploys this project's classes.
     */
    public static EJBContainer startContainer() {
        Properties properties = new Properties();
        properties.put("amq", "new://Resource?type=ActiveMQResourceAdapter");
        properties.put("amq.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
        properties.put("amq.ServerUrl", "vm://localhost?create=false");
        properties.put("amqcf", "new://Resource?type=javax.jms.ConnectionFactory");
        properties.put("amqcf.ResourceAdapter", "amq");
        properties.put("mdbs", "new://Container?type=MESSAGE");
        properties.put("mdbs.ResourceAdapter", "amq");
        properties.put(EJBContainer.MODULES, new File("target/classes"));
        return EJBContainer.createEJBContainer(properties);
    }

    /**
     * Installs a SpringObjectFactory whose context holds the sender, as actionMessageSender, and
     * its JmsTemplate, as jmsTemplate.
     */
    public static ActionMessageSender installSender() {
        // Without topic advisories a new connection doesn't take a just-made temporary queue for deleted.
        JmsTemplate jmsTemplate = new JmsTemplate(new ActiveMQConnectionFactory("vm://localhost?create=false&jms.watchTopicAdvisories=false"));
        ActionMessageSender sender = new ActionMessageSender(jmsTemplate, QUEUE);
        GenericApplicationContext appContext = new GenericApplicationContext();
        appContext.getBeanFactory().registerSingleton("jmsTemplate", jmsTemplate);
        appContext.getBeanFactory().registerSingleton("actionMessageSender", sender);
        appContext.refresh();
        SpringObjectFactory objectFactory = new SpringObjectFactory();
        objectFactory.setApplicationContext(appContext);
        ObjectFactory.setObjectFactory(objectFactory);
        return sender;
    }

    /**
     * Runs SendMessageAction, as the web tier maps it, with the given request parameters.
     */
    public static String runSendMessageAction(Map requestParams) throws Exception {
        return ActionProxyFactory.getFactory().createActionProxy("", "sendMessage",
                Collections.singletonMap(ActionContext.PARAMETERS, requestParams), false, true).execute();
    }

    public static void main(String[] args) throws Exception {
        EJBContainer container = startContainer();
        try {
            ActionMessageSender sender = installSender();
            Map params = new HashMap();
            params.put("greeting", "hello");
            sender.sendActionMessage("print", params);
            PrintAction.RECEIVED.poll(10, TimeUnit.SECONDS);

            sender.setNamespace("/other");
            TextMessage reply = (TextMessage) sender.sendActionMessageAndGetResponse("print", params, 10000);
            System.out.println("Reply: " + reply.getText());

            Map requestParams = new HashMap();
            requestParams.put("names", new String[]{"ann", "bob"});
            System.out.println("SendMessageAction result: " + runSendMessageAction(requestParams));
        } finally {
            container.close();
        }
    }
}
