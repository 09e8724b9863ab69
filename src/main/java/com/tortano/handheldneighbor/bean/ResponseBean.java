/*
 * A generic wrapper whose bizobj type is chosen per call through the Type helpers below, because
 * Gson needs the full parameterised type.
 */
package com.tortano.handheldneighbor.bean;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 接口返回的统一格式: {"status":{"err_code":..,"err_msg":..},"bizobj":..}
 */
public class ResponseBean<T> {
    public Status status;
    public T bizobj;

    public static class Status {
        public String err_code;
        public String err_msg;
    }

    /**
     * The type of ResponseBean<c>, for Gson.
     */
    public static Type getTypeObj(Class<?> c) {
        // Building the Type at run time keeps the class argument that a plain ResponseBean.class
        // would lose to erasure.
        return TypeToken.getParameterized(ResponseBean.class, c).getType();
    }

    /**
     * The type of ResponseBean<List<c>>, for Gson.
     */
    public static Type getTypeArray(Class<?> c) {
        Type listType = TypeToken.getParameterized(List.class, c).getType();
        return TypeToken.getParameterized(ResponseBean.class, listType).getType();
    }
}
