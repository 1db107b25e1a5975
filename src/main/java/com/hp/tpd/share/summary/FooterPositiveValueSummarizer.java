package com.hp.tpd.share.summary;

import java.util.List;

/**
 * How many rows have a number above 0 in the column.
 */
public class FooterPositiveValueSummarizer implements FooterSummarize.Summarizer {

    @Override
    public Object summarize(List<Object> values, List<List<Object>> fields) {
        return values.stream().filter(value -> value instanceof Number && ((Number) value).doubleValue() > 0).count();
    }
}
