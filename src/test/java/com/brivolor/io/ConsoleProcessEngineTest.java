/*
 * Exercises ConsoleProcessEngine end to end against ask.sh from the test base, starting it through
 * main or through the constructor and execute. The tests then check answers.txt, the files written
 * by on-completion or on-error programs, the log, the captured sequences saved back to XML and the
 * demo use count. Runs that open windows are driven through GuiDriver on a separate thread.
 * waitForFinish polls isProcessFinished and then pauses, so the engine's last log lines are
 * written before the asserts or teardown. Other tests cover refusing a second concurrent run, a
 * program that cannot start, the end of the demo, a headless JVM, and OutputInputArray's matching
 * and expansion rules.
 */
package com.brivolor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.LicenseEngineInitializer;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.Test;

/**
 * ConsoleProcessEngine runs a shell script that asks two questions, from its main, with a
 * fresh demo in a temp folder.
 */
public class ConsoleProcessEngineTest extends ConsoleProcessEngineTestBase
{
	@Test
	public void runAnswersThePromptsLogsAndRunsTheOnCompletionProgram() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Asker");
		ci.setUseLogFile(true);
		ci.setOutputBeginAndEnd(true);
		ci.setTimeExecution(true);
		ci.setOnCompletionProgramFileName("sh");
		// sh -c appends a line to done.txt in the temp folder once the main program has ended.
		ci.setOnCompletionParameters(sh("echo done >> done.txt"));
		ci.setOnCompletionProgramWorkingDirectory(dir.getPath());
		save("Asker", ci);
		run("Asker");
		assertEquals("Bob 42\n", read("answers.txt"));
		// The engine is still registered under its name after main returns, so the test can fetch
		// it and wait for the on-completion program.
		waitForFinish((ConsoleProcessEngine) EngineRegistry.getEngine("Asker"), "sh");
		assertEquals("done\n", read("done.txt"));
		assertEquals(1, demoUses());
		// Only the first file listed in the logs folder is read.
		File[] logs = new File(dir, "logs").listFiles();
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		// Called before the assertions, so a failing assertion cannot skip it.
		LogTest.forgetLogFile();
		assertTrue(log, log.contains("Program '/bin/sh' finished execution."));
		// (?s) lets .* cross line breaks; the time must be digits and dots, then a word and a full
		// stop, as in "Execution time: 1.25 seconds.".
		assertTrue(log, log.matches("(?s).*Execution time: [0-9.]+ \\w+\\..*"));
		assertTrue(log, log.contains("Exit Code: 0"));
		// Both the main program, named /bin/sh, and the on-completion program, named sh, log their
		// end.
		assertTrue(log, log.contains("Program 'sh' finished execution."));
	}

	@Test
	public void captureRecordsTheSequenceAndItsReplayAnswersAgain() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Asker");
		// With capture on, the run saves what it saw back as the engine's values, Base64-encoded.
		ci.setCaptureSequences(true);
		save("Asker", ci);
		run("Asker");
		assertEquals("Bob 42\n", read("answers.txt"));
		OutputInputArray[] v = load("Asker").getValues();
		assertEquals(1, v.length);
		assertTrue(v[0].isBase64Encoded());
		assertEquals("Name? ", decode(v[0].getOutput()));
		assertEquals("Bob\n", decode(v[0].getInput()));
		OutputInputArray c = v[0].getChildren()[0];
		// The child's output holds all program output since the start, "Name? Age? ", not just the
		// second prompt.
		assertEquals("Name? Age? ", decode(c.getOutput()));
		assertEquals("42\n", decode(c.getInput()));
		assertNull(c.getChildren());
		// The parameters keep their own text; the run expanded only copies.
		assertArrayEquals(new String[] { "ask.sh" }, load("Asker").getParameters());

		// Deleted so that read waits for the replay's own line rather than returning the first
		// run's.
		new File(dir, "answers.txt").delete();
		run("Asker");
		assertEquals("Bob 42\n", read("answers.txt"));
		// The replay answers from the captured Base64 values, and each run counts one demo use.
		assertEquals(2, demoUses());
	}

	static void type(ConsoleProcessPanel p, String text) throws Exception
	{
		// Sends a Shift press with no character first, then one KEY_PRESSED per character with its
		// extended key code, all on the event thread.
		GuiDriver.edt(() ->
		{
			long t = System.currentTimeMillis();
			p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, t, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
			for (char c : text.toCharArray())
			{
				p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
			}
		});
	}

	static void waitForText(ConsoleProcessPanel p, String text) throws Exception
	{
		// Up to 400 polls at 50 ms, about 20 seconds, before asserting.
		for (int i = 0; i < 400 && !p.getText().contains(text); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(p.getText(), p.getText().contains(text));
	}

	@Test
	public void outputWindowShowsTheRunAndSendsTypedKeysWhichAreCaptured() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Typed");
		// With no stored answers, the prompts are answered only by typed keys.
		ci.setValues(null);
		ci.setDisplayOutputWindow(true);
		ci.setCaptureSequences(true);
		save("Typed", ci);
		Throwable[] failure = new Throwable[1];
		// main runs on its own thread because, with the output window shown, it does not return
		// until the window closes.
		Thread main = GuiDriver.start(() -> run("Typed"), failure);
		Window w = GuiDriver.window("/bin/sh (Console Process Engine)");
		ConsoleProcessPanel p = GuiDriver.find(w, ConsoleProcessPanel.class, null);
		waitForText(p, "Name? ");
		// Shift before each answer: keys with no character must not reach the program.
		type(p, "Bob\n");
		waitForText(p, "Age? ");
		type(p, "42\n");
		assertEquals("Bob 42\n", read("answers.txt"));
		// The window stays for reading until the user closes it; main ends after that.
		Thread.sleep(500);
		assertTrue(main.isAlive());
		// WINDOW_CLOSING is dispatched as a close click would send it, which lets main return.
		GuiDriver.edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		main.join(20000);
		assertFalse(main.isAlive());
		// Typed answers are captured like automatic ones, each nested under the prompt that came
		// before it.
		OutputInputArray[] v = load("Typed").getValues();
		assertEquals("Bob\n", decode(v[0].getInput()));
		assertEquals("42\n", decode(v[0].getChildren()[0].getInput()));
	}

	@Test
	public void anExecutionErrorRunsTheOnErrorProgram() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Broken");
		ci.setParameters(sh("printf 'Name? '; sleep 1"));
		// The answer is not Base64: sending it fails during the run.
		ci.setValues(new OutputInputArray[] { node(Base64Utility.encode("Name? ".getBytes()), "%%%", true) });
		// The on-error program writes failed.txt in the temp folder.
		ci.setOnErrorProgramFileName("sh");
		ci.setOnErrorParameters(sh("echo failed > failed.txt"));
		ci.setOnErrorProgramWorkingDirectory(dir.getPath());
		save("Broken", ci);
		// runEngine calls execute directly, so the test holds the engine to wait on.
		ConsoleProcessEngine e = runEngine("Broken");
		assertEquals("failed\n", read("failed.txt"));
		// Waits until the script's sleep ends and its finish is logged, before teardown.
		waitForFinish(e, "/bin/sh");
	}

	/** Waits until the program has ended and its last events are logged. */
	static void waitForFinish(ConsoleProcessEngine e, String program) throws Exception
	{
		// Up to 200 polls at 50 ms; the 300 ms pause after them leaves time for the last log
		// lines.
		for (int i = 0; i < 200 && !e.isProcessFinished(program); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(e.isProcessFinished(program));
		Thread.sleep(300);
	}

	/** Starts the named engine through its public calls, as main does. */
	ConsoleProcessEngine runEngine(String name) throws Exception
	{
		// Points XMLEngine at the temp dir, where the engine XML and License Engine.xml are read
		// and written.
		XMLEngine.setXMLDirectory(dir.getPath());
		ConsoleProcessEngine e = new ConsoleProcessEngine(new File(dir, name).getPath());
		e.execute();
		return e;
	}

	@Test
	public void aSecondRunOfARunningProgramIsRefused() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Twice");
		ci.setParameters(sh("echo started > started.txt; printf 'Never: '; sleep 2"));
		// The stored prompt never matches the program's Never: output, so no answer is sent and
		// the script runs its full 2 seconds, which leaves time for the second execute.
		ci.setValues(new OutputInputArray[] { node("Other: ", "x", false) });
		save("Twice", ci);
		XMLEngine.setXMLDirectory(dir.getPath());
		ConsoleProcessEngine e = new ConsoleProcessEngine(new File(dir, "Twice").getPath());
		// The first run on a thread of its own: start() may wait for the program's end, as it names
		// each stream thread after starting it, while the thread holds its own lock as it reads.
		Thread first = GuiDriver.start(() -> e.execute(), new Throwable[1]);
		// The program starts only once the run has written its demo use.
		read("started.txt");
		try
		{
			// A second execute while /bin/sh still runs throws before counting a demo use, so the
			// count stays at 1.
			e.execute();
			fail();
		} catch (DataResourceException dre)
		{
			assertEquals("'/bin/sh' is already running in this ConsoleProcessEngine.", dre.getMessage());
		}
		assertEquals(1, demoUses());
		first.join(20000);
		waitForFinish(e, "/bin/sh");
	}

	/** Runs main on its own thread and returns the text of the error dialog it shows. */
	String runExpectingError(String name) throws Exception
	{
		Throwable[] failure = new Throwable[1];
		Thread main = GuiDriver.start(() -> run(name), failure);
		Window w = GuiDriver.window("Error");
		// The Error dialog's text area holds the message; OK dismisses the dialog so main can
		// return.
		String text = GuiDriver.find(w, JTextArea.class, null).getText();
		GuiDriver.click(w, "OK");
		main.join(20000);
		assertFalse(main.isAlive());
		return text;
	}

	@Test
	public void aProgramThatCannotStartIsReportedAndTheLastDemoUseIsTheLast() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Missing");
		ci.setProgramFileName(new File(dir, "no such program").getPath());
		save("Missing", ci);
		String text = runExpectingError("Missing");
		// A missing executable is reported through the error dialog rather than thrown out of
		// main.
		assertTrue(text, text.startsWith("An error occurred in the SV Console Process Engine: "));

		LicenseEngineInitializer le = new LicenseEngineInitializer("License Engine");
		// Starting the counter at 29 means the next run brings it to 30, and the test expects the
		// run after that to be refused.
		le.setDemoLicenseUses(29);
		XMLEngine.writeEngineInitializer("License Engine", le, dir.getPath());
		EngineRegistry.destroyAll();
		save("Asker", asker("Asker"));
		run("Asker");
		assertEquals("Bob 42\n", read("answers.txt"));
		assertEquals(30, demoUses());
		new File(dir, "answers.txt").delete();
		text = runExpectingError("Asker");
		assertTrue(text, text.contains("'Asker' does not have a valid license."));
		// The refused run never started the script, and the count stays at 30.
		assertFalse(new File(dir, "answers.txt").exists());
		assertEquals(30, demoUses());
	}

	/** Runs the program in a JVM of its own with no display, in the temp folder; returns its output. */
	String runHeadless(String... args) throws Exception
	{
		// Uses the test's own java binary and class path, with headless set so that no window can
		// open.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ConsoleProcessEngine.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into the returned text; reading it to the end before waitFor
		// keeps a full pipe from stalling the child.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void withNoDisplayTheRunWorksAndTheChooserSaysWhyItCannotShow() throws Exception
	{
		save("Asker", asker("Asker"));
		runHeadless("Asker");
		assertEquals("Bob 42\n", read("answers.txt"));
		// Without an engine argument main would show the chooser; headless, it prints why it
		// cannot and still exits with 0.
		String out = runHeadless();
		assertTrue(out, out.contains("This environment doesn't have a graphical user interface enabled to select the console process engine to use."));
	}

	@Test
	public void outputInputArrayMatchesDecodedOutputAndExpandsOnlyPlainEntries() throws Exception
	{
		OutputInputArray child = node("%tab%", null, false);
		OutputInputArray plain = node("A%space%", "B%endline%", false, child);
		OutputInputArray encoded = node(Base64Utility.encode("A ".getBytes()), "%tab%", true);
		// Encoded outputs are decoded before matching, while plain ones are compared raw, so
		// "A%space%" does not match "A ".
		assertTrue(encoded.containsOutputValue("A "));
		assertFalse(plain.containsOutputValue("A "));
		// "%%%" is not valid Base64, and matching returns false rather than throwing.
		assertFalse(node("%%%", null, true).containsOutputValue("%%%"));
		// Expansion returns a new array: plain entries get %space% and %endline% expanded, with
		// %endline% becoming the platform line separator. Nulls stay null, encoded entries and
		// children are left as they are, and the original node keeps its text.
		OutputInputArray[] x = OutputInputArray.expandStrings(new OutputInputArray[] { plain, null, encoded });
		assertEquals("A ", x[0].getOutput());
		assertEquals("B" + System.getProperty("line.separator"), x[0].getInput());
		assertTrue(x[0].getChildren()[0] == child && "%tab%".equals(child.getOutput()));
		assertEquals("A%space%", plain.getOutput());
		assertNull(x[1]);
		assertEquals("%tab%", x[2].getInput());
		assertNull(OutputInputArray.expandStrings(null));
	}
}
