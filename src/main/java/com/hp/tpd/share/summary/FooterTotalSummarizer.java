package com.hp.tpd.share.summary;

import java.math.BigDecimal;
import java.util.List;

/**
 * The sum of the column's numbers (0 when there are none).
 */
public class FooterTotalSummarizer implements FooterSummarize.Summarizer {

    @Override
    public Object summarize(List<Object> values, List<List<Object>> fields) {
        return total(values);
    }

    /** The sum of the numbers among values; nulls are left out. */
    static BigDecimal total(List<Object> values) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object value : values) {
            if (value instanceof Number) {
                total = total.add(new BigDecimal(value.toString()));
            }
        }
        return total;
    }
}
