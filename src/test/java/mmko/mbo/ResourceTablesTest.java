/*
 * Checks generated R tables by reading each one reflectively into sorted maps, from type name to
 * field name to value. The app's table must give each nested class one type byte under package
 * byte 0x7f and must give each name within a type its own id. Every library table must match the
 * first library table field for field, and must use the app's type byte for any type both tables
 * have. Styleable index fields must point into their arrays at the matching attr id, and a child
 * process running ResourceIds must report a missing name and exit with 1.
 */
package mmko.mbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

/** Reads the R tables by reflection, as a caller resolving names at run time does. */
public class ResourceTablesTest {

    /**
     * The first entry is the reference the others are compared against, including itself.
     */
    private static final Class<?>[] LIBRARY_TABLES = {
        com.google.android.gms.ads.R.class,
        com.google.android.gms.base.R.class,
        com.google.android.gms.gass.R.class,
    };

    /** Every public static field of each nested class of {@code table}: type, then name, then value. */
    private static Map<String, Map<String, Object>> read(Class<?> table) throws IllegalAccessException {
        // TreeMap keeps types and names sorted, so iteration and failure messages come in a stable
        // order. Each value is whatever get(null) returns, such as a boxed Integer id or an int[]
        // array.
        Map<String, Map<String, Object>> types = new TreeMap<>();
        for (Class<?> type : table.getDeclaredClasses()) {
            Map<String, Object> names = new TreeMap<>();
            for (Field field : type.getDeclaredFields()) {
                names.put(field.getName(), field.get(null));
            }
            types.put(type.getSimpleName(), names);
        }
        return types;
    }

    /** The type byte that all ids of one nested class share; fails if they do not share one. */
    private static int typeByte(String type, Map<String, Object> names) {
        Integer shared = null;
        for (Map.Entry<String, Object> entry : names.entrySet()) {
            // The cast requires every value in this type to be an Integer; an int[] field would
            // throw ClassCastException here.
            int id = (Integer) entry.getValue();
            assertEquals(type + "." + entry.getKey() + " package byte", 0x7f, id >>> 24);
            // The signed shift and mask keep bits 16 to 23: for 0x7f050002, the shift gives 0x7f05
            // and the mask leaves 0x05, while the unsigned shift above leaves 0x7f.
            int own = (id >> 16) & 0xff;
            // The first entry fixes the byte that all the others must match. With no entries,
            // shared stays null, and unboxing it at the return throws.
            if (shared == null) {
                shared = own;
            }
            assertEquals(type + "." + entry.getKey() + " type byte", (int) shared, own);
        }
        return shared;
    }

    @Test
    public void appTableGivesEachTypeItsOwnByteAndEachNameItsOwnId() throws Exception {
        Map<Integer, String> typeOfByte = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> type : read(R.class).entrySet()) {
            // put returns the previous value, so a non-null result means another type already
            // claimed this byte.
            assertNull("type byte shared with " + type.getKey(),
                    typeOfByte.put(typeByte(type.getKey(), type.getValue()), type.getKey()));
            Map<Object, String> nameOfId = new HashMap<>();
            for (Map.Entry<String, Object> name : type.getValue().entrySet()) {
                // Uses the same put check within one type, so two names with the same id fail
                // here.
                assertNull(type.getKey() + "." + name.getKey() + " shares its id",
                        nameOfId.put(name.getValue(), name.getKey()));
            }
        }
        assertEquals(0x7f050002, R.string.about_text);
    }

    @Test
    public void libraryTablesAgreeAndUseTheAppsTypeBytes() throws Exception {
        Map<String, Map<String, Object>> app = read(R.class);
        Map<String, Map<String, Object>> first = read(LIBRARY_TABLES[0]);
        for (Class<?> table : LIBRARY_TABLES) {
            Map<String, Map<String, Object>> types = read(table);
            // Key sets are compared first, so a missing or extra type fails with the table's name
            // before any per-field check runs.
            assertEquals(table.getName() + " types", first.keySet(), types.keySet());
            for (Map.Entry<String, Map<String, Object>> type : types.entrySet()) {
                Map<String, Object> expected = first.get(type.getKey());
                assertEquals(table.getName() + "." + type.getKey(), expected.keySet(), type.getValue().keySet());
                for (Map.Entry<String, Object> name : type.getValue().entrySet()) {
                    String where = table.getName() + "." + type.getKey() + "." + name.getKey();
                    Object value = expected.get(name.getKey());
                    // Arrays are compared by content, because plain assertEquals on two arrays
                    // compares their identity.
                    if (value instanceof int[]) {
                        assertArrayEquals(where, (int[]) value, (int[]) name.getValue());
                    } else {
                        assertEquals(where, value, name.getValue());
                    }
                }
                // Only types that the app table also has are checked; a type found only in the
                // libraries is skipped.
                if (app.containsKey(type.getKey())) {
                    assertEquals(table.getName() + "." + type.getKey() + " type byte",
                            typeByte(type.getKey(), app.get(type.getKey())),
                            typeByte(type.getKey(), type.getValue()));
                }
            }
        }
    }

    @Test
    public void styleableIndexesPointAtTheirAttrs() throws Exception {
        for (Class<?> table : LIBRARY_TABLES) {
            Map<String, Map<String, Object>> types = read(table);
            Map<String, Object> attrs = types.get("attr");
            Map<String, Object> styleable = types.get("styleable");
            Map<String, Set<Integer>> indexed = new HashMap<>();
            for (Map.Entry<String, Object> name : styleable.entrySet()) {
                // The first pass skips the arrays and handles index fields, which are named
                // set_attr.
                if (name.getValue() instanceof int[]) {
                    continue;
                }
                // Everything before the first underscore is the set name, and the rest is the
                // attr: "Foo_bar" gives set "Foo" and attr "bar".
                String set = name.getKey().substring(0, name.getKey().indexOf('_'));
                String attr = name.getKey().substring(set.length() + 1);
                String where = table.getName() + ".styleable." + name.getKey();
                int[] ids = (int[]) styleable.get(set);
                assertNotNull(where + " has no array", ids);
                assertNotNull(where + " has no attr", attrs.get(attr));
                // The array slot at this index must hold the id of the attr named after the
                // underscore.
                assertEquals(where, attrs.get(attr), ids[(Integer) name.getValue()]);
                indexed.computeIfAbsent(set, s -> new HashSet<>()).add((Integer) name.getValue());
            }
            for (Map.Entry<String, Object> name : styleable.entrySet()) {
                if (name.getValue() instanceof int[]) {
                    // Each array's length must equal the count of distinct indexes aimed at it, so
                    // an array with no index fields must be empty.
                    Set<Integer> indexes = indexed.getOrDefault(name.getKey(), Set.of());
                    assertEquals(table.getName() + ".styleable." + name.getKey() + " length",
                            indexes.size(), ((int[]) name.getValue()).length);
                }
            }
        }
    }

    @Test
    public void exampleReportsAMissingNameAsAFailure() throws Exception {
        // Uses the java binary of the running JVM, so the child runs on the same runtime;
        // target/classes supplies the compiled R classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process run = new ProcessBuilder(java, "-cp", "target/classes", "examples/ResourceIds.java",
                "mmko.mbo", "string", "about_text", "no_such_name").redirectErrorStream(true).start();
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(List.of("mmko.mbo.R.string.about_text = 0x7f050002",
                "mmko.mbo.R.string.no_such_name: no such name"), out.lines().toList());
        // The known name still prints, but the one missing name makes the exit status 1.
        assertEquals(1, run.waitFor());
    }
}
