package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command's execute method whose output goes to the named log output. An empty name is
 * composed from the command class name; absolute uses the name as it is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogOutput {
    String name() default "";

    boolean absolute() default false;
}
