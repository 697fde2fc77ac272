/*
 * Converts between objects and JSON by reflection over fields. toJson walks values recursively:
 * strings, numbers and booleans pass through unchanged, lists become arrays, and any other object
 * becomes a nested object. fromJson creates the target through its no-argument constructor, even a
 * private one, and then fills each annotated field that the JSON provides, converting the value by
 * the field's declared type.
 */
package com.ralnotor.network.utils;

import com.ralnotor.network.annotation.JSONField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the fields tagged @JSONField to JSON members of the same names. A List field holds the
 * type its generic argument names; null fields are left out.
 */
public class JsonUtil {

	public static String toJson(Object obj) throws JSONException, IllegalAccessException {
		return toJsonObject(obj).toString();
	}

	public static <T> T fromJson(String json, Class<T> cl) throws JSONException, ReflectiveOperationException {
		return fromJsonObject(new JSONObject(json), cl);
	}

	private static JSONObject toJsonObject(Object obj) throws JSONException, IllegalAccessException {
		JSONObject json = new JSONObject();
		// getDeclaredFields returns only the class's own fields, so annotated fields inherited
		// from a superclass are neither written nor read.
		for (Field field : obj.getClass().getDeclaredFields()) {
			if (!field.isAnnotationPresent(JSONField.class)) {
				continue;
			}
			field.setAccessible(true);
			// JSONObject.put with a null value removes the name, which is how null fields end up
			// absent from the output.
			json.put(field.getName(), toJsonValue(field.get(obj)));
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws JSONException, IllegalAccessException {
		// Integer, Long, Double and the other boxed numbers are all Number, so they pass through
		// unchanged.
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value) {
				array.put(toJsonValue(item));
			}
			return array;
		}
		// Any other value goes through toJsonObject, so only its annotated fields are written. A
		// HashMap, for example, has no annotated fields and becomes {}.
		return toJsonObject(value);
	}

	private static <T> T fromJsonObject(JSONObject json, Class<T> cl) throws JSONException, ReflectiveOperationException {
		// The class needs a no-argument constructor; without one, getDeclaredConstructor throws
		// NoSuchMethodException.
		Constructor<T> constructor = cl.getDeclaredConstructor();
		constructor.setAccessible(true);
		T obj = constructor.newInstance();
		for (Field field : cl.getDeclaredFields()) {
			// isNull is true both for a missing key and for a JSON null, so in either case the
			// field keeps the value the constructor gave it.
			if (!field.isAnnotationPresent(JSONField.class) || json.isNull(field.getName())) {
				continue;
			}
			field.setAccessible(true);
			field.set(obj, fromJsonValue(json.get(field.getName()), field.getType(), field.getGenericType()));
		}
		return obj;
	}

	private static Object fromJsonValue(Object value, Class<?> type, Type genericType) throws JSONException, ReflectiveOperationException {
		if (type == String.class) {
			return value.toString();
		} else if (type == int.class || type == Integer.class) {
			// Numeric fields cast the value to Number, so a JSON string "5" throws
			// ClassCastException. A JSON 5.7 read into an int field becomes 5.
			return ((Number) value).intValue();
		} else if (type == long.class || type == Long.class) {
			return ((Number) value).longValue();
		} else if (type == double.class || type == Double.class) {
			return ((Number) value).doubleValue();
		} else if (type == boolean.class || type == Boolean.class) {
			// The value is returned as it is, so this works only when the JSON value is already a
			// Boolean.
			return value;
		} else if (List.class.isAssignableFrom(type)) {
			// The element class comes from the field's generic type, for example Item for a
			// List<Item> field. The argument must be a plain class, because the cast to Class
			// fails for a wildcard or a nested generic type.
			Class<?> itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				// itemType is passed as both the class and the generic type, since a plain element
				// class has no type arguments to read.
				list.add(fromJsonValue(array.get(i), itemType, itemType));
			}
			return list;
		}
		// Any other field type is read as a nested object of that class, so the JSON value must be
		// an object.
		return fromJsonObject((JSONObject) value, type);
	}
}
