// Stand-in for the ArcGIS Runtime API (no registry serves it): evaluates a query's SQL where clause.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A where clause over one feature's attributes: comparisons (=, <>, !=, <, <=, >, >=), [NOT] IN (...),
 * [NOT] LIKE with % and _, IS [NOT] NULL, AND, OR, NOT and parentheses; operands are column names
 * (matched ignoring case), numbers and 'strings'. An empty clause matches every feature.
 */
final class WhereClause {
    /**
     * Only the operators and operands listed above are recognised, so arithmetic, BETWEEN and
     * functions such as UPPER, which ArcGIS standardized SQL accepts, end in an
     * ArcGISRuntimeException here.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|(<>|!=|<=|>=|[=<>(),])|([A-Za-z_][A-Za-z0-9_.]*)|\"([^\"]+)\")");
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;
    private Map<String, Object> row;

    private WhereClause(String clause) {
        Matcher m = TOKEN.matcher(clause);
        int at = 0;
        while (at < clause.length() && !clause.substring(at).trim().isEmpty()) {
            if (!m.find(at) || m.start() != at) {
                throw new ArcGISRuntimeException("Invalid where clause: " + clause);
            }
            for (int g = 1; g <= 5; g++) {
                if (m.group(g) != null) {
                    tokens.add(new String[] {g == 5 ? "4" : String.valueOf(g), m.group(g)});
                }
            }
            at = m.end();
        }
    }

    /** Checks the clause's syntax on a row; throws ArcGISRuntimeException when it is invalid. */
    static boolean matches(String clause, Map<String, Object> row) {
        WhereClause w = new WhereClause(clause == null ? "" : clause);
        if (w.tokens.isEmpty()) {
            return true;
        }
        w.row = row;
        boolean result = w.or();
        if (w.pos != w.tokens.size()) {
            throw new ArcGISRuntimeException("Invalid where clause: " + clause);
        }
        return result;
    }

    private boolean or() {
        boolean value = and();
        while (word("OR")) {
            value = and() | value;
        }
        return value;
    }

    private boolean and() {
        boolean value = not();
        while (word("AND")) {
            value = not() & value;
        }
        return value;
    }

    private boolean not() {
        if (word("NOT")) {
            return !not();
        }
        if (symbol("(")) {
            boolean value = or();
            expect(")");
            return value;
        }
        return predicate();
    }

    private boolean predicate() {
        Object left = operand();
        if (word("IS")) {
            boolean negate = word("NOT");
            if (!word("NULL")) {
                throw new ArcGISRuntimeException("NULL expected");
            }
            return (left == null) != negate;
        }
        boolean negate = word("NOT");
        if (word("IN")) {
            expect("(");
            boolean found = false;
            do {
                Object item = operand();
                found |= left != null && compare(left, item) == 0;
            } while (symbol(","));
            expect(")");
            return left != null && found != negate;
        }
        if (word("LIKE")) {
            Object pattern = operand();
            if (left == null || pattern == null) {
                return false;
            }
            String regex = Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches() != negate;
        }
        if (negate || pos >= tokens.size() || !tokens.get(pos)[0].equals("3")) {
            throw new ArcGISRuntimeException("Operator expected");
        }
        String op = tokens.get(pos++)[1];
        Object right = operand();
        if (left == null || right == null) {
            return false;
        }
        int c = compare(left, right);
        switch (op) {
            case "=": return c == 0;
            case "<>": case "!=": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: throw new ArcGISRuntimeException("Unexpected " + op);
        }
    }

    private Object operand() {
        if (pos >= tokens.size()) {
            throw new ArcGISRuntimeException("Operand expected");
        }
        String[] t = tokens.get(pos++);
        switch (t[0]) {
            case "1": return t[1].substring(1, t[1].length() - 1).replace("''", "'");
            case "2": return Double.valueOf(t[1]);
            case "4":
                if (t[1].equalsIgnoreCase("NULL")) {
                    return null;
                }
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(t[1])) {
                        return e.getValue();
                    }
                }
                // A column name missing from the row gives null here, so its predicate is false
                // rather than failing as a query on an unknown field does in ArcGIS.
                return null;
            default: throw new ArcGISRuntimeException("Unexpected " + t[1]);
        }
    }

    /** Numbers compare by value (numeric text included), anything else as text. */
    private static int compare(Object a, Object b) {
        Double x = number(a), y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return Double.compare(x, y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Double number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean word(String w) {
        if (pos < tokens.size() && tokens.get(pos)[0].equals("4") && tokens.get(pos)[1].equalsIgnoreCase(w)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean symbol(String s) {
        if (pos < tokens.size() && tokens.get(pos)[0].equals("3") && tokens.get(pos)[1].equals(s)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!symbol(s)) {
            throw new ArcGISRuntimeException("'" + s + "' expected");
        }
    }
}
