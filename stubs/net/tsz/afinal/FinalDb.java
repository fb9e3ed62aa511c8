// Small working replacement for the afinal library's FinalDb: one SQLite database for the app, a
// table per class and a column per field (neither static nor @Transient), read and written through
// reflection. The field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Transient;

public class FinalDb {

	private static final String DB_NAME = "afinal.db";
	private static final String ID = "id";

	private static FinalDb instance;

	private final Context appContext;
	private final SQLiteDatabase db;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();
	private final Map<Class<?>, List<Field>> fieldsOf = new HashMap<Class<?>, List<Field>>();

	private FinalDb(Context appContext) {
		this.appContext = appContext;
		this.db = appContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	/** The app's one database (a new one only when the application itself is a new one). */
	public static synchronized FinalDb create(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new FinalDb(appContext);
		}
		return instance;
	}

	/** Inserts the object (all columns but id) and sets its id to the new row's id. */
	public synchronized void save(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		long rowId = db.insertOrThrow(tableName(clazz), null, toValues(entity));
		// Unlike afinal, whose save leaves the id untouched and only saveBindId binds it, this
		// stub always writes the new row id back.
		Field idField = idField(clazz);
		if (idField != null) {
			setValue(entity, idField, rowId);
		}
	}

	/** Writes every column but id to the row with the object's id. */
	public synchronized void update(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		db.update(tableName(clazz), toValues(entity), "\"" + ID + "\"=?",
				new String[] { String.valueOf(getValue(entity, idField(clazz))) });
	}

	/** Writes every column but id to the rows that match the given SQL condition. */
	public synchronized void update(Object entity, String strWhere) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		db.update(tableName(clazz), toValues(entity), strWhere, null);
	}

	/** Deletes the row with the object's id. */
	public synchronized void delete(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		db.delete(tableName(clazz), "\"" + ID + "\"=?",
				new String[] { String.valueOf(getValue(entity, idField(clazz))) });
	}

	/** Deletes the rows of the class's table that match the given SQL condition. */
	public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTable(clazz);
		db.delete(tableName(clazz), strWhere, null);
	}

	/** Every row of the class's table, by id ascending. */
	public synchronized <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	/** The rows that match the given SQL condition, by id ascending. */
	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		checkTable(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(tableName(clazz), null, strWhere, null, null, null,
				"\"" + ID + "\" ASC");
		try {
			while (cursor.moveToNext()) {
				T entity = newInstance(clazz);
				for (Field field : fields(clazz)) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0) {
						readColumn(cursor, index, entity, field);
					}
				}
				list.add(entity);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private static String tableName(Class<?> clazz) {
		return "\"" + clazz.getName().replace('.', '_').replace('$', '_') + "\"";
	}

	private void checkTable(Class<?> clazz) {
		if (createdTables.contains(clazz)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(tableName(clazz)).append(" (");
		boolean first = true;
		for (Field field : fields(clazz)) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append('"').append(field.getName()).append("\" ");
			// Only a field named id becomes the key here; afinal also takes a field marked @Id or
			// one named _id.
			if (ID.equals(field.getName())) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(columnType(field.getType()));
			}
		}
		sql.append(')');
		db.execSQL(sql.toString());
		createdTables.add(clazz);
	}

	private List<Field> fields(Class<?> clazz) {
		List<Field> list = fieldsOf.get(clazz);
		if (list == null) {
			list = new ArrayList<Field>();
			for (Field field : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
						|| field.isAnnotationPresent(Transient.class)) {
					continue;
				}
				field.setAccessible(true);
				list.add(field);
			}
			fieldsOf.put(clazz, list);
		}
		return list;
	}

	private Field idField(Class<?> clazz) {
		for (Field field : fields(clazz)) {
			if (ID.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	private static boolean isInteger(Class<?> t) {
		return t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == byte.class || t == Byte.class
				|| t == boolean.class || t == Boolean.class;
	}

	private static boolean isReal(Class<?> t) {
		return t == float.class || t == Float.class || t == double.class || t == Double.class;
	}

	private static String columnType(Class<?> t) {
		return isInteger(t) ? "INTEGER" : isReal(t) ? "REAL" : "TEXT";
	}

	private ContentValues toValues(Object entity) {
		ContentValues values = new ContentValues();
		for (Field field : fields(entity.getClass())) {
			String name = field.getName();
			if (ID.equals(name)) {
				continue;
			}
			Object value = getValue(entity, field);
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof Boolean) {
				values.put(name, ((Boolean) value) ? 1L : 0L);
			} else if (isInteger(field.getType())) {
				values.put(name, ((Number) value).longValue());
			} else if (isReal(field.getType())) {
				values.put(name, ((Number) value).doubleValue());
			} else {
				// A field of any other type is stored as its toString text and never read back.
				// afinal leaves such fields out of the table.
				values.put(name, value.toString());
			}
		}
		return values;
	}

	private static void readColumn(Cursor cursor, int index, Object entity, Field field) {
		Class<?> t = field.getType();
		if (cursor.isNull(index)) {
			if (!t.isPrimitive()) {
				setField(entity, field, null);
			}
			return;
		}
		if (t == int.class || t == Integer.class) {
			setField(entity, field, cursor.getInt(index));
		} else if (t == long.class || t == Long.class) {
			setField(entity, field, cursor.getLong(index));
		} else if (t == short.class || t == Short.class) {
			setField(entity, field, cursor.getShort(index));
		} else if (t == byte.class || t == Byte.class) {
			setField(entity, field, (byte) cursor.getInt(index));
		} else if (t == boolean.class || t == Boolean.class) {
			setField(entity, field, cursor.getInt(index) != 0);
		} else if (t == float.class || t == Float.class) {
			setField(entity, field, cursor.getFloat(index));
		} else if (t == double.class || t == Double.class) {
			setField(entity, field, cursor.getDouble(index));
		} else if (t == String.class) {
			setField(entity, field, cursor.getString(index));
		}
	}

	/** Sets the id field (int, Integer, long or Long) from a row id. */
	private static void setValue(Object entity, Field field, long rowId) {
		Class<?> t = field.getType();
		if (t == long.class || t == Long.class) {
			setField(entity, field, rowId);
		} else {
			setField(entity, field, (int) rowId);
		}
	}

	private static Object getValue(Object entity, Field field) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setField(Object entity, Field field, Object value) {
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + clazz.getName(), e);
		}
	}
}
