package csl.infolab.archiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A pattern generator for a file path and so on
 * that parses a variable pattern like {@code ${Parameters}-${Version}},
 * generate a text from the pattern, like {@code ab-0.2}. It refers a map of variable-value map. */
public class PatternGenerator {
    protected String varPrefix;
    protected String varSuffix;

    /** specify ${...} as a variable */
    public PatternGenerator() {
        this("${", "}");
    }

    /** specify a prefix and suffix of a variable */
    public PatternGenerator(String varPrefix, String varSuffix) {
        this.varPrefix = varPrefix;
        this.varSuffix = varSuffix;
    }

    /** parses a pattern */
    public ListToken parse(String pattern) {
        // Text alternates between plain and variable parts, switching each time the expected
        // delimiter ends the buffer.
        ArrayList<Token> tokens = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        boolean inVar = false;
        for (char c : pattern.toCharArray()) {
            buf.append(c);
            // Outside a variable the scan waits for the prefix, inside it waits for the suffix;
            // e.g. "a-${v}" gives plain "a-" then variable "v".
            String bufSuffix = (inVar ? varSuffix : varPrefix);
            if (endsWith(buf, bufSuffix)) {
                buf.delete(buf.length() - bufSuffix.length(), buf.length());
                if (inVar) {
                    tokens.add(new VariableToken(buf.toString()));
                } else {
                    // A prefix right at the start or after a variable gives an empty plain token.
                    tokens.add(new StringToken(buf.toString()));
                }
                inVar = !inVar;
                buf = new StringBuilder();
            }
        }
        // A trailing rest is kept as plain text; an unclosed variable such as "a${v" keeps only
        // "v", without its prefix.
        if (buf.length() > 0) {
            tokens.add(new StringToken(buf.toString()));
        }
        tokens.trimToSize();
        return new ListToken(tokens);
    }

    /**
     * Compares the end of the builder without copying it to a String on each character.
     */
    protected boolean endsWith(StringBuilder buf, String suffix) {
        int blen = buf.length();
        int slen = suffix.length();
        if (blen >= slen) {
            for (int i = 0; i < slen; ++i) {
                char sc = suffix.charAt(i);
                char bc = buf.charAt(blen - slen + i);
                if (sc != bc) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /** Token represents a token of a parsed pattern */
    public interface Token {
        /** @param gen the map of variable and values
         * @return a produced value for this token */
        String generate(Map<String, String> gen);
    }

    /** a token of a plain string */
    public static class StringToken implements Token {
        protected String str;
        public StringToken(String str) {
            this.str = str;
        }

        @Override
        public String generate(Map<String, String> gen) {
            return str;
        }

        @Override
        public String toString() {
            return str;
        }
    }

    /** a token of a variable */
    public static class VariableToken implements Token {
        protected String name;
        public VariableToken(String name) {
            this.name = name;
        }
        @Override
        public String generate(Map<String, String> gen) {
            String n = gen.get(name);
            // An unknown variable produces an empty string instead of "null".
            if (n == null) return "";
            else return n;
        }

        @Override
        public String toString() {
            // Always shown with "${" and "}", whatever delimiters were used to parse.
            return "${" + name + "}";
        }
    }

    /** a token of the list of child tokens */
    public static class ListToken implements Token {
        protected List<Token> tokens = new ArrayList<>();
        public ListToken(List<Token> tokens) {
            this.tokens = tokens;
        }

        @Override
        public String generate(Map<String, String> gen) {
            return tokens.stream()
                    .map(t -> t.generate(gen))
                    .collect(Collectors.joining());
        }

        @Override
        public String toString() {
            return tokens.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining());
        }
    }
}
