// Stand-in for the host's ActiveObjects API (Jira is not available here): callback of ActiveObjects.stream.
package net.java.ao;

@FunctionalInterface
public interface EntityStreamCallback<T, K> {
    void onRowRead(T t);
}
