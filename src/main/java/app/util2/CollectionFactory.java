/*
 * Supplies a fresh object on each get call, chosen by the type code fixed at construction: code 0
 * gives a new ResourceHolder and any other code gives a new ArrayList.
 */
package app.util2;

import java.util.function.Supplier;

import java.util.ArrayList;

import resources.ResourceHolder;

public final class CollectionFactory implements Supplier {
    public static final CollectionFactory LIST_FACTORY = new CollectionFactory(1);

    public final int type;

    public CollectionFactory(int i) {
        this.type = i;
    }

    @Override
    public final Object get() {
        switch (this.type) {
            case 0:
                return new ResourceHolder();
            default:
                return new ArrayList();
        }
    }
}
