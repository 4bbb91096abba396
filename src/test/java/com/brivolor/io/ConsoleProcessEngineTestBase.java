package com.brivolor.io;

import com.brivolor.email.Base64Utility;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.security.LicenseEngineInitializer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The engine tests' temp folder (XML, a fresh demo, the asking script) and their helpers.
 */
abstract class ConsoleProcessEngineTestBase
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	static final String ASK = "printf 'Name? '\nread name\nprintf 'Age? '\nread age\necho \"$name $age\" > answers.txt\n";

	@Before
	public void setUp() throws Exception
	{
		EngineRegistry.destroyAll();
		dir = tmp.getRoot().getCanonicalFile();
		Files.write(new File(dir, "ask.sh").toPath(), ASK.getBytes());
	}

	/** Stops this test's engines, the ones main left unregistered included (their finalizers log). */
	@After
	public void tearDown()
	{
		EngineRegistry.destroyAll();
		System.gc();
		System.runFinalization();
		Log.setLogAll(false);
	}

	static OutputInputArray node(String output, String input, boolean base64, OutputInputArray... children)
	{
		OutputInputArray o = new OutputInputArray();
		o.setOutput(output);
		o.setInput(input);
		o.setBase64Encoded(base64);
		o.setChildren(children.length == 0 ? null : children);
		return o;
	}

	/** The asking script's engine, answering both questions. */
	ConsoleProcessEngineInitializer asker(String name)
	{
		ConsoleProcessEngineInitializer ci = new ConsoleProcessEngineInitializer(name);
		ci.setProgramFileName("/bin/sh");
		ci.setParameters(new String[] { "ask.sh" });
		ci.setProgramWorkingDirectory(dir.getPath());
		ci.setValues(new OutputInputArray[] { node("Name? ", "Bob%endline%", false, node("Age? ", "42%endline%", false)) });
		return ci;
	}

	/** Runs the shell command line through sh in the temp folder. */
	static String[] sh(String command)
	{
		return new String[] { "-c", command };
	}

	void save(String name, ConsoleProcessEngineInitializer ci) throws Exception
	{
		XMLEngine.writeEngineInitializer(name, ci, dir.getPath());
	}

	ConsoleProcessEngineInitializer load(String name) throws Exception
	{
		return (ConsoleProcessEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(new File(dir, name + ".xml").getPath());
	}

	int demoUses() throws Exception
	{
		File f = new File(dir, "License Engine.xml");
		return ((LicenseEngineInitializer) XMLEngine.getEngineInitializerFromXMLFile(f.getPath())).getDemoLicenseUses();
	}

	/** Waits for a line that a program writes to a file, until the line is whole. */
	String read(String name) throws Exception
	{
		File f = new File(dir, name);
		String text = "";
		for (int i = 0; i < 400 && !text.endsWith("\n"); i++)
		{
			Thread.sleep(50);
			text = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		}
		return text;
	}

	static String decode(String base64) throws Exception
	{
		return new String(Base64Utility.decode(base64));
	}

	void run(String name) throws Exception
	{
		ConsoleProcessEngine.main(new String[] { new File(dir, name).getPath() });
	}
}
