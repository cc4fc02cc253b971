package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command's execute method whose exceptions of the cause type are logged under the named
 * output. An empty name is composed from the command class name and "exceptions".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExceptionOutput {
    String name() default "";

    boolean absolute() default false;

    Class<? extends Throwable> cause() default Exception.class;
}
