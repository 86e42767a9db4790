package cn.net.zalvotia.clamptable.utils;

import java.lang.reflect.Field;

/**
 * Reads a field by its name.
 */
public class GetValueByRef {

	private GetValueByRef() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * Null when the object's class declares no such field.
	 */
	public static Object getValueByRef(Object obj, String fieldName) {
		try {
			Field field = obj.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(obj);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			return null;
		}
	}
}
