package com.torrerio.services.rest.decoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

/**
 * 解码器的抽象类。
 * 用于将实体解码为对象、List、Map等类型。可扩展。
 *
 */
public abstract  class AbstractDecoder  {

	/**
	 * 支持的媒体格式。
	 */
	private List<MediaType> supportedMediaTypes;
	{
		// Filled from the subclass hook during field initialization, before the subclass
		// constructor body runs, so an override must not rely on subclass fields set in its
		// constructor.
		supportedMediaTypes = createSupportedMediaTypes();
	}
	/**
	 * 返回解码器支持的媒体格式。，
	 * @return
	 */
	public List<MediaType>  getSupportedMediaTypes()
	{
		// Returns a fresh copy each call so callers cannot alter the stored list; null only when
		// the subclass hook returns null.
		List<MediaType> types = null;
		if (supportedMediaTypes == null)
			supportedMediaTypes = createSupportedMediaTypes();
		if (supportedMediaTypes != null)
		{
			types = new ArrayList<MediaType>();
			for (int i = 0; i < supportedMediaTypes.size(); i++) {
				types.add(supportedMediaTypes.get(i));
			}
		}
		return types;
	}
	
	/**
	 * 是否支持该解码器
	 * @param mediaType
	 * @return
	 */
	public boolean isDecoderAllow(MediaType mediaType){
		
		boolean isable = false;
		
		// Null or empty media types give false; each getSupportedMediaTypes call builds a new
		// copy.
		if(mediaType != null && this.getSupportedMediaTypes() != null && this.getSupportedMediaTypes().size() > 0){
			for(int i=0;i<this.getSupportedMediaTypes().size();i++ ){
			
				// Match uses MediaType.equals, so a type with extra parameters may not match the
				// plain entry.
				if(mediaType.equals(this.getSupportedMediaTypes().get(i))){
					isable = true;
				}
			}
			
		}
		
		return isable;
	}
	
	/**
	 * 创建解码器支持的媒体类型。<br>
	 * 子类可以通过复写该方法设置自己支持的媒体类型。<br>
	 * @return
	 */
	protected abstract List<MediaType> createSupportedMediaTypes();
	
	/**
	 * 将实体解码为对象。
	 * @param entity
	 * @param classType
	 * @return
	 */
	public abstract <T> T toObject(String entity, Class<T> classType) throws Exception;

	/**
	 * 将字符串解码为Map类型对象
	 *
	 * @param entity
	 * @param hashTable
	 * @return
	 */
	public abstract Map<String, Object> toMap(String entity,
			Map<String, Class> hashTable);

	/**
	 * 将实体解码为Set。
	 * @param entity
	 * @param elementClass 元素类型
	 * @return
	 */
	public abstract Set toSet(String entity, Class elementClass) throws Exception;
	
	/**
	 * 将实体解码为List。
	 * @param entity
	 * @param elementClass 元素类型
	 * @return
	 */
	public abstract <T>  List<T> toList(String entity, Class<T> elementClass) throws Exception;
}
