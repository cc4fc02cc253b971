/*
 * Builds an objwatch Rtable whose three string fields map names to columns, then checks the SQL
 * from makeRelConds and makeRelOrder. Conditions and order entries naming fields the table lacks
 * are dropped. Values go into the params map and never into the SQL text. Passing params.size() as
 * the start makes a second call go on numbering where the first stopped.
 */
package com.cyrotia.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The SQL that the object database builds from the filters and order of the synced groups: values go
 * only into numbered parameters, numbered on across groups from 1 without gaps (the database turns
 * them into rawQuery arguments by key 1..n).
 */
public class RtableTest {

    private static Rtable objwatch() {
        Rtable table = new Rtable();
        table.setName("objwatch");
        // Pairs of field name and column name; only destinationId differs from its column.
        String[][] fields = {{"type", "type"}, {"destinationId", "destination_id"}, {"title", "title"}};
        for (String[] f : fields) {
            Rtfield field = new Rtfield();
            field.setName(f[0]);
            field.setDbtype(Rtfield.DBTYPES.stri);
            field.setDbfield(f[1]);
            table.getFields().add(field);
        }
        return table;
    }

    /**
     * A leaf condition for one field with one or more values; and() wraps several leaves under one
     * "and" node.
     */
    private static Rcond cond(Rcond.OPERATIONS op, String name, String... values) {
        Rcond c = new Rcond();
        c.setType(op);
        c.setName(name);
        c.setValues(Arrays.asList(values));
        return c;
    }

    private static Rcond and(Rcond... conds) {
        Rcond c = new Rcond();
        c.setType(Rcond.OPERATIONS.and);
        c.setConds(Arrays.asList(conds));
        return c;
    }

    @Test
    public void filtersOfTwoGroupsShareOneParameterSequence() {
        Rtable table = objwatch();
        HashMap<Integer, Rparam> params = new HashMap<>();
        HashMap<String, String> joins = new HashMap<>();

        // Two eq values become "in (?,?)". The noSuchField leaf is dropped without leaving an
        // empty clause, and the quote in "o'hara" stays in the parameter, out of the SQL.
        Rcond first = and(cond(Rcond.OPERATIONS.eq, "type", "Journal", "Comment"),
                cond(Rcond.OPERATIONS.eq, "noSuchField", "x"),
                cond(Rcond.OPERATIONS.like, "title", "o'hara"));
        assertEquals("(o.type in (?,?)) and (o.title like ?)",
                Rtable.makeRelConds(first, table, params, params.size(), joins).toString());

        Rcond second = cond(Rcond.OPERATIONS.eq, "destinationId", "d1");
        // The first call filled keys 1 to 3 and params.size() is 3, so this value goes under key
        // 4.
        assertEquals("o.destination_id = ?", Rtable.makeRelConds(second, table, params, params.size(), joins).toString());

        // Keys 1 and 2 hold the two type values, key 3 the like value and key 4 the destination,
        // with no gap between the groups.
        assertEquals(4, params.size());
        List<Object> values = Arrays.asList(params.get(1).getValue(), params.get(2).getValue(),
                params.get(3).getValue(), params.get(4).getValue());
        assertEquals(Arrays.asList("Journal", "Comment", "o'hara", "d1"), values);
        assertEquals(Rcond.OPERATIONS.like, params.get(3).getOperation());
        assertEquals(Rcond.OPERATIONS.eq, params.get(4).getOperation());
        // Fields of the table itself need no join.
        assertEquals(0, joins.size());
    }

    @Test
    public void filterOnUnknownFieldsGivesNoCondition() {
        HashMap<Integer, Rparam> params = new HashMap<>();
        // With its only leaf on an unknown field, the whole condition comes out null and no
        // parameter is added.
        assertNull(Rtable.makeRelConds(and(cond(Rcond.OPERATIONS.eq, "owner", "u1")), objwatch(), params, 0, new HashMap<>()));
        assertEquals(0, params.size());
    }

    @Test
    public void orderNamesKnownFieldsWithDirection() {
        // "title" sorts ascending. "-nothing" is skipped as unknown, and the "-" prefix on
        // destinationId makes it descending.
        assertEquals("o.title asc, o.destination_id desc",
                Rtable.makeRelOrder(Arrays.asList("title", "-nothing", "-destinationId"), objwatch()).toString());
    }
}
