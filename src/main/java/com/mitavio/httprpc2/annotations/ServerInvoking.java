package com.mitavio.httprpc2.annotations;

import com.mitavio.httprpc2.InvokingMethod;
import com.mitavio.httprpc2.SerializeMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 用名字进行服务挂载
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerInvoking {
    /**标签名称*/
    String identifier();

    /**序列化方法*/
    SerializeMethod serialize() default SerializeMethod.BINARY;

    /**查找方法，默认使用服务挂载*/
    InvokingMethod method() default InvokingMethod.SERVICE_MAPPING;
}
