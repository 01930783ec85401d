// Stand-in for the host's ActiveObjects API (Jira is not available here): marks a getter resolved through a join entity.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ManyToMany {
    /** The join entity. */
    Class<? extends RawEntity<?>> value();

    /** Getter on the join entity that points to this entity. */
    String reverse();

    /** Getter on the join entity that points to the returned entities. */
    String through();
}
