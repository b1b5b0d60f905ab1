/*
 * Tests how IndexAnalyzer turns a Hive filter expression into a sorted list of inclusive
 * TimeRanges, and tests its timeRangeAnd and timeRangeOr set operations directly. analyze
 * serializes the filter into a JobConf under hive.io.filter.expr.serialized, as Hive does when it
 * pushes a WHERE down, optionally sets td.hive.timeColumn, and calls analyzeTimeRange. str renders
 * each result as "start-stop" pairs separated by spaces, so each assertion compares strings. ALL
 * is the unrestricted result, and an empty string means no time can match.
 */
package com.telriza.hadoop.hive.mapred;

import static org.junit.Assert.assertEquals;

import com.telriza.hadoop.util.TDUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

public class IndexAnalyzerTest {
    /**
     * The str form of a single range from 0 to TDUtil.MAX_LOG_TIME, which is what an unrestricted
     * filter yields.
     */
    private static final String ALL = "0-" + TDUtil.MAX_LOG_TIME;
    /**
     * Column "time" is the time column when td.hive.timeColumn is not set.
     */
    private static final ExprNodeDesc TIME = col("time");

    private static ExprNodeDesc col(String name) {
        // An int column of table alias "t"; the false marks it as a regular column rather than a
        // partition column.
        return new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, name, "t", false);
    }

    private static ExprNodeDesc op(GenericUDF udf, ExprNodeDesc left, ExprNodeDesc right) {
        // Every comparison and every AND or OR built here is a two-argument boolean function over
        // a mutable argument list.
        return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo, udf, new ArrayList<ExprNodeDesc>(Arrays.asList(left, right)));
    }

    private static ExprNodeDesc op(GenericUDF udf, ExprNodeDesc left, long right) {
        // A long right operand becomes a Long constant, while the overload below casts the left
        // operand to an Integer constant, so both numeric constant types are exercised.
        return op(udf, left, new ExprNodeConstantDesc(right));
    }

    private static ExprNodeDesc op(GenericUDF udf, long left, ExprNodeDesc right) {
        return op(udf, new ExprNodeConstantDesc((int) left), right);
    }

    /**
     * For example, ranges [0,2] and [20,20] give "0-2 20-20", and an empty array gives "".
     */
    private static String str(TimeRange[] ranges) {
        StringBuilder sb = new StringBuilder();
        for (TimeRange r : ranges) {
            sb.append(sb.length() == 0 ? "" : " ").append(r.start()).append('-').append(r.stop());
        }
        return sb.toString();
    }

    // as Hive hands a WHERE to TDInputFormat
    private static String analyze(ExprNodeDesc filter, String timeColumn) throws Exception {
        // A null filter leaves the filter key unset, which yields ALL.
        JobConf conf = new JobConf();
        if (filter != null) {
            conf.set("hive.io.filter.expr.serialized", Utilities.serializeExpression(filter));
        }
        if (timeColumn != null) {
            conf.set("td.hive.timeColumn", timeColumn);
        }
        return str(IndexAnalyzer.analyzeTimeRange(conf));
    }

    private static String analyze(ExprNodeDesc filter) throws Exception {
        return analyze(filter, null);
    }

    @Test
    public void comparisons() throws Exception {
        long max = TDUtil.MAX_LOG_TIME;
        assertEquals(ALL, analyze(null));
        assertEquals("5-5", analyze(op(new GenericUDFOPEqual(), TIME, 5)));
        assertEquals("5-5", analyze(op(new GenericUDFOPEqual(), 5, TIME)));
        // With the constant on the left the comparison is flipped: 5 >= time means time <= 5,
        // giving 0-5.
        assertEquals("5-" + max, analyze(op(new GenericUDFOPEqualOrGreaterThan(), TIME, 5)));
        assertEquals("0-5", analyze(op(new GenericUDFOPEqualOrGreaterThan(), 5, TIME)));
        assertEquals("0-5", analyze(op(new GenericUDFOPEqualOrLessThan(), TIME, 5)));
        assertEquals("5-" + max, analyze(op(new GenericUDFOPEqualOrLessThan(), 5, TIME)));
        // Strict bounds become inclusive ones by one second: time > 5 gives 6-max and time < 5
        // gives 0-4.
        assertEquals("6-" + max, analyze(op(new GenericUDFOPGreaterThan(), TIME, 5)));
        assertEquals("0-4", analyze(op(new GenericUDFOPGreaterThan(), 5, TIME)));
        assertEquals("0-4", analyze(op(new GenericUDFOPLessThan(), TIME, 5)));
        assertEquals("6-" + max, analyze(op(new GenericUDFOPLessThan(), 5, TIME)));

        // what does not narrow the time: other columns, other operators, no constant
        assertEquals(ALL, analyze(op(new GenericUDFOPEqual(), col("v"), 5)));
        // A not-equal excludes one second from all time, so the result stays ALL.
        assertEquals(ALL, analyze(op(new GenericUDFOPNotEqual(), TIME, 5)));
        assertEquals(ALL, analyze(op(new GenericUDFOPLessThan(), TIME, col("v"))));
        // A string constant, even "5", does not narrow the range.
        assertEquals(ALL, analyze(op(new GenericUDFOPLessThan(), TIME, new ExprNodeConstantDesc("5"))));

        // td.hive.timeColumn names the time column
        assertEquals(ALL, analyze(op(new GenericUDFOPLessThan(), TIME, 5), "ts"));
        assertEquals("0-4", analyze(op(new GenericUDFOPLessThan(), col("ts"), 5), "ts"));
    }

    @Test
    public void andOr() throws Exception {
        ExprNodeDesc from5 = op(new GenericUDFOPEqualOrGreaterThan(), TIME, 5);
        ExprNodeDesc below10 = op(new GenericUDFOPLessThan(), TIME, 10);
        ExprNodeDesc below3 = op(new GenericUDFOPLessThan(), TIME, 3);
        ExprNodeDesc is20 = op(new GenericUDFOPEqual(), TIME, 20);
        ExprNodeDesc other = op(new GenericUDFOPEqual(), col("v"), 1);

        // Intersection: [5, max] and [0, 9] give 5-9.
        assertEquals("5-9", analyze(op(new GenericUDFOPAnd(), from5, below10)));
        // An AND with a condition on another column keeps the time side: that side is ALL, and
        // intersecting it with 0-2 gives 0-2.
        assertEquals("0-2", analyze(op(new GenericUDFOPAnd(), below3, other)));
        // Disjoint sides intersect to no range at all, rendered as "".
        assertEquals("", analyze(op(new GenericUDFOPAnd(), from5, below3)));
        // OR unions the ranges and sorts them by start, whatever the operand order.
        assertEquals("0-2 20-20", analyze(op(new GenericUDFOPOr(), below3, is20)));
        assertEquals("0-2 20-20", analyze(op(new GenericUDFOPOr(), is20, below3)));
        // An OR with an unrestricted side is unrestricted.
        assertEquals(ALL, analyze(op(new GenericUDFOPOr(), below3, other)));
        assertEquals("5-9 20-20", analyze(op(new GenericUDFOPOr(), op(new GenericUDFOPAnd(), from5, below10), is20)));
    }

    @Test
    public void timeRangeAndOr() {
        TimeRange[] a = { new TimeRange(0, 4), new TimeRange(10, 14), new TimeRange(30, 40) };
        TimeRange[] b = { new TimeRange(3, 11), new TimeRange(20, 35) };

        // Intersections of the overlapping pairs: [0,4] and [3,11] give 3-4, [10,14] and [3,11]
        // give 10-11, [30,40] and [20,35] give 30-35; [10,14] and [20,35] do not meet.
        assertEquals("3-4 10-11 30-35", str(IndexAnalyzer.timeRangeAnd(a, b)));
        assertEquals("", str(IndexAnalyzer.timeRangeAnd(a, new TimeRange[0])));

        // Overlapping ranges merge: [0,4] with [3,11] gives 0-11, and [20,35] with [30,40] gives
        // 20-40.
        assertEquals("0-11 20-40", str(IndexAnalyzer.timeRangeOr(
            new TimeRange[] { new TimeRange(0, 4), new TimeRange(30, 40) }, b)));
        // adjacent ranges join, disjoint ones keep their order
        assertEquals("0-9", str(IndexAnalyzer.timeRangeOr(
            new TimeRange[] { new TimeRange(0, 4) }, new TimeRange[] { new TimeRange(5, 9) })));
        // Ranges from both inputs come out interleaved and sorted by start.
        assertEquals("0-1 3-4 6-7", str(IndexAnalyzer.timeRangeOr(
            new TimeRange[] { new TimeRange(3, 4) }, new TimeRange[] { new TimeRange(0, 1), new TimeRange(6, 7) })));
        // A union with an empty array returns the other array's ranges.
        assertEquals("3-4", str(IndexAnalyzer.timeRangeOr(new TimeRange[0], new TimeRange[] { new TimeRange(3, 4) })));
    }
}
