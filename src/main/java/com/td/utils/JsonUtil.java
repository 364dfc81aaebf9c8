package com.td.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/** Maps the String fields of a bean to and from a JSON object of the same key names. */
public class JsonUtil {

	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			JSONObject object = new JSONObject(json);
			T bean = cls.newInstance();
			for (Field f : cls.getDeclaredFields()) {
				if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && object.has(f.getName())) {
					f.setAccessible(true);
					f.set(bean, object.getString(f.getName()));
				}
			}
			return bean;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The text goes inside a quoted JavaScript string, so a single quote is written as \u0027. */
	public static String toJson(Object bean) {
		JSONObject object = new JSONObject();
		try {
			for (Field f : bean.getClass().getDeclaredFields()) {
				if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					Object value = f.get(bean);
					if (value != null) {
						object.put(f.getName(), value);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return object.toString().replace("'", "\\u0027");
	}
}
