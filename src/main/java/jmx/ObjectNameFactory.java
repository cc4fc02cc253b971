package jmx;

import javax.management.ObjectName;

/**
 * Names the MBean of a metric from its type, the reporter's domain and the metric's name.
 */
public interface ObjectNameFactory {
    ObjectName createObjectName(String type, String domain, String name);
}
