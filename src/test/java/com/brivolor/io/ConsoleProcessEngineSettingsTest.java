/*
 * Drives ConsoleProcessEngine.main through its Swing windows. Each test starts main on its own
 * thread and waits for a window by title. It then fills fields and clicks buttons through
 * GuiDriver, joins main, and inspects the saved XML, the files the script writes and the demo use
 * count. The temp dir, ask.sh and the save and load helpers come from
 * ConsoleProcessEngineTestBase. The chooser tests point the user.dir system property at the temp
 * dir so the chooser lists that folder's engines, then restore it in finally so later tests see
 * the original value.
 */
package com.brivolor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The settings dialog (-settings) and the engine chooser, driven by code under Xvfb.
 */
public class ConsoleProcessEngineSettingsTest extends ConsoleProcessEngineTestBase
{
	/**
	 * Finds a text component by name in the window and sets its text on the event thread, since
	 * Swing components are changed there.
	 */
	static void set(Window w, String field, String text) throws Exception
	{
		JTextComponent f = GuiDriver.find(w, JTextComponent.class, field);
		GuiDriver.edt(() -> f.setText(text));
	}

	/** Runs main with the arguments on its own thread. */
	static Thread main(String... args)
	{
		// A new one-element Throwable array is passed on each call; these helpers never read it.
		return GuiDriver.start(() -> ConsoleProcessEngine.main(args), new Throwable[1]);
	}

	static void end(Thread main) throws Exception
	{
		// Waits at most 20 seconds, so a main that never ends fails the test instead of hanging
		// it.
		main.join(20000);
		assertFalse(main.isAlive());
	}

	@Test
	public void settingsOkSavesTheChangesAndCancelChangesNothing() throws Exception
	{
		// The asker engine starts with one Name? node whose single child is the Age? node.
		save("Asker", asker("Asker"));
		String path = new File(dir, "Asker").getPath();
		Thread main = main(path, "-settings");
		Window w = GuiDriver.window("Console Process Engine Settings");
		assertEquals("/bin/sh", GuiDriver.find(w, JTextField.class, "programFileName").getText());
		set(w, "programFileName", "/usr/bin/env");
		set(w, "parameters", "sh\nask.sh");
		// Add appends the output and input pair typed into the fields as a new top-level value, so
		// the saved values grow from one to two, with the new entry second and without children.
		GuiDriver.click(w, "Add");
		set(w, "output", "Hi: ");
		set(w, "input", "yes");
		GuiDriver.click(w, "OK");
		end(main);
		ConsoleProcessEngineInitializer ci = load("Asker");
		assertEquals("/usr/bin/env", ci.getProgramFileName());
		// Parameters typed one per line are saved as separate array elements.
		assertArrayEquals(new String[] { "sh", "ask.sh" }, ci.getParameters());
		OutputInputArray[] v = ci.getValues();
		assertEquals(2, v.length);
		assertEquals("Age? ", v[0].getChildren()[0].getOutput());
		assertEquals("Hi: ", v[1].getOutput());
		assertEquals("yes", v[1].getInput());
		assertNull(v[1].getChildren());

		// Snapshot of the XML bytes, so the test can show that Cancel leaves the file untouched.
		byte[] before = Files.readAllBytes(new File(dir, "Asker.xml").toPath());
		main = main(path, "-settings");
		w = GuiDriver.window("Console Process Engine Settings");
		set(w, "programFileName", "changed");
		GuiDriver.click(w, "Cancel");
		end(main);
		assertArrayEquals(before, Files.readAllBytes(new File(dir, "Asker.xml").toPath()));
		// Neither settings session ran the program, so no demo use was counted.
		assertEquals(0, demoUses());
	}

	@Test
	public void withShowGUITheSettingsOpenBeforeTheRunAndCancelStopsIt() throws Exception
	{
		ConsoleProcessEngineInitializer ci = asker("Asker");
		ci.setShowGUI(true);
		ci.setGUIClassName(ConsoleProcessEnginePanel.class.getName());
		// With parameters cleared, the run depends on what the settings dialog supplies.
		ci.setParameters(null);
		save("Asker", ci);
		String path = new File(dir, "Asker").getPath();
		Thread main = main(path);
		// With showGUI set, the settings open before the program runs; Cancel ends main without
		// running it, so there are no answers and no demo use.
		GuiDriver.click(GuiDriver.window("Console Process Engine Settings"), "Cancel");
		end(main);
		assertEquals(0, demoUses());
		main = main(path);
		Window w = GuiDriver.window("Console Process Engine Settings");
		set(w, "parameters", "ask.sh");
		GuiDriver.click(w, "OK");
		end(main);
		assertEquals("Bob 42\n", read("answers.txt"));
		assertEquals(1, demoUses());
	}

	static void choose(Window w, String item) throws Exception
	{
		JComboBox<?> c = GuiDriver.find(w, JComboBox.class, null);
		// The selection is set on the event thread, like the text fields.
		GuiDriver.edt(() -> c.setSelectedItem(item));
	}

	@Test
	public void chooserListsTheEnginesAndRunsOrCreatesTheChosenOne() throws Exception
	{
		save("Asker", asker("Asker"));
		save("Other", asker("Other"));
		// A non-engine file in the folder must not appear among the chooser's items.
		Files.write(new File(dir, "notes.txt").toPath(), "not an engine".getBytes());
		String home = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getPath());
		try
		{
			Thread main = main();
			Window w = GuiDriver.window("Console Process Engine");
			JComboBox<?> c = GuiDriver.find(w, JComboBox.class, null);
			HashSet<Object> items = new HashSet<Object>();
			for (int i = 0; i < c.getItemCount(); i++)
			{
				items.add(c.getItemAt(i));
			}
			// Compared as sets so that item order does not matter; engines are listed as full
			// paths without .xml, next to the <NEW> entry.
			assertEquals(new HashSet<Object>(Arrays.asList("<NEW>", dir + "/Asker", dir + "/Other")), items);
			choose(w, dir + "/Asker");
			GuiDriver.click(w, "Execute");
			end(main);
			assertEquals("Bob 42\n", read("answers.txt"));

			main = main();
			w = GuiDriver.window("Console Process Engine");
			// <NEW> asks for a name, then opens the settings for a fresh engine, which OK saves
			// and runs.
			choose(w, "<NEW>");
			GuiDriver.click(w, "Execute");
			Window n = GuiDriver.window("New Name");
			GuiDriver.edt(() -> GuiDriver.find(n, JTextField.class, null).setText("Fresh"));
			GuiDriver.click(n, "Ok");
			w = GuiDriver.window("Console Process Engine Settings");
			set(w, "programFileName", "sh");
			set(w, "parameters", "-c\necho fresh > fresh.txt");
			set(w, "programWorkingDirectory", dir.getPath());
			GuiDriver.click(w, "OK");
			end(main);
			assertEquals("fresh\n", read("fresh.txt"));
			assertEquals("sh", load("Fresh").getProgramFileName());
			// Two runs counted: Asker, then Fresh.
			assertEquals(2, demoUses());
		} finally
		{
			System.setProperty("user.dir", home);
		}
	}

	@Test
	public void chooserCancelRunsNothing() throws Exception
	{
		String home = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getPath());
		try
		{
			Thread main = main();
			Window w = GuiDriver.window("Console Process Engine");
			// With no engine XML in the folder, only one item is listed.
			assertEquals(1, GuiDriver.find(w, JComboBox.class, null).getItemCount());
			GuiDriver.click(w, "Cancel");
			end(main);
			// Cancel returns before any run, so the license engine's XML is never written.
			assertFalse(new File(dir, "License Engine.xml").exists());
		} finally
		{
			System.setProperty("user.dir", home);
		}
	}
}
