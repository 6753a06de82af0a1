/*
 * Registers a bean definition under the given name in a running context, then requests the bean so
 * it is instantiated at once and any creation error surfaces in this call.
 */
package com.torrorex.platform;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;

public class SpringDynamicCreationUtil {


    public static void addIntoSpringContext(ApplicationContext ctx,String name,AbstractBeanDefinition beanDefinition){
        // The cast throws ClassCastException if the context's factory is not a
        // DefaultListableBeanFactory.
        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();
        defaultListableBeanFactory.registerBeanDefinition(name,beanDefinition);
        ctx.getBean(name);
    }
}
