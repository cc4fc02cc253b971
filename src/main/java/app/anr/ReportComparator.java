/*
 * Orders AnrReportFile objects by their own compareTo and is shared through the single instance
 * field. Arguments of any other type throw ClassCastException.
 */
package app.anr;

import java.util.Comparator;

import app.log.AnrReportFile;

public final class ReportComparator<T> implements Comparator {
    public static final ReportComparator instance = new ReportComparator<>();
    
    @Override
    public final int compare(Object o1, Object o2) {
        AnrReportFile anrReportFile = (AnrReportFile) o1;
        AnrReportFile anrReportFile2 = (AnrReportFile) o2;
        return anrReportFile.compareTo(anrReportFile2);
    }
}
