/*
 * Sends strings over Redis pub/sub to the annotated methods of every node whose container listens
 * on that channel, the sending node included. As each bean finishes initialization,
 * postProcessAfterInitialization adds one listener per @DsBroadCastListen method to the shared
 * container. After all singletons exist, afterSingletonsInstantiated connects the container and
 * starts it, and destroy stops it with the context. broadCast is static and needs only the Redis
 * template, so any code can publish.
 */
package com.dorlerex.common.broadcast.utils;

import com.dorlerex.common.broadcast.annotaion.DsBroadCastListen;
import com.dorlerex.common.core.util.spring.SpringUtils;

import java.nio.charset.StandardCharsets;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * @description: 分布式广播：经 Redis 发布订阅发给所有节点（含本节点）的 @DsBroadCastListen 方法
 **/
@Component
public class DsBroadCastUtil implements BeanPostProcessor, SmartInitializingSingleton, DisposableBean {
    /**
     * Created with no connection factory so listeners can be collected while beans initialize; it
     * is connected and started later.
     */
    private final RedisMessageListenerContainer container = new RedisMessageListenerContainer();

    /**
     * The channel is the key as given, so it must equal the broadCastKey of the listening methods;
     * the template comes from SpringUtils, so this works only once the context is set.
     */
    public static void broadCast(String broadCastKey, String message) {
        SpringUtils.getBean(StringRedisTemplate.class).convertAndSend(broadCastKey, message);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Searches the class behind any AOP proxy so annotations on a proxied bean are found; the
        // method is still invoked on the bean object passed in.
        ReflectionUtils.doWithMethods(AopUtils.getTargetClass(bean), method -> {
            // Lets private or package-private listener methods be invoked.
            ReflectionUtils.makeAccessible(method);
            // The body bytes are decoded as UTF-8 and passed as the only argument, so an annotated
            // method must take exactly one String.
            container.addMessageListener(
                    (message, pattern) -> ReflectionUtils.invokeMethod(method, bean, new String(message.getBody(), StandardCharsets.UTF_8)),
                    new ChannelTopic(method.getAnnotation(DsBroadCastListen.class).broadCastKey()));
        }, method -> method.isAnnotationPresent(DsBroadCastListen.class));
        return bean;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Runs once every singleton exists, so the listeners of all those beans are registered
        // before the container starts.
        container.setConnectionFactory(SpringUtils.getBean(RedisConnectionFactory.class));
        // The container is not a Spring bean here, so its lifecycle is driven by hand: initialize,
        // then start, and destroy in destroy.
        container.afterPropertiesSet();
        container.start();
    }

    @Override
    public void destroy() throws Exception {
        container.destroy();
    }
}
