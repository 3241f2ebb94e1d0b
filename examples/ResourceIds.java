/*
 * Takes a package, a resource type and one or more names, loads the nested class package.R$type,
 * and prints each named public static field in eight-digit hex, or as a braced hex list when the
 * field holds an int array. It exits with 2 when given fewer than three arguments, and with 1 when
 * the class is unknown or when any name is missing.
 */
import java.lang.reflect.Field;
import java.util.StringJoiner;

/**
 * Resolves resource names to their ids by reflection on a real R class, as Android's
 * Resources.getIdentifier resolves a name at run time.
 *
 * <pre>java -cp target/classes examples/ResourceIds.java &lt;package&gt; &lt;type&gt; &lt;name&gt;...</pre>
 */
public class ResourceIds {

    public static void main(String[] args) throws IllegalAccessException {
        if (args.length < 3) {
            System.err.println("usage: ResourceIds <package> <type> <name>...");
            System.exit(2);
        }
        // This dotted form appears only in output lines; the class itself is loaded by its binary
        // name, which uses $ for the nested class.
        String table = args[0] + ".R." + args[1];
        Class<?> type;
        try {
            type = Class.forName(args[0] + ".R$" + args[1]);
        } catch (ClassNotFoundException e) {
            System.err.println(table + ": no such class");
            System.exit(1);
            // This return never runs after exit, but it lets the compiler treat type as assigned
            // on every path past the try.
            return;
        }
        boolean missing = false;
        for (int i = 2; i < args.length; i++) {
            Field field;
            try {
                field = type.getField(args[i]);
            } catch (NoSuchFieldException e) {
                System.out.println(table + "." + args[i] + ": no such name");
                missing = true;
                // An unknown name does not stop the loop, so later names still print, and the
                // failure shows only in the final exit status.
                continue;
            }
            // Passing null reads a static field. An int field comes back as a boxed Integer, which
            // %08x formats, so 0x7f050002 prints as written.
            Object value = field.get(null);
            if (value instanceof int[]) {
                StringJoiner ids = new StringJoiner(", ", "{", "}");
                for (int id : (int[]) value) {
                    ids.add(String.format("0x%08x", id));
                }
                System.out.println(table + "." + args[i] + " = " + ids);
            } else {
                System.out.println(table + "." + args[i] + " = " + String.format("0x%08x", value));
            }
        }
        if (missing) {
            System.exit(1);
        }
    }
}
