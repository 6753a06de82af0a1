/*
 * Registers a bean definition at runtime into the context's bean factory, then requests the bean
 * by name so it is created immediately.
 */
package com.torrorex.spring;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * 注意：
 * 动态自定义的类必须完成等于声明式自定义的类
 */
public class SpringDynamicCreationUtil {
    /**
     * The cast requires the context's autowire-capable factory to be a DefaultListableBeanFactory,
     * otherwise ClassCastException is thrown.
     */
    public static void addIntoSpringContext(ApplicationContext ctx,
                                            String name,
                                            AbstractBeanDefinition beanDefinition) {
        //获取BeanFactory
        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();
        //动态注册bean
        defaultListableBeanFactory.registerBeanDefinition(name, beanDefinition);
        //获取动态注册的bean
        ctx.getBean(name);
    }

}
