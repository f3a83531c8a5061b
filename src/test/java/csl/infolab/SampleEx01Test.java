package csl.infolab;

/** A student's test class as the README shows it, run by TestCodeRunnerTest in a child JVM. */
public class SampleEx01Test {
    /**
     * Runs the test methods through TestCodeRunner. test2 fails on purpose so the run records an
     * error message.
     */
    public static void main(String[] args) {
        TestCodeRunner.run(SampleEx01Test.class);
    }

    public void test1() {
        TestCodeRunner.succeed();
    }

    public void test2() {
        TestCodeRunner.printError("add is wrong");
    }
}
