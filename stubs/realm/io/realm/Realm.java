// Stands in for Realm's io.realm.Realm (Realm's AAR needs Android-only native code and a bytecode
// transformer): one object store in memory, shared by every Realm instance and thread, empty at
// Realm.init. It keeps the objects themselves: an object stored is the one later queries return,
// so a setter called on it changes what they see.
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Realm {

    /** Stored objects by class, each class's in insertion order, keyed by primary key (else by the object). */
    static final Map<Class<?>, Map<Object, Object>> STORE = new HashMap<>();
    /** Results with change listeners, re-run after each commit. Guarded by STORE. */
    static final Set<RealmResults<?>> LISTENED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
    static Context context;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private volatile boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Starts an empty store. */
    public static void init(Context context) {
        synchronized (STORE) {
            Realm.context = context;
            STORE.clear();
            LISTENED.clear();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** A new instance on the shared store; each instance is closed on its own. */
    public static Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    public String getPath() {
        return configuration.path;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    /** Writes take effect at once, each under the store's lock; there is nothing to roll back. */
    public void beginTransaction() {
    }

    /** Re-runs the results that have change listeners and tells those, on the main looper. */
    public void commitTransaction() {
        synchronized (STORE) {
            for (RealmResults<?> results : LISTENED) results.deliver();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    /** Stores the object itself; an object of its class with the same primary key is an error. */
    public <E extends RealmObject> E copyToRealm(E object) {
        return store(object, false);
    }

    /**
     * Stores the object itself, or, when one with its primary key is stored, copies its fields into
     * that one and returns it.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store(object, true);
    }

    public void insertOrUpdate(RealmObject object) {
        store(object, true);
    }

    /** Deletes every stored object of clazz (objects of other classes it holds stay). */
    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (STORE) {
            STORE.remove(clazz);
        }
    }

    public <E extends RealmObject> E createObjectFromJson(Class<E> clazz, String json) {
        return importJson(clazz, json, false);
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        return importJson(clazz, json, true);
    }

    public <E extends RealmObject> void createAllFromJson(Class<E> clazz, InputStream in) throws IOException {
        importJson(clazz, read(in), false);
    }

    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, InputStream in) throws IOException {
        importJson(clazz, read(in), true);
    }

    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, String json) {
        importJson(clazz, json, true);
    }

    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        importJson(clazz, json, true);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Stores the objects json holds (a JSONObject, a JSONArray of them, or the text of either) and
     * returns the last one stored.
     */
    private static <E> E importJson(Class<E> clazz, Object json, boolean update) {
        try {
            synchronized (STORE) {
                if (json instanceof String) json = new JSONTokener((String) json).nextValue();
                if (json instanceof JSONObject) return fromJson(clazz, (JSONObject) json, update);
                JSONArray array = (JSONArray) json;
                E last = null;
                for (int i = 0; i < array.length(); i++) last = fromJson(clazz, array.getJSONObject(i), update);
                return last;
            }
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Keys are field names. With update, an object stored under the key's primary key gets the
     * fields the JSON has; otherwise a new object (no-arg constructor) gets them and is stored.
     */
    private static <E> E fromJson(Class<E> clazz, JSONObject json, boolean update)
            throws JSONException, ReflectiveOperationException {
        Object object = null;
        for (Field f : fields(clazz).values()) {
            if (update && f.isAnnotationPresent(PrimaryKey.class) && json.has(f.getName())) {
                object = STORE.getOrDefault(clazz, Collections.emptyMap()).get(value(f, json, true));
            }
        }
        if (object == null) {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        }
        for (Field f : fields(clazz).values()) {
            if (!json.has(f.getName())) continue;
            Object v = value(f, json, update);
            if (v != null || !f.getType().isPrimitive()) set(f, object, v);
        }
        return store(clazz.cast(object), update);
    }

    /** The value of field f in json, as f's type: Date from milliseconds, nested objects and lists stored. */
    private static Object value(Field f, JSONObject json, boolean update) throws JSONException, ReflectiveOperationException {
        String name = f.getName();
        Class<?> type = f.getType();
        if (json.isNull(name)) return null;
        if (type == int.class || type == Integer.class) return json.getInt(name);
        if (type == long.class || type == Long.class) return json.getLong(name);
        if (type == boolean.class || type == Boolean.class) return json.getBoolean(name);
        if (type == String.class) return json.getString(name);
        if (type == Date.class) return new Date(json.getLong(name));
        if (RealmObject.class.isAssignableFrom(type)) return fromJson(type, json.getJSONObject(name), update);
        if (type != RealmList.class) return json.get(name);
        Class<?> element = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
        JSONArray array = json.getJSONArray(name);
        RealmList<Object> list = new RealmList<>();
        for (int i = 0; i < array.length(); i++) list.add(fromJson(element, array.getJSONObject(i), update));
        return list;
    }

    /**
     * Stores object, its RealmObject and RealmList fields first (each element replaced by the
     * stored one), and returns the stored one: object itself, or, when one of its class with its
     * primary key is stored already, that one with object's fields copied in (update), else an
     * error.
     */
    @SuppressWarnings("unchecked")
    static <E> E store(E object, boolean update) {
        synchronized (STORE) {
            Collection<Field> fields = fields(object.getClass()).values();
            Object id = object;
            for (Field f : fields) {
                Object v = get(f, object);
                if (v instanceof RealmObject) set(f, object, store(v, update));
                if (v instanceof RealmList) {
                    List<Object> list = (List<Object>) v;
                    for (int i = 0; i < list.size(); i++) list.set(i, store(list.get(i), update));
                }
                if (f.isAnnotationPresent(PrimaryKey.class)) id = v;
            }
            Map<Object, Object> rows = STORE.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>());
            Object old = rows.get(id);
            if (old == null) {
                rows.put(id, object);
            } else if (old != object) {
                if (!update) throw new IllegalArgumentException("Primary key value already exists: " + id);
                for (Field f : fields) set(f, old, get(f, object));
                return (E) old;
            }
            return object;
        }
    }

    /** The stored objects of clazz. Call with STORE held. */
    static Collection<Object> rows(Class<?> clazz) {
        return STORE.getOrDefault(clazz, Collections.emptyMap()).values();
    }

    /** The stored fields of clazz by name: its own, less static, transient and @Ignore ones. */
    static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isAnnotationPresent(Ignore.class)) continue;
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
            return fields;
        });
    }

    /** The value of the stored field named field of object. */
    static Object value(Object object, String field) {
        return get(fields(object.getClass()).get(field), object);
    }

    private static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
