// Stand-in for the host's ActiveObjects API (Jira is not available here): entity with an integer ID.
package net.java.ao;

/** An entity whose primary key is the auto-increment column ID. */
public interface Entity extends RawEntity<Integer> {
    int getID();
}
