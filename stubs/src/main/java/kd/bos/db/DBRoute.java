/*
 * Stand-in for the host platform's database route. Every route leads to the stand-in's one database.
 */
package kd.bos.db;

/**
 * A named database route.
 */
public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
