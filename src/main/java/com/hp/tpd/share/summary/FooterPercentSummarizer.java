package com.hp.tpd.share.summary;

import java.math.BigDecimal;
import java.util.List;

/**
 * The total of the first fieldNames column as a percentage of the total of the second (a used
 * and a whole amount); null when the second totals 0.
 */
public class FooterPercentSummarizer implements FooterSummarize.Summarizer {

    @Override
    public Object summarize(List<Object> values, List<List<Object>> fields) {
        BigDecimal whole = FooterTotalSummarizer.total(fields.get(1));
        return whole.signum() == 0 ? null : FooterTotalSummarizer.total(fields.get(0)).doubleValue() * 100 / whole.doubleValue();
    }
}
