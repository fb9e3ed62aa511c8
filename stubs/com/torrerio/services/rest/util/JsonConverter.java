// Small working replacement for the map SDK's JsonConverter (the SDK is not served here): Gson
// decodes JSON text into objects, lists, sets, arrays and maps; fields restricted with
// addTypeRestrict are left out, and registered resolvers decode the classes they claim.
package com.torrerio.services.rest.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class JsonConverter {

	/** Describes a field restricted with addTypeRestrict; such a field is not decoded. */
	public static class FieldInfo {
	}

	private static final List<JsonDecoderResolver> RESOLVERS = new CopyOnWriteArrayList<JsonDecoderResolver>();

	/** Restricted fields: declaring class -> field name -> its description. */
	private final Map<Class<?>, Map<String, FieldInfo>> restricts = new HashMap<Class<?>, Map<String, FieldInfo>>();

	public static void addDecoderResolver(JsonDecoderResolver resolver) {
		RESOLVERS.add(resolver);
	}

	public void addTypeRestrict(Class<?> clazz, String fieldName, FieldInfo fieldInfo) {
		Map<String, FieldInfo> fields = restricts.get(clazz);
		if (fields == null) {
			fields = new HashMap<String, FieldInfo>();
			restricts.put(clazz, fields);
		}
		fields.put(fieldName, fieldInfo);
	}

	/** Decodes a JSON object into an instance of classType. */
	public <T> T toObject(String json, Class<T> classType) throws JSONException {
		JsonElement element = parse(json);
		if (!element.isJsonObject()) {
			throw new JSONException("not a JSON object: " + json);
		}
		return decode(gson(), element, classType);
	}

	/** Decodes any JSON value (object, array, string, number...) into an instance of type. */
	public Object to(String json, Class<?> type) throws JSONException {
		return decode(gson(), parse(json), type);
	}

	public <T> List<T> toList(String json, Class<T> elementType) throws JSONException {
		Gson gson = gson();
		List<T> list = new ArrayList<T>();
		for (JsonElement element : parseArray(json)) {
			list.add(decode(gson, element, elementType));
		}
		return list;
	}

	public Set<Object> toSet(String json, Class<?> elementType) throws JSONException {
		Gson gson = gson();
		Set<Object> set = new LinkedHashSet<Object>();
		for (JsonElement element : parseArray(json)) {
			set.add(decode(gson, element, elementType));
		}
		return set;
	}

	/** Decodes a JSON array into a Java array of elementType (primitive element types too). */
	public Object toArray(JSONArray json, Class<?> elementType) throws JSONException {
		Gson gson = gson();
		JsonArray elements = parseArray(json.toString());
		Object array = Array.newInstance(elementType, elements.size());
		for (int i = 0; i < elements.size(); i++) {
			Array.set(array, i, decode(gson, elements.get(i), elementType));
		}
		return array;
	}

	/**
	 * Decodes the members of a JSON object named in nameClassMapping, each into its mapped class;
	 * members missing from the text are missing from the result.
	 */
	public Map<String, Object> toMap(String json, Map<String, Class> nameClassMapping) {
		JsonElement element;
		try {
			element = parse(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (!element.isJsonObject()) {
			throw new IllegalArgumentException("not a JSON object: " + json);
		}
		JsonObject object = element.getAsJsonObject();
		Gson gson = gson();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Class> entry : nameClassMapping.entrySet()) {
			if (object.has(entry.getKey())) {
				try {
					result.put(entry.getKey(), decode(gson, object.get(entry.getKey()), entry.getValue()));
				} catch (JSONException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	private static JsonElement parse(String json) throws JSONException {
		try {
			return JsonParser.parseString(json);
		} catch (JsonParseException e) {
			JSONException ex = new JSONException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	private static JsonArray parseArray(String json) throws JSONException {
		JsonElement element = parse(json);
		if (!element.isJsonArray()) {
			throw new JSONException("not a JSON array: " + json);
		}
		return element.getAsJsonArray();
	}

	private static <T> T decode(Gson gson, JsonElement element, Class<T> type) throws JSONException {
		try {
			return gson.fromJson(element, type);
		} catch (JsonParseException e) {
			JSONException ex = new JSONException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	/** A Gson that skips the restricted fields and hands claimed classes to the resolvers. */
	private Gson gson() {
		final Map<Class<?>, Set<String>> skipped = new HashMap<Class<?>, Set<String>>();
		for (Map.Entry<Class<?>, Map<String, FieldInfo>> entry : restricts.entrySet()) {
			skipped.put(entry.getKey(), new HashSet<String>(entry.getValue().keySet()));
		}
		return new GsonBuilder().addDeserializationExclusionStrategy(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				Set<String> names = skipped.get(f.getDeclaringClass());
				return names != null && names.contains(f.getName());
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		}).registerTypeAdapterFactory(new ResolverFactory()).create();
	}

	private static class ResolverFactory implements TypeAdapterFactory {

		@Override
		public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
			final Class<? super T> raw = type.getRawType();
			for (final JsonDecoderResolver resolver : RESOLVERS) {
				if (resolver.canDecode(raw)) {
					final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
					final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
					return new TypeAdapter<T>() {
						@Override
						public void write(JsonWriter out, T value) throws IOException {
							delegate.write(out, value);
						}

						@SuppressWarnings("unchecked")
						@Override
						public T read(JsonReader in) throws IOException {
							JsonElement element = elements.read(in);
							if (element == null || element.isJsonNull()) {
								return null;
							}
							try {
								return (T) resolver.decode(element.toString(), raw);
							} catch (JSONException e) {
								throw new JsonParseException(e.getMessage(), e);
							}
						}
					};
				}
			}
			return null;
		}
	}
}
