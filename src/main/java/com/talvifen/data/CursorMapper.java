/*
 * Copies cursor rows into new instances of a given class by reflection. Column names are matched
 * to fields declared on the class or its direct superclass. Each match is filled through its "set"
 * method, called with the column's string value. A null, closed or empty cursor gives null, not an
 * empty list.
 */
package com.talvifen.data;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @des 将Cursor转换为List<T>工具类
 */
public class CursorMapper {

	public static <T> List<T> mapCursorToList(Cursor cursor, Class<T> clazz) {
		List<T> list = null;
		// Callers must handle a null return; an empty list is never produced.
		if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
			List<String> fieldNameList = new ArrayList<String>();
			List<Field> fields = Arrays.asList(clazz.getDeclaredFields());
			List<String> cursorFieldNames = Arrays.asList(cursor.getColumnNames());
			for (Field field : fields) {
				if (cursorFieldNames.contains(field.getName())) {
					fieldNameList.add(field.getName());
				}
			}

			// 加入父类的字段
			if (clazz.getSuperclass() != null) {
				// Only the immediate superclass is scanned, so fields higher up the hierarchy are
				// never mapped.
				Field[] superClazzFields = clazz.getSuperclass().getDeclaredFields();
				if (superClazzFields != null && superClazzFields.length > 0) {
					List<Field> superFields = Arrays.asList(superClazzFields);
					for (Field field : superFields) {
						if (cursorFieldNames.contains(field.getName())) {
							fieldNameList.add(field.getName());
						}
					}
				}
			}

			// Rows are read from the first row onward; the caller's earlier cursor position is
			// ignored.
			list = new ArrayList<T>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					T entity = clazz.newInstance();
					for (String fieldName : fieldNameList) {
						try {
							Field field;
							try {
								// The field is looked up on the class first and then on its
								// superclass; a name found on neither is skipped.
								field = clazz.getDeclaredField(fieldName);
							} catch (NoSuchFieldException e) {
								try {
									field = clazz.getSuperclass().getDeclaredField(fieldName);
								} catch (NoSuchFieldException e2) {
									continue;
								}
							}
							// Every column is read as a String. A setter whose parameter type
							// differs fails with IllegalArgumentException, which is swallowed and
							// leaves that field at its default.
							String value = cursor.getString(cursor.getColumnIndex(fieldName));
                            String suffix;
			                // The setter name is "set" plus the field name with its first letter
			                // upper-cased. For example, "userId" gives "setUserId" and "x" gives
			                // "setX".
			                if(fieldName.length() == 1) {
			                	suffix = fieldName.toUpperCase();
			                }else {
			                	suffix = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
			                }
			                
			                try {
								Method setMethod = clazz.getDeclaredMethod("set" + suffix, field.getType());
								setMethod.invoke(entity, value);
			                } catch (NoSuchMethodException e1) {
								// If the class declares no setter, the superclass is tried. A
								// missing setter there throws NoSuchMethodException to the outer
								// catch, so only that field is skipped.
								if(clazz.getSuperclass() != null ) {
									Method setMethod = clazz.getSuperclass().getDeclaredMethod("set" + suffix, field.getType());
									setMethod.invoke(entity, value);
								}
			                }
						} catch (NoSuchMethodException e) {
						} catch (IllegalAccessException e) {
						} catch (IllegalArgumentException e) {
						} catch (InvocationTargetException e) {
						}
					}
					// The entity is added even if none of its fields could be set.
					list.add(entity);
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				}
				// A row whose instance cannot be created is dropped. The cursor ends after the
				// last row and is not closed here.
				cursor.moveToNext();
			}
		}
		return list;
	}
}
