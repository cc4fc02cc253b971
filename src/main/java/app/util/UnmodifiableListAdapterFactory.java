/*
 * Gson factory that wraps, for every type, the adapter Gson would otherwise choose in an
 * UnmodifiableListAdapter, which itself decides whether the type is a list.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class UnmodifiableListAdapterFactory implements TypeAdapterFactory {

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapper never wraps itself.
        TypeAdapter delegate = gson.getDelegateAdapter(this, type);
        return new UnmodifiableListAdapter(delegate, type);
    }

}
