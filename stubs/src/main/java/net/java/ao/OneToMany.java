// Stand-in for the host's ActiveObjects API (Jira is not available here): marks a getter returning the entities whose reverse getter points here.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {
    /** Getter on the element type that points back to this entity; empty: the only such getter. */
    String reverse() default "";
}
