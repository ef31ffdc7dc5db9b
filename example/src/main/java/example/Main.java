/*
 * Runs the named classes as one JUnit batch, prints each failure's trace and exits 0 only if all
 * of them passed. With no arguments the batch is empty, so it exits 0.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the examples named in its arguments under Robolectric, Android's stand-in here.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		Class<?>[] examples = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			examples[i] = Class.forName(args[i]);
		Result result = JUnitCore.runClasses(examples);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
