/*
 * Marks a method that DsBroadCastUtil subscribes to the Redis channel broadCastKey; each message
 * arrives as its String argument.
 */
package com.dorlerex.common.broadcast.annotaion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 监听分布式广播，方法参数为广播的消息
 **/
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DsBroadCastListen {
    String broadCastKey();
}
