/*
 * Adds JSON responses and validated request binding to the base exchange. Request parameters or
 * the JSON body are mapped onto the target class with Gson, then checked by the Bean Validation
 * validator and, if the class has one, by a public no-argument validate method. Every failure is
 * rethrown as an IllegalArgumentException carrying the messages.
 */
package org.v2u.toy;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Exchange extends Doge.BaseExchange {
    private final Validator validator;
    private final Gson gson;

    public Exchange(HttpExchange inner, Validator validator) {
        super(inner);
        this.validator = validator;
        gson = new Gson();
    }

    @Override
    public void json(Object data) {
        contentType("application/json");
        result(gson.toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    public <T> T checkedParam(Class<T> targetClass) {
        // An empty groups array makes the validator check the Default group.
        return checkedParam(targetClass, new Class[0]);
    }

    public <T> T checkedParam(Class<T> targetClass, Class<?>... groups) {
        Map<String, String> params = params();
        // 先序列化后反序列化，这样比较容易类型转换
        String json = gson.toJson(params);
        // For example, the string value "3" under key age can fill an int age field with 3.
        T bean = gson.fromJson(json, targetClass);
        return check(bean, targetClass, groups);
    }

    public <T> T checkedBody(Class<T> targetClass) {
        return checkedBody(targetClass, new Class[0]);
    }

    public <T> T checkedBody(Class<T> targetClass, Class<?>... groups) {
        // 直接从 body 里 JSON 转化
        T body = gson.fromJson(body(), targetClass);
        return check(body, targetClass, groups);
    }

    public <T> T check(T bean, Class<T> targetClass, Class<?>... groups) {
        // 数据校验
        Set<ConstraintViolation<T>> errors = validator.validate(bean, groups);
        List<String> errList = new ArrayList<>();
        if (!errors.isEmpty()) {
            for (ConstraintViolation<T> err : errors) {
                errList.add(err.getMessage());
            }
            // Messages follow the Set's iteration order, not field declaration order.
            throw new IllegalArgumentException(String.join("\n", errList));
        }
        // 支持 validate 方法，没有这个方法则跳过
        try {
            // getMethod finds public methods only, inherited ones included.
            Method vm = targetClass.getMethod("validate");
            vm.invoke(bean);
        } catch (NoSuchMethodException e) {
            // 找不到 validate 方法，什么也不做
        } catch (InvocationTargetException | IllegalAccessException e) {
            // InvocationTargetException wraps what validate threw, so that cause's message is
            // reported instead of the wrapper's.
            if (e.getCause() != null) {
                throw new IllegalArgumentException(e.getCause().getMessage());
            }
            throw new IllegalArgumentException(e.getMessage());
        }
        return bean;
    }
}
