/*
 * Wraps Gson to turn JSON text into a given class and to turn objects into pretty-printed JSON.
 */
package ru.quarebex.android.app.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

	public static <T> T parseJson(String json, Class<T> c){
        Gson gson = new GsonBuilder().create();
		return gson.fromJson(json, c);
	}
	
	public static String toJsonString(Object data){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(data);			
	}
}
