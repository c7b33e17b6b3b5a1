/*
 * Parses JSON into the given class with Gson and returns null for null input or malformed JSON.
 * Other exceptions still propagate.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonHelper {

	public static <T> T fromJson(String json, Class<T> model) {
		T temp = null;
		try {
			if (json != null) {
				// The wrapper reports model as its raw type, which is what Gson uses to choose the
				// target class.
				temp = new com.google.gson.Gson().fromJson(json, new GenericTypeWrapper(model));
			}
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		return temp;
	}

	/**
	 * Declares model both as the raw type and as its own single type argument, with no owner type.
	 */
	public static class GenericTypeWrapper<T> implements ParameterizedType {

		private Class<T> rawClass;

		public GenericTypeWrapper(Class<T> model) {
			rawClass = model;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { rawClass };
		}

		@Override
		public Type getRawType() {
			return rawClass;
		}

		@Override
		public Type getOwnerType() {
			return null;
		}
	}

}
