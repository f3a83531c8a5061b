/*
 * Redirects System.out and System.in for tests. Output is copied into a growing byte buffer while
 * still reaching the original stream, and input is served from a buffer that tests fill with
 * lines. The constructor swaps both streams at once. Tests then call input and one of the assert
 * methods, and close puts the original streams back. Each assert takes the output captured since
 * the last take and clears it, so successive asserts see only new output. Failures are raised
 * through a supplied error factory.
 */
package csl.infolab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** This class captures the standard output and supplies the standard input for testing. */
public class OutChecker {
    protected BufferOutput bufferOutput;
    protected PrintStream printOutput;
    protected BufferInput bufferInput;
    protected InputStream originalInput;
    /**
     * Builds the error thrown on a failed assertion from its message; the no-argument constructor
     * uses Error::new.
     */
    protected Function<String, Error> exGen;

    public OutChecker(Function<String, Error> exGen) {
        this.exGen = exGen;
        init();
    }

    public OutChecker() {
        this(Error::new);
    }

    public void init() {
        initOut();
        initIn();
    }

    public void initOut() {
        try {
            bufferOutput = new BufferOutput(System.out);
            // Autoflush is on, so each println reaches the buffer without an explicit flush; the
            // checked encoding exception is rethrown unchecked.
            printOutput = new PrintStream(bufferOutput, true, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        System.setOut(printOutput);
    }

    public void initIn() {
        // The stream saved here is what closeIn restores, whereas closeOut restores the stream
        // that BufferOutput wraps.
        originalInput = System.in;
        bufferInput = new BufferInput();
        System.setIn(bufferInput);
    }

    public void input(String... lines) {
        // Each line gets a trailing newline, e.g. input("3", "4") queues "3\n4\n", so a line
        // reader sees both lines.
        String in = String.join("\n", lines) + "\n";
        bufferInput.put(in);
    }

    public void inputTextStream(InputStream in) {
        try {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                List<String> lines = new ArrayList<>();
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
                // Lines are rejoined with "\n" plus a final newline, so CRLF endings in the source
                // reach System.in as plain LF.
                bufferInput.put(String.join("\n", lines) + "\n");
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void assertOutput(String... lines) {
        assertOutput(String::equals, lines);
    }

    public void assertOutput(BiPredicate<String,String> matcher, String... lines) {
        String act = takeOutput();
        // The matcher gets the expected text first and the actual text second; expected is the
        // lines joined with a trailing newline, which is what println output looks like once \r is
        // stripped.
        String exp = String.join("\n", lines) + "\n";
        if (!matcher.test(exp, act)) {
            throw exGen.apply(String.format("Expected: '%s' Actual:'%s'", exp, act));
        }
    }

    public void assertOutputParts(String... orderedLineParts) {
        assertOutputParts(String::equals, orderedLineParts);
    }

    public void assertOutputParts(BiPredicate<String,String> matcher, String... orderedLineParts) {
        String act = takeOutput();
        List<String> results = new ArrayList<>();
        int next = 0;
        int i = 0;
        // split drops trailing empty strings, so the final newline adds no empty line to compare.
        for (String actualLine : act.split("\n")) {
            if (next >= orderedLineParts.length) {
                break;
            }
            if (matcher.test(orderedLineParts[next], actualLine)) {
                results.add(String.format("expected[%,d]=>actual[%,d]: '%s'", next, i, actualLine));
                ++next;
            }
            ++i;
        }
        // Unmatched parts are listed after the matched ones, so the error shows how far matching
        // got.
        boolean fail = next < orderedLineParts.length;
        int matched = next;
        for (; next < orderedLineParts.length; ++next) {
            results.add(String.format("expected[%,d]=>???: '%s'", next,  orderedLineParts[next]));
        }
        if (fail) {
            throw exGen.apply(String.format("Matching results [%,d/%,d]:\n", matched, orderedLineParts.length) + String.join("\n", results));
        }
    }

    public void assertOutputPartsUnordered(String... unorderedLineParts) {
        assertOutputPartsUnordered(String::equals, unorderedLineParts);
    }

    /**
     * Like the ordered check, except that each part may match any actual line regardless of order;
     * each actual line removes at most one part.
     */
    public void assertOutputPartsUnordered(BiPredicate<String, String> matcher, String... unorderedLineParts) {
        String act = takeOutput();
        List<Line> lines = IntStream.range(0, unorderedLineParts.length)
                .mapToObj(i -> new Line(i, unorderedLineParts[i]))
                .collect(Collectors.toList());
        // Line has no equals or hashCode, so the set compares by identity: duplicate expected
        // texts stay separate entries, and each needs its own actual line.
        Set<Line> remaining = new HashSet<>(lines);

        List<String> results = new ArrayList<>();

        int i = 0;
        for (String actualLine : act.split("\n")) {
            if (remaining.isEmpty()) {
                break;
            }

            // HashSet order is unspecified, so when one actual line matches several remaining
            // parts, which of them is consumed is not fixed.
            Optional<Line> matched = remaining.stream().filter(t -> t.match(matcher, actualLine)).findFirst();
            if (matched.isPresent()) {
                Line l = matched.orElse(null);
                remaining.remove(l);
                results.add(String.format("expected[%,d]=>actual[%,d]: '%s'", l.num, i, actualLine));
            }

            ++i;
        }

        boolean fail = !remaining.isEmpty();
        int matched = lines.size() - remaining.size();
        // Walking the list rather than the set reports unmatched parts in their given order.
        for (Line line : lines) {
            if (remaining.contains(line)) {
                results.add(String.format("expected[%,d]=>???: '%s'", line.num, line.text));
            }
        }

        if (fail) {
            throw exGen.apply(String.format("Matching results [%,d/%,d]:\n", matched, lines.size()) + String.join("\n", results));
        }
    }

    /**
     * One expected part paired with its index, for the report.
     */
    static class Line {
        public int num;
        public String text;

        public Line(int num, String text) {
            this.num = num;
            this.text = text;
        }

        public boolean match(BiPredicate<String,String> matcher, String text) {
            return matcher.test(this.text, text);
        }

        @Override
        public String toString() {
            return num + ": " + text;
        }
    }

    public String takeOutput() {
        printOutput.flush();
        // Flushing first pushes any bytes still held by the PrintStream into the buffer before it
        // is read and cleared.
        return bufferOutput.toText();
    }

    public void close() {
        closeOut();
        closeIn();
    }

    public void closeOut() {
        // Closing the PrintStream also closes BufferOutput, which keeps OutputStream's empty
        // close, so the original stream stays open and is reinstalled.
        printOutput.close();
        System.setOut(bufferOutput.getOriginal());
    }
    public void closeIn() {
        System.setIn(originalInput);
    }

    /**
     * Tees every byte to the original stream and into a buffer that stays in write mode between
     * reads.
     */
    public static class BufferOutput extends OutputStream {
        protected ByteBuffer buffer = ByteBuffer.allocate(1024);
        protected PrintStream original;

        public BufferOutput(PrintStream original) {
            this.original = original;
        }

        @Override
        public void write(int b) throws IOException {
            // When full, the capacity doubles, e.g. from 1024 to 2048, and the bytes already
            // written are copied over in order.
            if (!buffer.hasRemaining()) {
                ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() * 2);
                buffer.flip();
                newBuffer.put(buffer);
                buffer = newBuffer;
            }
            buffer.put((byte) b);
            original.write(b);
        }

        public String toText() {
            String text = getText();
            // Clearing after decoding resets the buffer for new writes and discards the text just
            // returned.
            buffer.clear();
            return text;
        }

        public String getText() {
            buffer.flip();
            // Removing \r makes CRLF output from println on Windows compare equal to "\n"-joined
            // expectations.
            return StandardCharsets.UTF_8.decode(buffer).toString().replace("\r", "");
        }

        public PrintStream getOriginal() {
            return original;
        }
    }

    /**
     * Serves queued bytes to readers and reports end of stream when none are left, so reads never
     * block.
     */
    public static class BufferInput extends InputStream {
        protected ByteBuffer buffer = ByteBuffer.allocate(1024);
        public BufferInput() {
            // A limit of zero makes the empty buffer read as exhausted until the first put.
            buffer.limit(0);
        }

        public void put(String line) {
            // Unread bytes are moved to the front and kept, also when the buffer grows.
            buffer.compact();
            ByteBuffer data = StandardCharsets.UTF_8.encode(line);
            if (buffer.remaining() < data.remaining()) {
                // Sized exactly to the kept unread bytes plus the new data, e.g. 10 unread bytes
                // and 2000 new bytes give 2010.
                ByteBuffer grown = ByteBuffer.allocate(buffer.position() + data.remaining());
                buffer.flip();
                grown.put(buffer);
                buffer = grown;
            }
            buffer.put(data);
            // Flipping returns the buffer to read mode, starting at the oldest unread byte.
            buffer.flip();
        }

        @Override
        public int read() {
            if (buffer.hasRemaining()) {
                // Masking keeps bytes of 0x80 and above in 128..255, because -1 alone must mean
                // end of stream.
                return buffer.get() & 0xFF;
            } else {
                return -1;
            }
        }
    }
}
