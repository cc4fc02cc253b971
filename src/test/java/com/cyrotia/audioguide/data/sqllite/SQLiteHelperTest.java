/*
 * Exercises the static SQLiteHelper methods on database files under a temporary folder. One test
 * writes a question, skip rows and answer rows, reads them back, lists the tables and removes
 * rows. The other reads from a path where nothing was saved. Callers name the tables; here each
 * name ends in a user name that contains a quote, an @ and dots.
 */
package com.cyrotia.audioguide.data.sqllite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrotia.mtg.model.hotel.Question;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The questionnaire's local tables: their names carry the user name and node ids, and the questions
 * helper finds prize tables again by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own Application class is not part of these jobs
public class SQLiteHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void questionnaireTablesKeepQuestionsSkipsAndAnswersPerUser() {
        // The questions subfolder is not made beforehand, so the first save runs on a path whose
        // folder does not exist yet.
        String db = new File(tmp.getRoot(), "questions/local.sqlite").getPath();
        String skipped = "localSkippedInfo_ann.o'lee@mail.example";
        String answered = "localAnsweredInfo_ann.o'lee@mail.example";
        Question q = new Gson().fromJson("{id:q1,text:'Breakfast?',answers:[]}", Question.class);

        SQLiteHelper.saveItemToTable(db, "serverQuestionsInfo", q, "q1");
        // Two skip rows for different nodes of one table; the removals below start from these two.
        SQLiteHelper.saveItemToSkipTable(db, skipped, "1", "node-1");
        SQLiteHelper.saveItemToSkipTable(db, skipped, "1", "node-2");
        // Two answers for the same node: the read below expects only the later one, a2, so a node
        // keeps one answer.
        SQLiteHelper.saveItemToAnswerTable(db, answered, "a1", "node-1");
        SQLiteHelper.saveItemToAnswerTable(db, answered, "a2", "node-1");

        assertEquals("Breakfast?", SQLiteHelper.getItemFromTable(db, "serverQuestionsInfo", Question.class, "q1").getText());
        assertEquals(Map.of("node-1", "a2"), SQLiteHelper.getAllItemsFromAnswerTable(db, answered));
        assertTrue(SQLiteHelper.isNodeInSkipTableExist(db, skipped, "node-2"));
        assertEquals(Set.of("serverQuestionsInfo", skipped, answered), Set.copyOf(SQLiteHelper.listOfTableNames(db)));

        // This id, with its quotes and or-clause, equals no node, so both skip rows must remain.
        SQLiteHelper.removeObjectFromTable(db, skipped, "node-2' or '1'='1");
        assertEquals(2, SQLiteHelper.getAllItemsFromSkipTable(db, skipped).size());
        SQLiteHelper.removeObjectFromTable(db, skipped, "node-2");
        assertEquals(Set.of("node-1"), SQLiteHelper.getAllItemsFromSkipTable(db, skipped).keySet());
        SQLiteHelper.clearTable(db, "serverQuestionsInfo");
        assertTrue(SQLiteHelper.getAllItemsFromTable(db, "serverQuestionsInfo", Question.class).isEmpty());
    }

    @Test
    public void readingBeforeAnythingWasSavedCreatesNoFile() {
        // No step creates this file; the reads must return empty results and leave it absent.
        File db = new File(tmp.getRoot(), "none.sqlite");
        assertTrue(SQLiteHelper.getAllItemsFromSkipTable(db.getPath(), "localSkippedInfo_x").isEmpty());
        assertTrue(SQLiteHelper.listOfTableNames(db.getPath()).isEmpty());
        assertFalse(db.exists());
    }
}
