package com.hp.tpd.share.summary;

import java.util.List;

/**
 * The mean of the column's numbers; null when there are none.
 */
public class FooterAverageSummarizer implements FooterSummarize.Summarizer {

    @Override
    public Object summarize(List<Object> values, List<List<Object>> fields) {
        long count = values.stream().filter(value -> value instanceof Number).count();
        return count == 0 ? null : FooterTotalSummarizer.total(values).doubleValue() / count;
    }
}
