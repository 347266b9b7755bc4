package com.zenlevio.imuscle.helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

// Lets through edits that keep the text a number with at most the given digits before and after the separator (',' or '.')
public class DecimalDigitsInputFilter implements InputFilter {
    private Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBeforeDecimal, int digitsAfterDecimal) {
        this.mPattern = Pattern.compile("[0-9]{0," + digitsBeforeDecimal + "}([.,][0-9]{0," + digitsAfterDecimal + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (this.mPattern.matcher(result).matches()) {
            return null;
        }
        return "";
    }
}
