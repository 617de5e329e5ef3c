package com.prirarix.riip.app.medical.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class GsonUtil {      

	static private Gson gson;  
	static {  
		if (gson == null) {   
			gson = createGson();  
		}  
	}  

	/**
	 * Nulls are written out, HTML characters such as < stay unescaped, and maps with object keys
	 * are written as key/value arrays.
	 */
	private static Gson createGson() {  
		Gson gson = new GsonBuilder()
		.enableComplexMapKeySerialization()  
		.serializeNulls()  
		.disableHtmlEscaping().create();  

		return gson;  
	}  

	//Convert a JSON array string into a list of the given type
	public static <T> List<T> fromJsonArray(String json, Class<T> typeClass) {  
		return gson.fromJson(json, new ListOfJson<T>(typeClass));  
	}  

	//Convert a JSON object string into a javabean
	public static <T> T fromJsonObject(String json, Class<T> typeClass) {  
		return gson.fromJson(json, typeClass);  
	}  

	/**
	 * Describes List<T> at runtime so Gson knows the element class that erasure drops; new
	 * ListOfJson<>(Foo.class) reads as List<Foo>.
	 */
	static class ListOfJson<T> implements ParameterizedType {  

		private Class<?> wrapped;  

		public ListOfJson(Class<T> wrapper) {  
			this.wrapped = wrapper;  
		}  

		public Type[] getActualTypeArguments() {  
			return new Type[] { wrapped };  
		}  

		public Type getRawType() {  
			return List.class;  
		}  

		public Type getOwnerType() {  
			return null;  
		}  

	} 

	/**
	 * @return the gson
	 */
	public static Gson getGson() {
		return gson;
	}

	/**
	 * @param gson the gson to set
	 */
	public static void setGson(Gson gson) {
		// Replaces the shared instance for every later call.
		GsonUtil.gson = gson;
	}

}
