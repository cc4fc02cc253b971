package app.objects;

/**
 * The app session the object database and the sync requests work for (AGApplication.AppSession).
 */
public interface AppContext {
}
