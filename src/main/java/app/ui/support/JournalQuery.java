/*
 * Query kinds, each with a fixed integer id; GETJOURNALS is the only one, with id 1.
 */
package app.ui.support;

public enum JournalQuery {

    GETJOURNALS (1);

    public final int id;

    JournalQuery(int i) {
        id = i;
    }
}
