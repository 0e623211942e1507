package com.mitavio.httprpc2.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;

/**
 * 标记需要向客户端抛出自定义异常的方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomizeException {
    /**
     * list类型使用的实现类，默认为ArrayList
     */
    Class useListImpl() default ArrayList.class;
}
