/*
 * Runs the public no-argument instance methods of a test class by reflection and records each
 * outcome. It runs either all of them, ordered by the number in their names, or only the
 * highest-numbered one. Before running, saveRevision stores a TestCodeRevision of the src
 * directory in the history file. After each method, saveMessages writes this runner as a JSON
 * record and resets messages, success and time. Test code reports through the static println,
 * printError, succeed and fail, which act on the runner in currentRunner, so setCurrentRunner must
 * be called before a run. Records read back with setJson can be paired with revisions of the same
 * time by merged.
 */
package csl.infolab;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TestCodeRunner implements TestHistoryFile.TimedJsonTarget {
    /**
     * The runner that the static reporting methods act on. While it is null, println still prints,
     * but nothing is collected and succeed and fail have no effect.
     */
    protected static TestCodeRunner currentRunner;

    /**
     * if "true", all testing methods are run; otherwise only the last one
     */
    public static final String PROPERTY_RUN_ALL = "csl.infolab.runall";
    public static final String JSON_KEY_TEST_CLASS = "testClass";
    public static final String JSON_KEY_MESSAGES = "messages";
    public static final String JSON_KEY_TEST_METHOD = "testMethod";
    public static final String JSON_KEY_TEST_SUCCESS = "success";
    public static final String JSON_KEY_TEST_TIME = "time";
    /**
     * Relative name of the history file, resolved against the working directory by
     * getHistoryFileName.
     */
    public static final String HISTORY_FILE_NAME = "history-file";

	protected TestHistoryFile historyFile;

    protected Class<?> testClass;
    protected List<TestMethod> testMethods;

    protected TestCodeRevision currentRevision;

    /**
     * The revision saved by saveRevision and the first record saved by saveMessages carry this
     * same value, which lets merged pair them; saveMessages then takes a fresh time for the next
     * record.
     */
    protected OffsetDateTime time = OffsetDateTime.now();
    protected TestMethod testMethod;
    protected List<String> messages = new ArrayList<>();
    /**
     * succeed only moves Unknown to Ok, while fail sets Fail from any state, so one failure within
     * a method outweighs any number of successes.
     */
    protected TestResult success = TestResult.Unknown;

    public TestCodeRunner() {
    }

    /**
     * Builds the history file and the sorted method list at once; the no-argument constructor
     * leaves both null until the setters or setJson fill them.
     */
    public TestCodeRunner(Class<?> testClass) {
        this.testClass = testClass;

        initFromTestClass();
    }

    protected void initFromTestClass() {
        this.historyFile = new TestHistoryFile(getHistoryFileName());
        setTestMethodsFromTestClass();
    }

    public void setTestMethodsFromTestClass() {
        if (testClass != null) {
            // getMethods also returns inherited public methods, which isTestMethod drops. Sorting
            // uses TestMethod.compareTo, so test3 precedes test10, and methods with no digits
            // count as 0 and come first.
            this.testMethods = Arrays.stream(testClass.getMethods())
                    .filter(this::isTestMethod)
                    .map(TestMethod::new)
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * testing methods are the public, non-static methods without parameters declared in the test class
     * @param m a target method
     * @return true if the target method is a testing method
     */
    protected boolean isTestMethod(Method m) {
        return !Modifier.isStatic(m.getModifiers()) &&
                Modifier.isPublic(m.getModifiers()) &&
                m.getParameterCount() == 0 &&
                m.getDeclaringClass().equals(testClass);
    }

    public void run(boolean all) {
        // Saved before any method runs, so the revision's time equals the time of the first test
        // record.
        saveRevision();
        try {
	        // With no testing methods, only guidance is printed and no record is saved, but the
	        // agent is still launched below.
	        if (testMethods.isEmpty()) {
	            println("No testing methods are found in the class " +
	                    testClass.getName() + ".\n" +
	                    "   a testing method must be like : \n" +
	                    "      public void test123() { ... }");
	        } else {
	            if (all) {
	                for (TestMethod m : testMethods) {
	                    try {
	                    	try {
	                            // Pauses 20 ms before each method; an interruption is only
	                            // reported and the method still runs.
	                            Thread.sleep(20);
	                    	} catch (InterruptedException ex) {
	                            println("interrupt: " + ex);
	                    	}
	                        run(m);
	                    } finally {
	                        // In a finally block, so each method's record is saved even if run(m)
	                        // throws, and the next method starts with empty messages, an Unknown
	                        // result and a new time.
	                        saveMessages();
	                    }
	                }
	            } else {
	                try {
	                    // Only the last method in sorted order runs: of test1, test2 and test7
	                    // that is test7.
	                    run(testMethods.get(testMethods.size() - 1));
	                } finally {
	                    saveMessages();
	                }
	            }
	        }
        } finally {
            //launches the test agent with the history file
            TestCodeAgent.launch(historyFile.getFile());
        }
    }

    public void saveRevision() {
        TestCodeRevision revision = new TestCodeRevision(getSourceDir(), time);
        // The previous revision from the history file is handed over, or null when none can be
        // read.
        revision.setFilesToBeUpdated(getLastRevision());

        currentRevision = revision;

        // A save failure is only printed, so the tests still run without a stored revision.
        try {
            historyFile.save(revision);
        } catch (Exception ex) {
            println("Something error happen in save(): " + ex);
        }
    }

	public void setCurrentRevision(TestCodeRevision currentRevision) {
		this.currentRevision = currentRevision;
	}

	public File getSourceDir() {
        return new File("src");
    }

    public File getHistoryFileName() {
        return new File(HISTORY_FILE_NAME);
    }

    @Override
    public TestHistoryFile getHistoryFile() {
		return historyFile;
	}

    /** current time */
    @Override
    public OffsetDateTime getTime() {
        return time;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isSuccess() {
        return success.isSuccess();
    }

    public TestResult getSuccess() {
		return success;
	}

	public Class<?> getTestClass() {
        return testClass;
    }

    public List<TestMethod> getTestMethods() {
        return testMethods;
    }

    public TestMethod getTestMethod() {
        return testMethod;
    }

    /**
     * Any failure, including an empty or unreadable history file, turns into null, which callers
     * must handle.
     */
    protected TestCodeRevision getLastRevision() {
        try {
            return historyFile.loadLast(TestCodeRevision.class);
        } catch (Exception ex) {
            //avoid an error in reading the last line or no lines
            return null;
        }
    }

    public TestCodeRevision getCurrentRevision() {
        return currentRevision;
    }

    public static TestCodeRunner getCurrentRunner() {
		return currentRunner;
	}

    public void run(TestMethod m) {
        try {
            testMethod = m;
            // Sent through println, so this header also becomes the record's first message. The
            // number comes from the name, not the position: test7 of three methods shows
            // "Number:7/3".
            println("Testing method:<" + testClass.getName() + "#" + m.getName() + ">,  Number:" + m.getNumber() +
                    "/" + (testMethods == null ? "?" : Integer.toString(testMethods.size())) + ",  Time:" +
                    TestHistoryFile.toTimeStringForDisplay(time));
            // A fresh instance from the public no-argument constructor is used for each call, so
            // test fields never carry over between methods.
            m.getMethod().invoke(testClass.getConstructor().newInstance());
            // Printed only if the method called succeed and never fail; a method that reports
            // nothing stays Unknown and prints nothing here.
            if (isSuccess()) {
                println("[OK]");
            }
        } catch (InvocationTargetException ite) {
            // An exception thrown by the test prints its own stack trace but does not set Fail;
            // the result stays whatever succeed or fail set before the throw.
            ite.getTargetException().printStackTrace();
        } catch (Exception ex) {
            //InstantiationException, IllegalAccessException, IllegalArgumentException, NoSuchMethodException, SecurityException
            ex.printStackTrace();
        }
    }

    /** a testing method, ordered by the number in its name */
    public static class TestMethod implements Comparable<TestMethod> {
        protected Method method;

        public TestMethod(Method method) {
            this.method = method;
        }

        public String getClassName() {
            return method.getDeclaringClass().getName();
        }

        public String getName() {
            return method.getName();
        }

        /** extract number from #getName() */
        public int getNumber() {
            return extractNumber(getName());
        }

        /**
         * Only the first run of digits counts: "test12a34" gives 12 and "testA" gives 0. A digit
         * run beyond the int range makes parseInt throw NumberFormatException.
         */
        protected int extractNumber(String name) {
            StringBuilder buf = new StringBuilder();
            for (char c : name.toCharArray()) {
                if (Character.isDigit(c)) {
                    buf.append(c);
                } else if (buf.length() > 0) {
                    break;
                }
            }
            if (buf.length() == 0) {
                return 0;
            } else {
                return Integer.parseInt(buf.toString());
            }
        }

        /** compare extracted numbers by {@link #getNumber()} */
        @Override
        public int compareTo(TestMethod o) {
            // Only the numbers are compared, so test5 and check5 are equal in order.
            return Integer.compare(getNumber(), o.getNumber());
        }

        public Method getMethod() {
            return method;
        }
    }

    /**
     * Names a test method without a Method object, for loaded records whose method is not in the
     * current list. getMethod returns null, while getNumber still works from the name.
     */
    public static class TestMethodName extends TestMethod {
        protected String className;
        protected String name;

        public TestMethodName(String className, String name) {
            super(null);
            this.className = className;
            this.name = name;
        }

        @Override
        public String getClassName() {
            return className;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public static void printError(String message) {
    	// Marks the current runner as failed before printing. The "Error:" prefix makes println
    	// list the caller's stack frames.
    	fail();
        println("Error: " + message);
    }

    public static void println(String message) {
        try {
            System.err.println(message);
            if (message.startsWith("Error:")) {
                StackTraceElement[] es = Thread.currentThread().getStackTrace();
                // Drops frames of this class, the JDK and any class under "com.", so the "from"
                // lines point at the test code that reported the error.
                Arrays.stream(es)
                        .filter(e -> !e.getClassName().equals(TestCodeRunner.class.getName()))
                        .filter(e -> !e.getClassName().startsWith("java."))
                        .filter(e -> !e.getClassName().startsWith("sun."))
                        .filter(e -> !e.getClassName().startsWith("jdk."))
                        .filter(e -> !e.getClassName().startsWith("com."))
                        .forEachOrdered(e -> System.err.println("  from " + e));
            }
            TestCodeRunner r = getCurrentRunner();
            if (r != null) {
                r.messages.add(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void saveMessages() {
    	// Written through toJson before the reset below clears the state it reads.
    	historyFile.save(this);

        //initialize
        messages.clear();
        success = TestResult.Unknown;
        time = OffsetDateTime.now();
    }
    public static void succeed() {
    	TestCodeRunner cr = getCurrentRunner();
    	// Only Unknown moves to Ok, so an earlier Fail is kept.
    	if (cr != null && cr.success.equals(TestResult.Unknown)) {
    		cr.success = TestResult.Ok;
    	}
    }

    public static void fail() {
    	TestCodeRunner cr = getCurrentRunner();
    	if (cr != null) {
    		cr.success = TestResult.Fail;
    	}
    }

    public static void printCurrentRevision() {
    	TestCodeRunner cr = getCurrentRunner();
    	TestCodeRevision rev = cr != null ? cr.currentRevision : null;
    	printRevision("Current-Revision:", rev);
    }
    public static void printLastRevision() {
    	TestCodeRunner cr = getCurrentRunner();
    	TestCodeRevision rev = cr != null ? cr.getLastRevision() : null;
    	printRevision("Last-Revision", rev);
    }

    public static void printRevision(String head, TestCodeRevision rev) {
		if (rev == null) {
			System.err.println(head + " null");
		} else {
			// Lists each of the revision's files on its own indented line between brackets.
			String str = head + rev.getDir() + " time:" + TestHistoryFile.toTimeStringForDisplay(rev.getTime()) +
					" files: [\n    " + String.join("\n    ",
					rev.getFiles().stream().map(Object::toString).collect(Collectors.toList())) +
					"\n]";
			System.err.println(str);
		}
	}

	/** save the class name, test class name, test method name, time, messages and success */
	@Override
    public Map<String,Object> toJson() {
        // The test class name comes from testClass or, when that is null, from testMethod, as
        // happens for a loaded record whose class could not be found.
        Map<String,Object> map = new LinkedHashMap<>(6);
        map.put(TestHistoryFile.JSON_KEY_CLASS, getClass().getName());
        if (testClass != null) {
            map.put(JSON_KEY_TEST_CLASS, testClass.getName());
        } else if (testMethod != null) {
        	map.put(JSON_KEY_TEST_CLASS, testMethod.getClassName());
        }
        if (testMethod != null) {
            map.put(JSON_KEY_TEST_METHOD, testMethod.getName());
        }
        map.put(JSON_KEY_TEST_TIME, TestHistoryFile.toTimeString(time));
        map.put(JSON_KEY_MESSAGES, messages);
        // Only Ok becomes true, so a record saved while Unknown reads back as Fail.
        map.put(JSON_KEY_TEST_SUCCESS, success.isSuccess());
        return map;
    }

    /** reads the values that set by {@link #toJson()} */
    @Override
    public void setJson(Map<String,Object> map) {
        try {
            String testClassName = (String) map.get(JSON_KEY_TEST_CLASS);
            String testMethodName = (String) map.get(JSON_KEY_TEST_METHOD);
            try {
                // When the class is found, the history file and method list are rebuilt from it,
                // replacing any set before. When it is not found, an empty list makes
                // getTestMethod fall back to a TestMethodName.
                testClass = Class.forName(testClassName);
                initFromTestClass();
            } catch (ClassNotFoundException cne) {
                //may not exists a class that is specified
                testMethods = new ArrayList<>();
            }
            testMethod = getTestMethod(testClassName, testMethodName);

            time = TestHistoryFile.toStringTime((String) map.get(JSON_KEY_TEST_TIME));
            // A missing success key fails on unboxing and is caught below, leaving messages
            // unchanged.
            success = ((Boolean) map.get(JSON_KEY_TEST_SUCCESS)) ? TestResult.Ok : TestResult.Fail;
            // Non-string entries in the stored list are dropped.
            messages = ((List<?>) map.get(JSON_KEY_MESSAGES)).stream()
                    .filter(i -> i instanceof String)
                    .map(String.class::cast)
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            // Fields assigned before the failure keep their new values.
            ex.printStackTrace();
        }
    }

    public TestMethod getTestMethod(String clsName, String name) {
        // Matches by name only; clsName is used just for the fallback.
        return testMethods.stream()
                .filter(f -> f.getName().equals(name))
                .findFirst()
                .orElseGet(() -> new TestMethodName(clsName, name));
    }

    public enum TestResult {
    	/**
    	 * The state before a method has reported anything.
    	 */
    	Unknown {
    		@Override
    		boolean isSuccess() {
    			return false;
    		}
    	},
        Ok {
            @Override
            boolean isSuccess() {
                return true;
            }
        },
        Fail {
            @Override
            boolean isSuccess() {
                return false;
            }
        };

        boolean isSuccess() {
            return false;
        }
    }

    /** merges testCodeData and testCodeRevisions that have same a time */
    public static List<TestHistoryFile.JsonTarget> merged(List<TestHistoryFile.JsonTarget> targets) {
        // Unpaired runners and revisions are held by time. For [revision t1, runner t1, runner
        // t2], the revision is first output, then runner t1 takes it and removes it from the
        // output, giving [runner t1, runner t2]. A revision stays in revs after pairing, so later
        // runners with the same time also take it.
        Map<OffsetDateTime,TestCodeRunner> tests = new LinkedHashMap<>();
        Map<OffsetDateTime,TestCodeRevision> revs = new LinkedHashMap<>();
        List<TestHistoryFile.JsonTarget> newTargets = new ArrayList<>(targets.size());
        for (TestHistoryFile.JsonTarget i : targets) {
            if (i instanceof TestCodeRunner) {
                TestCodeRunner r = (TestCodeRunner) i;
                TestCodeRevision pre = revs.get(r.getTime());
                if (pre != null) {
                    r.setCurrentRevision(pre);
                    newTargets.remove(pre);
                } else {
                    tests.put(r.getTime(), r);
                }
                newTargets.add(r);
            } else if (i instanceof TestCodeRevision) {
                TestCodeRevision r = (TestCodeRevision) i;
                TestCodeRunner pre = tests.get(r.getTime());
                if (pre != null) {
                    pre.setCurrentRevision(r);
                } else {
                    revs.put(r.getTime(), r);
                    newTargets.add(r);
                }
            } else {
                newTargets.add(i);
            }
        }
        return newTargets;
    }

    public static void setCurrentRunner(TestCodeRunner currentRunner) {
        synchronized (TestCodeRunner.class) {
    		TestCodeRunner.currentRunner = currentRunner;
		}
    }
    public static void run(Class<?> testClass) {
        setCurrentRunner(new TestCodeRunner(testClass));
        //runs all testing methods if the property is "true", otherwise only the last one
        getCurrentRunner().run(System.getProperty(PROPERTY_RUN_ALL, "").equals("true"));
    }

    @Override
    public void setHistoryFile(TestHistoryFile historyFile) {
		this.historyFile = historyFile;
	}

    public void setTestClass(Class<?> testClass) {
		this.testClass = testClass;
	}

	public void setTestMethods(List<TestMethod> testMethods) {
		this.testMethods = testMethods;
	}

	public void setTime(OffsetDateTime time) {
		this.time = time;
	}

	public void setTestMethod(TestMethod testMethod) {
		this.testMethod = testMethod;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public void setSuccess(TestResult success) {
		this.success = success;
	}
}
