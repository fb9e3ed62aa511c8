package com.torrerio.services.rest.decoders;

import com.torrerio.services.rest.HttpException;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.JsonDecoderResolver;
import com.torrerio.services.util.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

/**
 * 与编码器相对应，用于将 Json 实体解码为 Map、List、Object 等类型的解码器。 <br>
 * 默认支持 APPLICATION_JSON、APPLICATION_JSONP 解码。 <br>
 */

@Consumes("application/json")
@Provider
public class JsonDecoder extends AbstractDecoder implements
		MessageBodyReader<Object> {

	private ResourceManager resourceManager = new ResourceManager(
			"resource/CommonsUtilsRest");

	private JsonConverter jsonConverter;
	{
		// Each decoder owns its own converter, so type restrictions added through addTypeRestrict
		// apply only to this instance.
		jsonConverter = new JsonConverter();
	}

	/**
	 * 将 json 实体解码为对象。
	 *
	 * @param entity
	 *            待解码的 json 实体。
	 * @param classType
	 *            解码结果对象的类型。
	 * @return 返回解码后的结果对象。
	 * @throws JSONException
	 */
	@Override
	public <T> T toObject(String entity, Class<T> classType)
			throws JSONException {
		Object result;
		// A null entity decodes to null without checking classType; the null-class error is raised
		// only for non-null input.
		if (entity == null) {
			result = null;
		} else {
			if (classType == null) {

				throw new IllegalArgumentException(
						resourceManager
								.getMessage("JsonDecoder.toObject.argument.targetClass.null"));
			} else {
				result = jsonConverter.toObject(entity, classType);
			}
		}
		return (T) result;
	}

	/**
	 * 将 json 字符串解码为 Map 类型对象。
	 *
	 * @param entity
	 *            待解码的 json 字符串。
	 * @param nameClassMapping
	 *            class 映射表 Map 对象，存放字符串中对应的变量名与类型，具体格式为 {"name": String.class}
	 *            等。
	 * @return 返回包装为变量名与对象值的 Map。
	 */
	@Override
	public Map<String, Object> toMap(String entity,
			Map<String, Class> nameClassMapping) {
		Map<String, Object> result;
		// Null entity yields a null map, not an empty one, even when the mapping is also null.
		if (entity == null) {
			result = null;
		} else {
			if (nameClassMapping == null) {
				throw new IllegalArgumentException(
						resourceManager
								.getMessage("JsonDecoder.argument.nameClassMapping.null"));
			} else {
				result = jsonConverter.toMap(entity, nameClassMapping);
			}
		}
		return result;
	}

	/**
	 * 将 json 字符串转换为 List 对象。 <br>
	 * 例如，从如下字符串解码： [{ \"name\": \"张三\", \"sex\": \"male\", \"age\": 18 },{
	 * \"name\": \"李四\", \"sex\": \"male\", \"age\": 17 }] 可以生成下面的 listData，其中
	 * Person 是一个包含 name、sex、age 三个属性的类。 <br>
	 * List<Person> listData = new ArrayList<Person>();<br>
	 * listData.add(new Person("张三"，“male”，18)); <br>
	 * listData.add(new Person("李四"，“male”，17)); <br>
	 *
	 * @param text
	 *            待转换的 json 字符串。
	 * @param elementType
	 *            数组元素类型。
	 * @return 生成包含有指定类型元素的 List 对象。
	 */

	@Override
	public <T> List<T> toList(String text, Class<T> elementType)
			throws JSONException {
		// Unlike toObject and toMap, a null text is rejected here rather than returning null.
		if (text == null) {
			throw new IllegalArgumentException(
					resourceManager.getMessage("JsonDecoder.argument.text.null"));
		}

		if (elementType == null) {
			throw new IllegalArgumentException(
					resourceManager
							.getMessage("JsonDecoder.argument.elementClass.null"));
		}
		return jsonConverter.toList(text, elementType);
	}

	@Override
	public Set toSet(String text, Class elementType) throws JSONException {
		if (text == null) {
			throw new IllegalArgumentException(
					resourceManager.getMessage("JsonDecoder.argument.text.null"));
		}

		if (elementType == null) {
			throw new IllegalArgumentException(
					resourceManager
							.getMessage("JsonDecoder.argument.elementClass.null"));
		}
		return jsonConverter.toSet(text, elementType);
	}

	@Override
	protected List<MediaType> createSupportedMediaTypes() {
		List<MediaType> list = new ArrayList<MediaType>();
		list.add(MediaType.APPLICATION_JSON);
		// Restlet has no constant for this type, so it is built from its name.
		list.add(new MediaType("application/jsonp"));
		return list;
	}

	/**
	 * 将 JSONArray 对象转换为指定类型的数组。 <br>
	 * 例如，JSONArray json 包含三个值 {"name":"张三"，”sex“:”male“,"age": 18}、{"name":"李四"，“sex”:“female”,
	 * "age": 23}JSONArray json 转换为数组类型为 Person[] pArray。
	 *
	 * @param json
	 *            待转换的 json 数组对象。
	 * @param elementType
	 *            数组元素类型。
	 * @return 转换得到的指定类型的数组。
	 */

	public Object toArray(JSONArray json, Class elementType)
			throws JSONException {
		Object result;

		// The element type is checked before the array, so a null type fails even when json is
		// null.
		if (elementType == null) {
			throw new IllegalArgumentException(
					resourceManager
							.getMessage("JsonDecoder.argument.arrayElementType.null"));
		} else {
			result = json == null ? null
					: jsonConverter.toArray(json, elementType);
		}

		return result;
	}

	/**
	 * 从json字符串转换得到指定类型的数组对象。 <br>
	 *
	 * @param text
	 *            待转换的 Json 字符串。
	 * @param elementType
	 *            得到的数组元素类型。
	 * @return 转换得到的指定类型的数组。
	 */

	public Object toArray(String text, Class elementType)
			throws JSONException {
		// Text that is not a JSON array makes the JSONArray constructor throw JSONException.
		return text == null ? null : toArray(new JSONArray(text), elementType);
	}

	/**
	 * 添加解码解析器，注册到 JsonConverter 的静态方法中
	 * 
	 * @param resolvers
	 */
	public void addResolvers(List<JsonDecoderResolver> resolvers) {
		// Resolvers go to static JsonConverter state, so they affect every converter in the
		// process, not just this decoder.
		if (resolvers != null) {
			for (JsonDecoderResolver resolver : resolvers) {
				JsonConverter.addDecoderResolver(resolver);
			}
		}
	}

	/**
	 * 对于某些特殊类型的类，该类的字段也不能随意反序列化
	 * 
	 * @param clazz
	 */
	public void addTypeRestrict(Class clazz ,String fieldName, JsonConverter.FieldInfo fieldInfo) {
		jsonConverter.addTypeRestrict(clazz,fieldName, fieldInfo);
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType,
			Annotation[] annotations,
			javax.ws.rs.core.MediaType mediaType) {

		// Accepts every class and media type; content checks happen only when parsing in readFrom.
		return true;
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType,
			Annotation[] annotations,
			javax.ws.rs.core.MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders,
			InputStream entityStream) throws IOException,
			WebApplicationException {

		BufferedReader br = new BufferedReader(new InputStreamReader(
				entityStream, "utf-8"));
		StringBuilder builder = new StringBuilder();
		String msg;
		// readLine drops line terminators, so lines are joined with nothing between them; this
		// only matters inside string values that span lines.
		while ((msg = br.readLine()) != null) {
			builder.append(msg);
		}
		// This decoder's own converter is used, so restrictions registered through addTypeRestrict
		// apply to request bodies too.
		String json = builder.toString();
		try {
			return jsonConverter.to(json, type);
		} catch (JSONException e) {
			// Malformed JSON becomes a 400 response instead of a server error.
			throw new HttpException(Status.CLIENT_ERROR_BAD_REQUEST,
					resourceManager.getMessage("requestEntity.notValid"), e);
		}
	}
}
