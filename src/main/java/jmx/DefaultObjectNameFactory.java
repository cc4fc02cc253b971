/*
 * Builds JMX object names that carry name and type key properties under a given domain, and falls
 * back to a name-only object name when that form is malformed.
 */
package jmx;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link ObjectName}s from the domain, the {@code type} argument and the metric's name,
 * quoting the parts that would otherwise be read as patterns.
 */
public final class DefaultObjectNameFactory implements ObjectNameFactory {
    /**
     * Logs under the JmxReporter category.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(JmxReporter.class);

    public final ObjectName createObjectName(String type, String domain, String name) {
        try {
            final Hashtable<String, String> properties = new Hashtable<>();
            properties.put("name", name);
            properties.put("type", type);
            // This first ObjectName only tests which parts are patterns; the one returned is
            // rebuilt from the values after any quoting.
            final ObjectName objectName = new ObjectName(domain, properties);

            // A value containing * or ? is a pattern, for example, and quoting turns it into a
            // literal.
            if (objectName.isDomainPattern()) {
                domain = ObjectName.quote(domain);
            }
            if (objectName.isPropertyValuePattern("name")) {
                properties.put("name", ObjectName.quote(name));
            }
            if (objectName.isPropertyValuePattern("type")) {
                properties.put("type", ObjectName.quote(type));
            }

            return new ObjectName(domain, properties);
        } catch (MalformedObjectNameException e) {
            // The fallback drops the type property and quotes the name; if that also fails, the
            // error is logged and rethrown unchecked.
            try {
                return new ObjectName(domain, "name", ObjectName.quote(name));
            } catch (MalformedObjectNameException e1) {
                LOGGER.warn("Unable to register {} {}", type, name, e1);
                throw new RuntimeException(e1);
            }
        }
    }
}
