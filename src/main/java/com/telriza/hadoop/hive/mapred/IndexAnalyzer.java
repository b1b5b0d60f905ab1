/*
 * Derives, from the filter expression Hive serializes into the job configuration, the time ranges
 * a query can touch, so that input listing can skip data outside them. analyzeTimeRange reads the
 * time column name and builds an instance whose analyze deserializes the predicate and hands it to
 * evalExpr, which walks the tree recursively. AND and OR nodes combine their children's results
 * through timeRangeAnd and timeRangeOr. A comparison between the time column and a numeric
 * constant yields one bounded range, and any node it cannot interpret yields ALL_RANGES, the
 * unconstrained answer.
 */
package com.telriza.hadoop.hive.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;
import org.apache.hadoop.mapred.JobConf;

public class IndexAnalyzer {
    public static final Log LOG = LogFactory.getLog(IndexAnalyzer.class.getName());

    /**
     * Returned whenever nothing constrains the time column. The same array instance is shared by
     * every call, so no caller may modify it.
     */
    private static final TimeRange ALL_RANGE = new TimeRange();
    private static final TimeRange[] ALL_RANGES = new TimeRange[] { ALL_RANGE };

    /**
     * Column name that predicate column references are compared against; it is set once by the
     * constructor.
     */
    protected String timeColName;

    /**
     * Entry point: reads the time column name from td.hive.timeColumn, using "time" when unset,
     * and analyzes the job's filter.
     */
    public static TimeRange[] analyzeTimeRange(JobConf conf) throws IOException {
        String timeColName = conf.get("td.hive.timeColumn", "time");
        return new IndexAnalyzer(timeColName).analyze(conf);
    }

    IndexAnalyzer(String timeColName) {
        this.timeColName = timeColName;
    }

    /**
     * Without a serialized filter every time is possible, so the unrestricted result is returned
     * rather than an empty array. An empty array would make getSplits return no splits at all.
     */
    TimeRange[] analyze(JobConf conf) {
        String filterExprSerialized = conf.get("hive.io.filter.expr.serialized");
        if (filterExprSerialized == null) {
            LOG.debug("FILTER_EXPR_CONF_STR is not set");
            return ALL_RANGES;
        }

        ExprNodeDesc filterExpr = Utilities.deserializeExpression(filterExprSerialized, conf);

        return evalExpr(filterExpr);
    }

    /**
     * Returns the ranges in which node can be true, erring toward wider ranges. Non-function nodes
     * such as bare columns or constants give no bound.
     */
    private TimeRange[] evalExpr(ExprNodeDesc node) {
        if(!(node instanceof ExprNodeGenericFuncDesc)) {
            return ALL_RANGES;
        }

        ExprNodeGenericFuncDesc func = (ExprNodeGenericFuncDesc) node;
        GenericUDF udf = func.getGenericUDF();

        // AND folds left to right, intersecting the first child's ranges with each later child's.
        // For time = 15 AND time <= 20 this is [15,15] intersected with [0,20], giving [15,15].
        if(udf instanceof GenericUDFOPAnd) {
            List<ExprNodeDesc> list = node.getChildren();
            Iterator<ExprNodeDesc> it = list.iterator();
            TimeRange[] ranges = evalExpr(it.next());
            while(it.hasNext()) {
                ranges = timeRangeAnd(ranges, evalExpr(it.next()));
            }
            return ranges;

        } else if(udf instanceof GenericUDFOPOr) {
            List<ExprNodeDesc> list = node.getChildren();
            Iterator<ExprNodeDesc> it = list.iterator();
            TimeRange[] ranges = evalExpr(it.next());
            while(it.hasNext()) {
                ranges = timeRangeOr(ranges, evalExpr(it.next()));
            }
            return ranges;

        } else if(udf instanceof GenericUDFOPEqual) {
            ExprNodeDesc left = func.getChildren().get(0);
            ExprNodeDesc right = func.getChildren().get(1);

            if(checkTimeColumn(right)) {
                // left == time
                Number value = getLongConstant(left);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(v, v)};
                }
            } else if(checkTimeColumn(left)) {
                // time == right
                Number value = getLongConstant(right);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(v, v)};
                }
            }

            return ALL_RANGES;

        } else if(udf instanceof GenericUDFOPEqualOrGreaterThan) {
            ExprNodeDesc left = func.getChildren().get(0);
            ExprNodeDesc right = func.getChildren().get(1);

            if(checkTimeColumn(right)) {
                // left >= time
                Number value = getLongConstant(left);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(0, v)};
                }
            } else if(checkTimeColumn(left)) {
                // time >= right
                Number value = getLongConstant(right);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(v)};
                }
            }

            return ALL_RANGES;

        } else if(udf instanceof GenericUDFOPEqualOrLessThan) {
            ExprNodeDesc left = func.getChildren().get(0);
            ExprNodeDesc right = func.getChildren().get(1);

            if(checkTimeColumn(right)) {
                // left <= time
                Number value = getLongConstant(left);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(v)};
                }
            } else if(checkTimeColumn(left)) {
                // time <= right
                Number value = getLongConstant(right);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(0, v)};
                }
            }

            return ALL_RANGES;

        } else if(udf instanceof GenericUDFOPGreaterThan) {
            ExprNodeDesc left = func.getChildren().get(0);
            ExprNodeDesc right = func.getChildren().get(1);

            if(checkTimeColumn(right)) {
                // left > time
                Number value = getLongConstant(left);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(0, v-1)};
                }
            } else if(checkTimeColumn(left)) {
                // time > right
                Number value = getLongConstant(right);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(v+1)};
                }
            }

            return ALL_RANGES;

        } else if(udf instanceof GenericUDFOPLessThan) {
            ExprNodeDesc left = func.getChildren().get(0);
            ExprNodeDesc right = func.getChildren().get(1);

            if(checkTimeColumn(right)) {
                // left < time
                Number value = getLongConstant(left);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(v+1)};
                }
            } else if(checkTimeColumn(left)) {
                // time < right
                Number value = getLongConstant(right);
                if(value != null) {
                    long v = value.longValue();
                    return new TimeRange[]{new TimeRange(0, v-1)};
                }
            }

            return ALL_RANGES;

        } else {
            return ALL_RANGES;
        }
    }

    /**
     * True only for a direct column reference whose name equals timeColName exactly
     * (case-sensitive). A function of the column, such as a cast, does not match.
     */
    private boolean checkTimeColumn(ExprNodeDesc node) {
        return (node instanceof ExprNodeColumnDesc) &&
            ((ExprNodeColumnDesc) node).getColumn().equals(timeColName);
    }

    /**
     * Accepts any Number constant; callers convert it with longValue, so a fractional constant is
     * truncated (9.7 becomes 9). Non-constant nodes and non-numeric constants give null, which
     * makes the caller fall back to ALL_RANGES.
     */
    private static Number getLongConstant(ExprNodeDesc node) {
        if(!(node instanceof ExprNodeConstantDesc)) {
            return null;
        }
        Object value = ((ExprNodeConstantDesc) node).getValue();
        if(!(value instanceof Number)) {
            return null;
        }
        return (Number) value;
    }

    /**
     * Intersects every range of as with every range of bs and keeps the non-empty overlaps, so the
     * result can hold up to as.length * bs.length ranges, and an empty input gives an empty
     * result. Example: [0,10],[20,30] against [5,25] gives [5,10] and [20,25], in the order of as
     * and then bs.
     */
    public static TimeRange[] timeRangeAnd(TimeRange[] as, TimeRange[] bs) {
        List<TimeRange> ranges = new ArrayList<TimeRange>();

        for(TimeRange a : as) {
            for(TimeRange b : bs) {
                // a.start() <= b.stop() && b.start() <= a.stop()

                // start = max(a.start, b.start)
                long start = a.start();
                long stop = a.stop();

                if(start < b.start()) {
                    start = b.start();
                }

                // stop = min(a.stop, b.stop)
                if(stop > b.stop()) {
                    stop = b.stop();
                }

                // start > stop means the two ranges are disjoint: [0,4] and [6,9] give start 6 and
                // stop 4, so nothing is added.
                if(start <= stop) {
                    ranges.add(new TimeRange(start, stop));
                }
            }
        }

        return ranges.toArray(new TimeRange[ranges.size()]);
    }

    /**
     * Works like a sorted merge, so both inputs are expected in ascending order. Ranges that
     * overlap or touch, where one stop plus one reaches the other's start, are joined, and the
     * rest are copied in order. When one side is empty, the other side is returned unchanged.
     */
    public static TimeRange[] timeRangeOr(TimeRange[] as, TimeRange[] bs) {
        List<TimeRange> ranges = new ArrayList<TimeRange>();

        int ai = 0;
        int bi = 0;

        while(true) {
            if(as.length <= ai) {
                if(bs.length <= bi) {
                    break;
                } else {
                    for(; bi < bs.length; bi++) {
                        ranges.add(bs[bi]);
                    }
                    break;
                }

            } else {
                if(bs.length <= bi) {
                    for(; ai < as.length; ai++) {
                        ranges.add(as[ai]);
                    }
                    break;

                } else {
                    TimeRange a = as[ai];
                    TimeRange b = bs[bi];

                    // a ends more than one unit before b starts, so a is emitted alone. [0,3] and
                    // [5,8] stay separate because 3+1 < 5.
                    if(a.stop()+1 < b.start()) {
                        ranges.add(a);
                        ai++;

                    } else if(b.stop()+1 < a.start()) {
                        ranges.add(b);
                        bi++;

                    } else {
                        // The ranges overlap or are adjacent, so the union is emitted. Every range
                        // on either side that it covers is then skipped.
                        long start = Math.min(a.start(), b.start());
                        long stop = Math.max(a.stop(), b.stop());

                        ranges.add(new TimeRange(start, stop));

                        // Advances past ranges ending at or before stop; a range reaching beyond
                        // stop becomes the next candidate. For example, merging [0,5] with [3,7]
                        // gives stop 7 and moves both indexes past those two ranges.
                        for(; ai < as.length; ai++) {
                            if(stop < as[ai].stop()) {
                                break;
                            }
                        }

                        for(; bi < bs.length; bi++) {
                            if(stop < bs[bi].stop()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return ranges.toArray(new TimeRange[ranges.size()]);
    }
}
