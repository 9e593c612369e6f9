/*
 * Finds URLs in the terminal's screen text around a tapped cell. The constructor keeps the session
 * display's cell array, whose packed long values hold a character and its attributes. findUrlsAt
 * joins the row above, the tapped row, the row below and any wrapped continuation into one string
 * and sets tapRow. findUrls then runs the regex and keeps matches that cover the tapped column on
 * the tapped row, or that span rows.
 */
package com.valmenex.terminal.util;

import com.valmenex.terminal.buffer.CellAttributes;
import com.valmenex.terminal.session2.TerminalSession;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlFinder {
    private long[][] termChars;
    private int rowCount;
    private int colCount;
    private int tapRow;
    private static final String STR_REGEXP = "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";

    public UrlFinder(TerminalSession terminalSession) {
        super();
        termChars = terminalSession.getDisplay().getCells();
        rowCount = termChars.length;
        // The column count is taken from row 0, so the display must have at least one row.
        colCount = termChars[0].length;
    }

    public ArrayList<String> findUrlsAt(int col, int row) {
        if (row >= rowCount) {
            return new ArrayList<String>();
        }

        String strAroundRow = "";
        if(row > 0) {
            strAroundRow += String.valueOf(unpackRow(termChars[row - 1]));
        }

        if(row < rowCount) {
            strAroundRow += String.valueOf(unpackRow(termChars[row]));
        }

        if((row + 1) < rowCount) {
            char[] rowChars = unpackRow(termChars[row + 1]);
            strAroundRow += String.valueOf(rowChars);
            strAroundRow = joinWrappedLine(strAroundRow, rowChars, termChars, row, 2);
        }

        // tapRow is the tapped row's index within the joined string: 1 when a row above was
        // prepended, otherwise 0.
        tapRow = row > 0 ? 1 : 0;
        return findUrls(col, strAroundRow);
    }

    // appends following rows while the text wraps over the row end
    private String joinWrappedLine(String str, char[] rowChars, long[][] termChars, int row, int depth) {
        // Continues only while the last cell of the row below is non-space and row+depth exists.
        // If the candidate row contains whitespace, only its first word is appended and the
        // recursion stops. A row with no whitespace is appended whole, and the next row is tried
        // against the same rowChars.
        if(rowChars[colCount - 1 < rowChars.length ? colCount - 1 : rowChars.length - 1] != ' ' && row < rowCount - depth) {
            String wrappedRow = String.valueOf(unpackRow(termChars[row + depth]));
            Pattern pattern = Pattern.compile("\\s");
            Matcher matcher = pattern.matcher(wrappedRow);
            if(matcher.find()) {
                String words[] = wrappedRow.split("\\s+");
                if(words.length > 0) {
                    return str + words[0];
                }
            } else {
                return joinWrappedLine(str + wrappedRow, rowChars, termChars, row, depth + 1);
            }
        }
        return str;
    }

    private ArrayList<String> findUrls(int col, String line) {
        ArrayList<String> strings = new ArrayList<String>();

        Pattern pattern = Pattern.compile(STR_REGEXP);
        Matcher matcher = pattern.matcher(line);
        while(matcher.find()) {
            // Converts string offsets to grid positions on the basis that each row adds colCount
            // characters, and widens the column window by 2 on each side. With colCount 80, a
            // match from 90 to 130 gives columns 8 to 52 and rows 1.125 to 1.625.
            int colStart = matcher.start() % colCount - 2;
            int colEnd = matcher.end() % colCount + 2;
            double rowStart = matcher.start() * 1.0 / colCount;
            double rowEnd = matcher.end() * 1.0 / colCount;
            DecimalFormat df = new DecimalFormat(".");
            df.setRoundingMode(RoundingMode.DOWN);
            String strURL = matcher.group();

            if(strURL.startsWith("(") && strURL.endsWith(")")) {
                strURL = strURL.substring(1, strURL.length() - 1);
            }

            // When both row positions format the same under DOWN rounding, the match is treated as
            // lying on one row. It is kept only if that row is tapRow and col falls inside the
            // widened window.
            if(df.format(rowStart).equals(df.format(rowEnd))) {
                if((int) rowStart == tapRow && colStart <= col && col <= colEnd) {
                    strings.add(strURL);
                }
                continue;
            } else {
                if(colStart > col && col > colEnd) {
                    continue;
                }
            }

            strings.add(strURL);
        }

        return strings;
    }

    /**
     * Copies each cell's character into big in order. The inner loop walks runs of neighbours
     * whose attribute bits equal those of the run's first cell, and a differing cell starts the
     * next run, so every index is filled. A null row returns null.
     */
    private char[] unpackRow(final long[] small) {
        if (small == null)
            return null;
        final int LEN = small.length;
        char[] big = new char[LEN];
        for (int i = 0; i < LEN; ){
            long c = small[i];
            char ch = CellAttributes.getChar(c);
            big[i] = ch;
            // Clears the low 16 character bits so that only the attribute bits are compared.
            c &= (~0xFFFFl); //without char
            int j = 1;
            while (i + j < LEN) {
                final long neighbour = small[i + j];
                char nch = CellAttributes.getChar(neighbour);
                long atr = neighbour & (~0xFFFFl); //without char
                if (atr == c)
                    big[i + j] = nch;
                else
                    break;
                j++;
            }
            i += j;
        }
        return big;
    }
}
