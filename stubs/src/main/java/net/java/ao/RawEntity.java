// Stand-in for the host's ActiveObjects API (Jira is not available here): base of every entity interface.
package net.java.ao;

/** Entities are proxies made by the ActiveObjects stand-in; K is the primary key type. */
public interface RawEntity<K> {
    void init();

    /** Writes the changed columns back to the database. */
    void save();
}
