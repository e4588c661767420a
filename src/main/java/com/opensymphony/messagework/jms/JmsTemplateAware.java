package com.opensymphony.messagework.jms;

import org.springframework.jms.core.JmsTemplate;

/**
 * Indicates that a class uses a {@link org.springframework.jms.core.JmsTemplate}
 */
public interface JmsTemplateAware {

    /**
     * Set the <code>JmsTemplate</code> to use for the object
     *
     * @param jmsTemplate the template to use
     */
    void setJmsTemplate(JmsTemplate jmsTemplate);
}
