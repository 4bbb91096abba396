package com.brivolor.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Runs an installer program from its main in a JVM of its own with the Mac settings, on the Mac
 * stand-in (stubs/), answering its dialogs by DialogAnswerer as a Java agent. A run in the Mac root
 * (stubs/mac-root) sees / through an overlay: what it writes under / lands in root(path).
 */
public class MacRun
{
	public static final File STUBS = new File("stubs").getAbsoluteFile();

	public final File dir;
	public boolean macRoot;
	/** In a bare Mac root, which holds the system, this run's folder and the build's classes only. */
	public boolean bare;
	public String apps;
	public String answers = "Agree,Ok,OK";
	/** The passwords typed, in turn (DialogAnswerer). */
	public String passwords = "secret";
	/** "user:password" of the admin who runs the program in the Mac root instead of root (MAC_ROOT_ADMIN of stubs/mac-root). */
	public String admin;
	public String osName = "Mac OS X";
	public String osVersion = "10.12";
	public String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
	public String output;
	public List<String> dialogs;

	public MacRun(File dir)
	{
		this.dir = dir;
	}

	/** Whether the Mac root can be made here (it needs root). */
	public static boolean macRootWorks(File dir) throws Exception
	{
		Process p = new ProcessBuilder(new File(STUBS, "mac-root").getPath(), dir.getPath(), "true").inheritIO().start();
		return p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0;
	}

	/** The file at this path of the Mac root, as the run left it. */
	public File root(String path)
	{
		return new File(dir, "mac/upper" + path);
	}

	public int run(Class<?> main, String... args) throws Exception
	{
		String build = new File("target").getAbsolutePath();
		File fonts = new File(STUBS, "mac-fontconfig.properties");
		String cp = classPath;
		if (admin != null)
		{
			// The admin reads copies in this run's folder, which it may write to: the checkout may be closed to other users.
			new ProcessBuilder("cp", "-r", build + "/classes", build + "/stubs", fonts.getPath(), dir.getPath()).start().waitFor();
			new ProcessBuilder("chmod", "-R", "a+rwX", dir.getPath()).start().waitFor();
			build = dir.getPath();
			cp = build + "/classes";
			fonts = new File(dir, fonts.getName());
		}
		List<String> cmd = new ArrayList<>();
		if (macRoot)
		{
			cmd.add(new File(STUBS, "mac-root").getPath());
			if (bare)
			{
				cmd.add("--bare");
			}
			cmd.add(new File(dir, "mac").getPath());
		}
		cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp, main.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "output.txt");
		File shown = new File(dir, "dialogs.txt");
		out.delete();
		shown.delete();
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("MAC_ROOT_KEEP", dir + File.pathSeparator + build + "/classes" + File.pathSeparator + build + "/stubs");
		if (admin != null)
		{
			pb.environment().put("MAC_ROOT_ADMIN", admin);
		}
		// In the environment, so that a Java program that the installer starts through sudo has them too.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-javaagent:" + agent(dir) + "=" + shown + " -Dos.name=\"" + osName + "\" -Dos.version=" + osVersion
			+ " -Dsun.awt.fontconfig=" + fonts + " -Xbootclasspath/a:" + build + "/stubs -Dmac.answers=" + answers + " -Dmac.password=" + passwords
			+ (apps != null ? " -Dmac.applications=" + apps : "") + (bare ? " -Djava.awt.headless=true" : ""));
		Process p = pb.start();
		if (!p.waitFor(240, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail(main.getSimpleName() + " did not end: " + new String(Files.readAllBytes(out.toPath())));
		}
		output = new String(Files.readAllBytes(out.toPath()));
		dialogs = shown.exists() ? Files.readAllLines(shown.toPath()) : new ArrayList<>();
		return p.exitValue();
	}

	/**
	 * Runs a registration (its apps folder is this run's folder) on an installed licence whose demo
	 * is used up: without the licence to register on its class path it says so and leaves the file;
	 * with src/main/registration it writes that one over it, with a fresh demo, and loads it.
	 */
	public void registers(Class<?> main, String product) throws Exception
	{
		apps = dir.getPath();
		File installed = new File(dir, product + "/Contents/Resources/License Engine.xml");
		installed.getParentFile().mkdirs();
		String used = "<com.brivolor.security.LicenseEngineInitializer>\n  <demoLicenseUses>30</demoLicenseUses>\n</com.brivolor.security.LicenseEngineInitializer>\n";
		Files.write(installed.toPath(), used.getBytes());
		assertEquals(0, run(main));
		assertTrue(dialogs.toString(), dialogs.toString().contains("No license could be found inside the registration installer"));
		assertEquals(used, new String(Files.readAllBytes(installed.toPath())));
		classPath += File.pathSeparator + new File("src/main/registration").getAbsolutePath();
		assertEquals(0, run(main));
		assertTrue(output + dialogs, dialogs.toString().contains("Registration: Registration is complete!"));
		String now = new String(Files.readAllBytes(installed.toPath()));
		assertTrue(now, now.contains("<demoLicenseUses>0</demoLicenseUses>") && now.contains("<className>com.brivolor.security.LicenseEngine</className>"));
	}

	/**
	 * Runs a program that searches the whole disk, on a bare Mac root whose disk links back to / (as
	 * the boot volume under /Volumes does): it says that nothing is installed.
	 */
	public void findsNothingOnTheWholeDisk(Class<?> main, String says) throws Exception
	{
		assumeTrue("the Mac root needs root", macRootWorks(Files.createTempDirectory(dir.toPath(), "root").toFile()));
		Files.createSymbolicLink(new File(dir, "Macintosh HD").toPath(), new File("/").toPath());
		macRoot = bare = true;
		assertEquals(0, run(main));
		assertTrue(output, output.contains(says) && !output.contains("StackOverflowError"));
	}

	/** The agent jar: DialogAnswerer as Premain-Class, and as a Main-Class that prints its arguments and fails. */
	static File agent(File dir) throws Exception
	{
		File jar = new File(dir, "answerer.jar");
		if (!jar.exists())
		{
			Manifest m = new Manifest();
			m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			m.getMainAttributes().putValue("Premain-Class", DialogAnswerer.class.getName());
			m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, DialogAnswerer.class.getName());
			String name = DialogAnswerer.class.getName().replace('.', '/') + ".class";
			try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar), m))
			{
				j.putNextEntry(new JarEntry(name));
				j.write(DialogAnswerer.class.getClassLoader().getResourceAsStream(name).readAllBytes());
			}
		}
		return jar;
	}
}
